package com.ixmenia.snake.ApiResult;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.ixmenia.utils.GsonFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the reply to a packet creation: the new packet id, a balance, the available coupons as raw
 * JSON, and a share title, description, url and logo.
 */
public class PacketCreationResult {
    public long packetId;
    public double balance;
    public JsonElement coupons;

    public String wxShareTitle;
    public String wxShareDesc;
    public String wxShareUrl;
    public String wxShareLogo;

    /**
     * Decodes coupons into CouponResult objects on each call through a TypeToken; a null coupons
     * element gives null.
     */
    public List<CouponResult> getCoupons(){
        Gson gson = GsonFactory.createGson();
        Type type = new TypeToken<ArrayList<CouponResult>>(){}.getType();
        return gson.fromJson(this.coupons, type);
    }
}
