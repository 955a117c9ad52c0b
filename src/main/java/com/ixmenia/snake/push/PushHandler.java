/*
 * Contract for reacting to one push message. PushDispatcher chooses the implementation by the
 * message's action.
 */
package com.ixmenia.snake.push;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public interface PushHandler {
    void handle(Context context, UMessage message);
}
