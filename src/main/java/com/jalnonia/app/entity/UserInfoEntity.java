/*
 * Holds the account login response: a login status string and, nested, the user's information.
 * Information implements Parcelable so that it can travel between screens in an Intent or Bundle.
 * Writing and reading must list the five string fields in the same order, because a Parcel carries
 * values by position, not by name.
 */
package com.jalnonia.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 账号登录的返回结果：{"login":"success|error|unregistered","information":{...}}
 */
public class UserInfoEntity {

    private String login;
    private Information information;

    public String getLogin() {
        return login;
    }

    public Information getInformation() {
        return information;
    }

    /**
     * 用户信息，在界面间以Parcelable传递
     */
    public static class Information implements Parcelable {

        private String uid;
        private String uname;
        private String usex;
        private String avatarstatusurl;
        private String review;

        /**
         * No-argument constructor, used when building an object with setters and needed by JSON
         * parsers that create instances reflectively.
         */
        public Information() {
        }

        /**
         * Reads in exactly the order writeToParcel writes: uid, uname, usex, avatarstatusurl,
         * review. Swapping two lines would silently put each value into the wrong field.
         */
        protected Information(Parcel in) {
            uid = in.readString();
            uname = in.readString();
            usex = in.readString();
            avatarstatusurl = in.readString();
            review = in.readString();
        }

        /**
         * Android looks up this public static CREATOR field to rebuild Information objects from a
         * Parcel; without it unmarshalling fails.
         */
        public static final Creator<Information> CREATOR = new Creator<Information>() {
            @Override
            public Information createFromParcel(Parcel in) {
                return new Information(in);
            }

            @Override
            public Information[] newArray(int size) {
                // Used by the framework when unparcelling arrays of this type.
                return new Information[size];
            }
        };

        @Override
        public int describeContents() {
            // Zero means the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each field is written as a string; nulls are allowed, since readString returns them
            // as null.
            dest.writeString(uid);
            dest.writeString(uname);
            dest.writeString(usex);
            dest.writeString(avatarstatusurl);
            dest.writeString(review);
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getUname() {
            return uname;
        }

        public void setUname(String uname) {
            this.uname = uname;
        }

        public String getUsex() {
            return usex;
        }

        public void setUsex(String usex) {
            this.usex = usex;
        }

        public String getAvatarstatusurl() {
            return avatarstatusurl;
        }

        public void setAvatarstatusurl(String avatarstatusurl) {
            this.avatarstatusurl = avatarstatusurl;
        }

        public String getReview() {
            return review;
        }

        public void setReview(String review) {
            this.review = review;
        }
    }
}
