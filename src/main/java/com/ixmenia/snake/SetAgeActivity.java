package com.ixmenia.snake;

import android.os.Bundle;

public class SetAgeActivity extends AppCompatActivityBase {

    @Override
    protected void initView(Bundle savedInstanceState) {
    }
}
