/*
 * Per-user WeChat share content stored via ORMLite, with the same title, description, logo and URL
 * columns as InvitationContent but no SMS text.
 */
package com.ixmenia.snake.entities;

import com.j256.ormlite.field.DatabaseField;

public class RequestPacketWxShare extends EntityBase {

    @DatabaseField
    public long userId;

    @DatabaseField
    public String wxShareDesc;
    @DatabaseField
    public String wxShareTitle;
    @DatabaseField
    public String wxShareLogo;
    @DatabaseField
    public String wxShareUrl;
}
