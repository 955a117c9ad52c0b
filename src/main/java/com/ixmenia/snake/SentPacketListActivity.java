package com.ixmenia.snake;

import android.os.Bundle;

public class SentPacketListActivity extends AppCompatActivityBase {

    @Override
    protected void initView(Bundle savedInstanceState) {
    }
}
