/*
 * Lets the user pick a coupon for the packet being created and hands it back as an activity
 * result. The coupons come from CreatePacketActivity.getCreationResult(), so that result must
 * exist before this screen opens. A tap returns RESULT_OK with couponId and couponSubtract, the
 * coupon's amount, and closes the screen.
 */
package com.ixmenia.snake;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixmenia.snake.ApiResult.CouponResult;
import com.ixmenia.snake.ApiResult.PacketCreationResult;

public class SelectCouponActivity extends AppCompatActivityBase implements AdapterView.OnItemClickListener {

    private CouponAdapter couponAdapter;
    private ListView listView;
    private PacketCreationResult packetResult;

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected int getPrimaryColorRes() {
        return R.color.packet_toolbar;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_select_coupon);

        listView = (ListView) findViewById(R.id.listView);

        packetResult = CreatePacketActivity.getCreationResult();

        couponAdapter = new CouponAdapter(this);
        couponAdapter.setCoupons(packetResult.getCoupons());

        listView.setAdapter(couponAdapter);

        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header, so the tapped position is the adapter index directly.
        CouponResult coupon = (CouponResult) couponAdapter.getItem(position);
        Intent intent = new Intent();
        intent.putExtra("couponId", coupon.id);
        intent.putExtra("couponSubtract", coupon.amount);
        setResult(RESULT_OK, intent);
        finish();
    }
}
