package com.ixmenia.snake.push;

import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a message's action value to its handler. The table is filled once in the static block and
 * never changes afterwards.
 */
public final class PushDispatcher {
    private static Map<String, PushHandler> handlers = new HashMap<>();

    static {
        handlers.put("send_packet", new SendPacketPushHandler());
        handlers.put("request_packet", new RequestPacketPushHandler());
        handlers.put("friend_request", new FriendRequestPushHandler());
        handlers.put("refund_packet", new RefundPacketPushHandler());
        handlers.put("open_web", new OpenWebPushHandler());
    }

    /**
     * Returns null when message or message.extra is null, action is absent, or no handler is
     * registered, so callers must check.
     */
    public static PushHandler getHandler(UMessage message) {
        if (message == null || message.extra == null) {
            return null;
        }
        String action = message.extra.get("action");
        if (action == null) {
            return null;
        }
        return handlers.get(action);
    }
}
