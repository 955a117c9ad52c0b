/*
 * Opens the received packet details screen for the packetId in a send_packet push.
 */
package com.ixmenia.snake.push;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;
import com.ixmenia.snake.ReceivedPacketDetailsActivity;

public class SendPacketPushHandler implements PushHandler {
    @Override
    public void handle(Context context, UMessage message) {
        // Nothing happens if extra or packetId is absent, or if packetId does not parse as a long.
        if(message.extra != null) {
            String packetIdString = message.extra.get("packetId");
            if(packetIdString != null) {
                try {
                    long packetId = Long.parseLong(packetIdString);
                    Intent intent = new Intent(context, ReceivedPacketDetailsActivity.class);
                    intent.putExtra("PACKET_ID", packetId);
                    // NEW_TASK is required when the caller's context is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch(NumberFormatException nfe) {
                }
            }
        }

    }
}
