package com.ixmenia.snake.push;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;
import com.ixmenia.snake.WebBrowserActivity;

public class OpenWebPushHandler implements PushHandler {
    @Override
    public void handle(Context context, UMessage message) {
        // Any non-null url is passed on as given. message.title becomes the default title and may be
        // null.
        if (message.extra != null) {
            String url = message.extra.get("url");
            if (url != null) {
                Intent intent = new Intent(context, WebBrowserActivity.class);
                intent.putExtra("INTENT_EXTRA_URL", url);
                intent.putExtra("INTENT_EXTRA_DEFAULT_TITLE", message.title);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
