/*
 * Holds the details of one vote post as plain mutable fields with getters and setters and no
 * logic. It repeats the counters and status text of PostDetailEntity, adds tpstate, tptype and
 * tptime at the top level, and nests one ContentBean holding the post body, the option list and a
 * TpconBean. No setter checks or derives another field, so keeping tpoption, tpzcount and tpcon
 * consistent is up to whoever fills the object. Lists are kept by reference exactly as passed in.
 */
package com.jalnonia.app.entity;

import java.util.List;

public class VoteDetailsEntity {

    private String att;
    private String click;
    private int clicknumber;
    private String code;
    private String tpstate;
    private String tptype;
    /**
     * Primitive int, so an unset value reads as 0; tpstate and tptype next to it are strings and
     * stay null until set.
     */
    private int tptime;
    private ContentBean content;

    public String getAtt() {
        return att;
    }

    public void setAtt(String att) {
        this.att = att;
    }

    public String getClick() {
        return click;
    }

    public void setClick(String click) {
        this.click = click;
    }

    public int getClicknumber() {
        return clicknumber;
    }

    public void setClicknumber(int clicknumber) {
        this.clicknumber = clicknumber;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTpstate() {
        return tpstate;
    }

    public void setTpstate(String tpstate) {
        this.tpstate = tpstate;
    }

    public String getTptype() {
        return tptype;
    }

    public void setTptype(String tptype) {
        this.tptype = tptype;
    }

    public int getTptime() {
        return tptime;
    }

    public void setTptime(int tptime) {
        this.tptime = tptime;
    }

    public ContentBean getContent() {
        return content;
    }

    public void setContent(ContentBean content) {
        this.content = content;
    }

    /**
     * Besides the fields of the post ContentBean, this one carries isautu, userid, usertpstate,
     * tpzcount, the tpoption list and the nested tpcon object.
     */
    public static class ContentBean {

        private String isautu;
        private String userid;
        private String review;
        private TpconBean tpcon;
        private String username;
        private String usertpstate;
        private String forum_title;
        /**
         * Held as a String, not a number, so any counting or comparison needs the caller to parse
         * it and to handle a null or non-numeric value there.
         */
        private String tpzcount;
        private String avatarstatusurl;
        private String forum_addtime;
        private String forum_detial;
        private String voiceUrl;
        private String voiceUrlTime;
        /**
         * Kept by reference in whatever order the setter was given; nothing here checks its size
         * against tpcon or tpzcount.
         */
        private List<String> tpoption;
        private List<String> pictureUrl;

        public String getReview() {
            return review;
        }

        public void setReview(String review) {
            this.review = review;
        }

        public String getForum_title() {
            return forum_title;
        }

        public void setForum_title(String forum_title) {
            this.forum_title = forum_title;
        }

        public String getForum_detial() {
            return forum_detial;
        }

        public void setForum_detial(String forum_detial) {
            this.forum_detial = forum_detial;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getIsautu() {
            return isautu;
        }

        public void setIsautu(String isautu) {
            this.isautu = isautu;
        }

        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        /**
         * Null until setTpcon is called, so callers reading s1 or s2 through it must check for
         * null first.
         */
        public TpconBean getTpcon() {
            return tpcon;
        }

        public void setTpcon(TpconBean tpcon) {
            this.tpcon = tpcon;
        }

        public String getUsertpstate() {
            return usertpstate;
        }

        public void setUsertpstate(String usertpstate) {
            this.usertpstate = usertpstate;
        }

        public String getTpzcount() {
            return tpzcount;
        }

        public void setTpzcount(String tpzcount) {
            this.tpzcount = tpzcount;
        }

        public String getAvatarstatusurl() {
            return avatarstatusurl;
        }

        public void setAvatarstatusurl(String avatarstatusurl) {
            this.avatarstatusurl = avatarstatusurl;
        }

        public String getForum_addtime() {
            return forum_addtime;
        }

        public void setForum_addtime(String forum_addtime) {
            this.forum_addtime = forum_addtime;
        }

        public String getVoiceUrl() {
            return voiceUrl;
        }

        public void setVoiceUrl(String voiceUrl) {
            this.voiceUrl = voiceUrl;
        }

        public String getVoiceUrlTime() {
            return voiceUrlTime;
        }

        public void setVoiceUrlTime(String voiceUrlTime) {
            this.voiceUrlTime = voiceUrlTime;
        }

        public List<String> getTpoption() {
            return tpoption;
        }

        public void setTpoption(List<String> tpoption) {
            this.tpoption = tpoption;
        }

        public List<String> getPictureUrl() {
            return pictureUrl;
        }

        public void setPictureUrl(List<String> pictureUrl) {
            this.pictureUrl = pictureUrl;
        }

        /**
         * Two independent string fields with accessors only; neither value is checked against or
         * derived from the other.
         */
        public static class TpconBean {

            private String s2;
            private String s1;

            public String getS2() {
                return s2;
            }

            public void setS2(String s2) {
                this.s2 = s2;
            }

            public String getS1() {
                return s1;
            }

            public void setS1(String s1) {
                this.s1 = s1;
            }
        }
    }
}
