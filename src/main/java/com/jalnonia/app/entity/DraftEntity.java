/*
 * Carries one row of the post_draft table in memory; setters fill it column by column and
 * MyDraftAdapter reads its getters to draw the row. The field types differ in places from the
 * column types, such as uid as int against a text column.
 */
package com.jalnonia.app.entity;

/**
 * 草稿箱中的一条草稿（post_draft表的一行）
 */
public class DraftEntity {

    /**
     * The table's autoincrement key, the only field that identifies a single draft row.
     */
    private int id;
    private int uid;
    private String title;
    private String content;
    private String addTime;
    /**
     * Post-type code stored as text; MyDraftAdapter labels "1" and "2" and shows nothing for any
     * other value.
     */
    private String postags;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getPostags() {
        return postags;
    }

    public void setPostags(String postags) {
        this.postags = postags;
    }
}
