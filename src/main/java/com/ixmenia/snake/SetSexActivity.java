package com.ixmenia.snake;

import android.os.Bundle;

public class SetSexActivity extends AppCompatActivityBase {

    @Override
    protected void initView(Bundle savedInstanceState) {
    }
}
