/*
 * Holds the user's own posts. Per the response format, attlist is absent, and so null, when there
 * are no posts, so check for null before iterating.
 */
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

    /** 一条我的帖子：与帖子列表的一行相同，图片在pictureUrl中 */
    public static class AttlistBean extends MedicineCommunityEntity.ListBean {
        /**
         * Image addresses of the post, kept alongside the inherited thumbUrl.
         */
        private List<String> pictureUrl;

        public List<String> getPictureUrl() {
            return pictureUrl;
        }
    }
}
