/*
 * Opens the packet request list for a request_packet push.
 */
package com.ixmenia.snake.push;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;
import com.ixmenia.snake.PacketRequestListActivity;

public class RequestPacketPushHandler implements PushHandler {
    @Override
    public void handle(Context context, UMessage message) {
        // Message contents are ignored. Every such push opens the same list.
        Intent intent = new Intent(context, PacketRequestListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
