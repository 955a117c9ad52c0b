package com.ixmenia.snake.ApiResult;

/**
 * Holds the payment signing fields; _package has a leading underscore because package is a Java
 * keyword.
 */
public class PacketPayResult {
    public long timestamp;
    public String noncestr;
   public  String sign;
    public String _package;
   public String partnerid;
    public String prepayid;
    public String appid;

    public int status;
}
