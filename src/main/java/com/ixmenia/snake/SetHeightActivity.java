package com.ixmenia.snake;

import android.os.Bundle;

public class SetHeightActivity extends AppCompatActivityBase {

    @Override
    protected void initView(Bundle savedInstanceState) {
    }
}
