/*
 * Opens the applicant list of a sent packet from a refund_packet push, using packetId as a number.
 */
package com.ixmenia.snake.push;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;
import com.ixmenia.snake.SentPacketApplyersActivity;

public class RefundPacketPushHandler implements PushHandler {
    @Override
    public void handle(Context context, UMessage message) {
        // Missing extra or packetId, or a packetId that is not a number, leads to no screen being
        // opened.
        if(message.extra != null) {
            String packetIdString = message.extra.get("packetId");
            if(packetIdString != null) {
                try {
                    long packetId = Long.parseLong(packetIdString);
                    Intent intent = new Intent(context, SentPacketApplyersActivity.class);
                    intent.putExtra("PACKET_ID", packetId);
                    // NEW_TASK lets this start from a context that is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch(NumberFormatException nfe) {
                }
            }
        }

    }
}
