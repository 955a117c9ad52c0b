package com.ixmenia.snake.push;

import android.content.Context;

import com.umeng.message.a.a_2;

/**
 * Each implementation is registered by action name in PushDispatcher.
 */
public interface PushHandler {
    void handle(Context context, a_2 message);
}
