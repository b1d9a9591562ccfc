/*
 * Holds a third-party login response, keeping only the user fields. The response's usid status has
 * no matching field here.
 */
package com.jalnonia.app.entity;

/**
 * 第三方登录的返回结果：{"usid":"yes","list":{...}}
 */
public class ThirdLoginEntity {

    private ListBean list;

    public ListBean getList() {
        return list;
    }

    /**
     * User fields shared with BindAccountEntity.ListBean, which extends this class, so both
     * responses parse into the same shape.
     */
    public static class ListBean {
        private String uid;
        private String uname;
        private String avatarstatusurl;
        private String usex;
        private String review;

        public String getUid() {
            return uid;
        }

        public String getUname() {
            return uname;
        }

        public String getAvatarstatusurl() {
            return avatarstatusurl;
        }

        public String getUsex() {
            return usex;
        }

        public String getReview() {
            return review;
        }
    }
}
