package com.ixmenia.snake.push;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.a.a_2;
import com.ixmenia.snake.ReceivedPacketDetailsActivity;

public class SendPacketPushHandler implements PushHandler {
    @Override
    public void handle(Context context, a_2 message) {
        // Same parsing as RefundPacketPushHandler, but opens the received-packet screen. A missing
        // or unparsable packetId is ignored without feedback.
        if(message.u != null) {
            String packetIdString = message.u.get("packetId");
            if(packetIdString != null) {
                try {
                    long packetId = Long.parseLong(packetIdString);
                    Intent intent = new Intent(context, ReceivedPacketDetailsActivity.class);
                    intent.putExtra("PACKET_ID", packetId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch(NumberFormatException nfe) {
                }
            }
        }

    }
}
