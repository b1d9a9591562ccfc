/*
 * Holds the forum post list response: a status code and rows of post fields. The row class is the
 * base for the home page's hot posts and for the user's own and followed posts, so its fields
 * define what all those lists carry.
 */
package com.jalnonia.app.entity;

import java.util.List;

/**
 * 帖子列表的返回结果：{"code":"yes","list":[...]}
 */
public class MedicineCommunityEntity {

    private String code;
    private List<ListBean> list;

    public String getCode() {
        return code;
    }

    public List<ListBean> getList() {
        return list;
    }

    /**
     * HomePageEntity.HotForumBean and MyPostEntity.AttlistBean extend this, so a field added here
     * also appears in those lists.
     */
    public static class ListBean {
        /**
         * The post id, kept as a string as sent.
         */
        private String forum_id;
        private String postags; // "0"其他，"1"分享帖，"2"讨论帖，"4"投票帖
        private String forum_title;
        private String forum_description;
        /**
         * View count as a string; convert it before any numeric use.
         */
        private String hits;
        private String username;
        /**
         * Post time, kept as the string the server sends.
         */
        private String forum_addtime;
        private List<String> thumbUrl; // 缩略图的相对地址

        public String getForum_id() {
            return forum_id;
        }

        public String getPostags() {
            return postags;
        }

        public String getForum_title() {
            return forum_title;
        }

        public String getForum_description() {
            return forum_description;
        }

        public String getHits() {
            return hits;
        }

        public String getUsername() {
            return username;
        }

        public String getForum_addtime() {
            return forum_addtime;
        }

        public List<String> getThumbUrl() {
            return thumbUrl;
        }
    }
}
