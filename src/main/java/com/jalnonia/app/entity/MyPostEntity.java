package com.jalnonia.app.entity;

import java.util.List;

/**
 * 我发表的帖子：{"code":"yes","attlist":[...]}，没有帖子时没有attlist
 */
public class MyPostEntity {

    private String code;
    private List<AttlistBean> attlist;

    public String getCode() {
        return code;
    }

    public List<AttlistBean> getAttlist() {
        return attlist;
    }

    public static class AttlistBean {
        private String forum_id;
        private String postags;
        private String forum_title;
        private String forum_description;
        private String hits;
        private String username;
        private String forum_addtime;
        private List<String> pictureUrl;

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

        public List<String> getPictureUrl() {
            return pictureUrl;
        }
    }
}
