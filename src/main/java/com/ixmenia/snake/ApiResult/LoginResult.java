package com.ixmenia.snake.ApiResult;

/**
 * Holds the login reply: user id, phone, the token and tokenKey pair, profile fields and an isNew
 * int flag.
 */
public class LoginResult {
    public long id;
    public String phone;
    public String token;
    public String tokenKey;
    public int sex;
    public String figure;
    public String nickname;
    public int isNew;
}
