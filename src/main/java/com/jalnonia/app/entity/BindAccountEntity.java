/*
 * Holds the result of binding a third-party account to a phone number: a status string and the
 * same user fields as third-party login.
 */
package com.jalnonia.app.entity;

/**
 * 第三方账号绑定手机号的返回结果：{"bind":"yes|wrong|over","list":{...}}
 */
public class BindAccountEntity {

    private String bind;
    private ListBean list;

    public String getBind() {
        return bind;
    }

    public ListBean getList() {
        return list;
    }

    /**
     * 与第三方登录返回的用户信息字段相同
     */
    public static class ListBean extends ThirdLoginEntity.ListBean {
    }
}
