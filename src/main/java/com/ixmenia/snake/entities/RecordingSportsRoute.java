/*
 * SportsRoute subtype for a run that is still being recorded: it keeps every inherited route
 * column and adds a run status plus pause bookkeeping, all persisted via ORMLite in the same row.
 */
package com.ixmenia.snake.entities;

import com.j256.ormlite.field.DatabaseField;

public class RecordingSportsRoute  extends SportsRoute {

        /**
         * 状态
         * 1=正在跑步, 2=暂停跑步,3=跑步结束
         */
        @DatabaseField
        public int status;

        /**
         * 暂停的时间
         */
        @DatabaseField
        public long pausedTime;

        /**
         * 本轮跑步过程中累计暂停的时间
         */
        @DatabaseField
        public long pausedMillseconds;

}
