package com.ixmenia.snake.push;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.a.a_2;
import com.ixmenia.snake.WebBrowserActivity;

public class OpenWebPushHandler implements PushHandler {
    @Override
    public void handle(Context context, a_2 message) {
        // Any non-null url is passed on as given. message.g becomes the default title and may be
        // null.
        if (message.u != null) {
            String url = message.u.get("url");
            if (url != null) {
                Intent intent = new Intent(context, WebBrowserActivity.class);
                intent.putExtra("INTENT_EXTRA_URL", url);
                intent.putExtra("INTENT_EXTRA_DEFAULT_TITLE", message.g);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
