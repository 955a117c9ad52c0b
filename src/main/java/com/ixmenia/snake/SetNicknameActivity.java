package com.ixmenia.snake;

import android.os.Bundle;

public class SetNicknameActivity extends AppCompatActivityBase {

    @Override
    protected void initView(Bundle savedInstanceState) {
    }
}
