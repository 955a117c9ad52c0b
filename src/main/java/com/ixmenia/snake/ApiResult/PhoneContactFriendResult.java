package com.ixmenia.snake.ApiResult;

/**
 * Holds one phone contact matched to a user, with pinyin fields, profile data and an int friend
 * flag.
 */
public class PhoneContactFriendResult {
    public String pinyin;
    public String pinyi_firstWorld;
    public String nickname;
    public String name;
    public String phone;
    public long id;
    public String figure;
    public int sex;
    public int friend;
}
