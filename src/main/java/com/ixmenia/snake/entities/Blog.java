/*
 * Blog post record stored through ORMLite, where annotated fields become columns; the comments and
 * praises lists live only in memory, as instances of the two nested plain classes, which carry no
 * column annotations.
 */
package com.ixmenia.snake.entities;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.List;

public class Blog extends EntityBase {


    @DatabaseField
    public long id;
    @DatabaseField
    public long userId;
    @DatabaseField
    public String nickname;
    @DatabaseField
    public String figure;

    @DatabaseField
    public String content;
    @DatabaseField
    public  String pic;

    @DatabaseField
    public Integer praiseCount, commentCount;

    @DatabaseField
    public Date createdTime;

    public List<BlogComment> comments;

    public List<BlogPraise> praises;

    @DatabaseField
    public long ownerId;

    /**
     * 是否是朋友圈
     *
     */
    @DatabaseField
    public boolean friendSpec;


    public static class BlogComment {

         public long id;
         public long userId;
         public String nickname;
         public String figure;
         public String content;
         public Date createdTime;

        public boolean isReply;
        /**
         * Boxed types, so these reply-source fields can hold null, which the primitive fields
         * above cannot.
         */
        public Long srcCommentId, srcUserId;
        public String srcUserNickname, srcUserFigure;

    }

    public static class BlogPraise {

        public long id;
        public long userId;
        public String nickname;
        public String figure;

    }
}
