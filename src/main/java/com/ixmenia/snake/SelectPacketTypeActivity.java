/*
 * Opens CreatePacketActivity with the chosen packet type as the packetType extra, then finishes,
 * so going back from the creation screen skips this one.
 */
package com.ixmenia.snake;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SelectPacketTypeActivity extends AppCompatActivityBase implements View.OnClickListener {

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_select_packet_type);

        View singleRunner = findViewById(R.id.btn_create_singlerunner);
        View multipleRunner = findViewById(R.id.btn_create_multiplerunner);

        multipleRunner.setOnClickListener(this);
        singleRunner.setOnClickListener(this);
    }

    @Override
    protected int getPrimaryColorRes() {
        return R.color.packet_toolbar;
    }

    @Override
    public void onClick(View v) {
        // The multiple-runner button maps to 2; every other click, which is the single-runner
        // button, maps to 1.
        int type = v.getId() == R.id.btn_create_multiplerunner ? 2 : 1;

        Intent intent = new Intent(this, CreatePacketActivity.class);
        intent.putExtra("packetType", type);
        startActivity(intent);

        finish();
    }
}
