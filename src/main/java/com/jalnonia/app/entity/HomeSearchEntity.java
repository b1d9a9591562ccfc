/*
 * One merged search result row: type says which result list it came from, 0 for a medical image
 * illness and 1 for a doctor record, and id and title are copied from that entry.
 */
package com.jalnonia.app.entity;

/**
 * 首页搜索的一条结果：type 0为医学图片病症，1为医生秘书记录
 */
public class HomeSearchEntity {

    private int type;
    private String id;
    private String title;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
