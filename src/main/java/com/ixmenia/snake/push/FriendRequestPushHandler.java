/*
 * Opens the friend details screen for the userId carried in a friend_request push.
 */
package com.ixmenia.snake.push;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;
import com.ixmenia.snake.FriendDetailsActivity;

public class FriendRequestPushHandler implements PushHandler {
    @Override
    public void handle(Context context, UMessage message) {
        // Does nothing when extra or userId is missing. A userId that is not a number is dropped
        // silently by the catch below.
        if(message.extra != null) {
            String userIdString = message.extra.get("userId");
            if(userIdString != null) {
                try {
                    long userId = Long.parseLong(userIdString);
                    Intent intent = new Intent(context, FriendDetailsActivity.class);
                    intent.putExtra("USER_ID", userId);
                    // NEW_TASK is required by Android when an activity is started from a context
                    // that is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch(NumberFormatException nfe) {
                }
            }
        }

    }
}
