/*
 * Plain holder that Gson fills by field name in ApiClient.call; fields absent from the JSON keep
 * Java defaults, so a missing time reads 0.
 */
package com.ixmenia.api;

import com.google.gson.JsonElement;

/**
 * The server's answer envelope {code, message, data, time}. code 1 (ErrorCodes.NORMAL) is success;
 * data is whatever the call returns (an object, an array or JsonNull); time is the server's clock
 * in ms.
 */
public class ApiResponse {
    public int code;
    public String message;
    public JsonElement data;
    public long time;
}
