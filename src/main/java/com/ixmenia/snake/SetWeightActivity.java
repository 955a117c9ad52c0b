package com.ixmenia.snake;

import android.os.Bundle;

public class SetWeightActivity extends AppCompatActivityBase {

    @Override
    protected void initView(Bundle savedInstanceState) {
    }
}
