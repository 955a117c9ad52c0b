// Replacement for the app's HTTP server (a test-side stand-in): users' balances and fund records, kept exact in cents.
package com.ixmenia.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every money movement on a user's balance goes through addFundRecord, which changes the balance
 * exactly (BigDecimal, two decimals) and keeps the record. User.balance holds the result in yuan.
 */
public class Funds {
    /** FundRecord.fundType: money out of the balance (shown "−") or into it ("+"). */
    public static final int OUT = 1;
    public static final int IN = 2;
    /** FundRecord.status: 1 processing, 2 done (the app shows the balance after it). */
    public static final int PROCESSING = 1;
    public static final int DONE = 2;
    /** FundRecord.transType. */
    public static final int PACKET_PAY = 1;
    public static final int PACKET_WIN = 2;
    public static final int WITHDRAW = 3;
    public static final int PACKET_REFUND = 4;

    /** Serialized as the app's FundRecordResult; userId never leaves the server. */
    public static class FundRecord {
        public transient long userId;
        public int transType;
        public BigDecimal amount;
        public BigDecimal balance;
        public String remarks;
        public Date createdTime = new Date();
        public String name;
        public long orderId;
        public int fundType;
        public int status;
    }

    public final List<FundRecord> records = new ArrayList<>();
    private final Store store;

    public Funds(Store store) {
        this.store = store;
    }

    /** Yuan to exact cents (the app sends doubles such as 0.1). */
    public static BigDecimal yuan(double amount) {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal balance(Store.User user) {
        return yuan(user.balance);
    }

    /**
     * Moves amount out of (OUT) or into (IN) the user's balance and records it with the balance
     * after. A balance never goes below zero: callers check first.
     */
    public synchronized FundRecord addFundRecord(Store.User user, int fundType, BigDecimal amount, int transType,
                                                 String name, String remarks, int status, long orderId) {
        BigDecimal after = fundType == OUT ? balance(user).subtract(amount) : balance(user).add(amount);
        if (after.signum() < 0) {
            throw new IllegalStateException("balance below zero");
        }
        user.balance = after.doubleValue();
        FundRecord record = new FundRecord();
        record.userId = user.id;
        record.fundType = fundType;
        record.amount = amount.setScale(2, RoundingMode.HALF_UP);
        record.balance = after;
        record.transType = transType;
        record.name = name;
        record.remarks = remarks;
        record.status = status;
        record.orderId = orderId;
        records.add(record);
        return record;
    }

    /** A user's records, newest first. */
    public List<FundRecord> records(long userId) {
        List<FundRecord> list = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).userId == userId) {
                list.add(records.get(i));
            }
        }
        return list;
    }
}
