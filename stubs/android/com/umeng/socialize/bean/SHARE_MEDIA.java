/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which no registry serves:
 * the platforms that the app names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, SINA, DOUBAN, WEIXIN, WEIXIN_CIRCLE, QZONE, EMAIL, RENREN
}
