/*
 * Describes one notification with title, content, time and an optional link, all read-only strings
 * taken from JSON keys of the same names.
 */
package com.jalnonia.app.entity;

/**
 * 一条通知；advUrl为空时点击不打开链接
 */
public class NotificationEntity {

    private String title;
    private String content;
    private String addtime;
    private String advUrl;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getAddtime() {
        return addtime;
    }

    public String getAdvUrl() {
        return advUrl;
    }
}
