// Replacement for the app's HTTP server (a test-side stand-in): withdrawals to WeChat and the fund records of a balance.
package com.ixmenia.server;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

/**
 * Reads and moves the balances and fund records that Funds keeps (packet payments, run payouts,
 * refunds of expired packets, withdrawals). WeChat's transfer is a stand-in: a withdrawal stays
 * pending (status processing).
 */
public class FundApi {

    public FundApi(final ReplacementServer server) {
        final Funds funds = server.store.funds;
        server.route("/fund/withdraw", r -> {
            Store.User user = r.user();
            BigDecimal amount = Funds.yuan(r.doubleParam("amount", 0));
            if (amount.compareTo(BigDecimal.ONE) < 0) {
                throw new ApiError(ApiError.INVALID_REQUEST, "提现金额至少是1元钱");
            }
            if (amount.compareTo(funds.balance(user)) > 0) {
                throw new ApiError(ApiError.INVALID_REQUEST, "提现金额超出了您的余额");
            }
            if (user.wxId == null) {
                throw new ApiError(ApiError.INVALID_REQUEST, "您没有绑定微信，不能提现到微信零钱");
            }
            funds.addFundRecord(user, Funds.OUT, amount, Funds.WITHDRAW, "提现", "提现到微信零钱", Funds.PROCESSING, 0);
            JsonObject result = new JsonObject();
            result.addProperty("balance", funds.balance(user));
            return result;
        });
        server.route("/fund/record", r -> r.page("list", funds.records(r.user().id)));
    }
}
