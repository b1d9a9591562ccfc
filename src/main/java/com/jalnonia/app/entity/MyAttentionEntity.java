/*
 * Holds the posts the user follows; each row has the same fields as the user's own posts, because
 * MyattlistBean extends MyPostEntity.AttlistBean.
 */
package com.jalnonia.app.entity;

import java.util.List;

/**
 * 我关注的帖子：{"code":"yes","myattlist":[...]}，行与我发表的帖子相同
 */
public class MyAttentionEntity {

    private String code;
    private List<MyattlistBean> myattlist;

    public String getCode() {
        return code;
    }

    public List<MyattlistBean> getMyattlist() {
        return myattlist;
    }

    public static class MyattlistBean extends MyPostEntity.AttlistBean {
    }
}
