package com.ixmenia.snake.push;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.a.a_2;
import com.ixmenia.snake.PacketRequestListActivity;

public class RequestPacketPushHandler implements PushHandler {
    @Override
    public void handle(Context context, a_2 message) {
        // Uses no message data; this always opens the request list.
        Intent intent = new Intent(context, PacketRequestListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
