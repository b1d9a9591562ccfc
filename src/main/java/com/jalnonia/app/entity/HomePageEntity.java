/*
 * Holds the home page response: the user's review status, advertisement banners, department and
 * body-part strip entries, and hot posts. Each list maps one JSON array by field name, with nested
 * bean classes for the elements. The strip beans carry a category code, title and record id that
 * the app turns into strip entries.
 */
package com.jalnonia.app.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 首页数据：用户认证状态、广告、文秘与影像条目、热门帖子
 */
public class HomePageEntity {

    /**
     * The user's certification status string, as sent.
     */
    private String review;
    private List<AdvBean> adv;
    private List<WenmiBean> wenmi;
    private List<YingxiangBean> yingxiang;
    private List<HotForumBean> hotForum;

    public String getReview() {
        return review;
    }

    public List<AdvBean> getAdv() {
        return adv;
    }

    public List<WenmiBean> getWenmi() {
        return wenmi;
    }

    public List<YingxiangBean> getYingxiang() {
        return yingxiang;
    }

    public List<HotForumBean> getHotForum() {
        return hotForum;
    }

    /**
     * One banner: the image address and the link to open.
     */
    public static class AdvBean {
        private String advImg;
        private String advUrl;

        public String getAdvImg() {
            return advImg;
        }

        public String getAdvUrl() {
            return advUrl;
        }
    }

    public static class WenmiBean {
        /**
         * "class" is a Java keyword and cannot be a field name, so Gson's SerializedName maps that
         * key onto classX.
         */
        @SerializedName("class")
        private String classX; // 科室编号
        private String title;
        /**
         * Underscore names such as doctor_id match the JSON keys exactly; renaming the field would
         * leave it null after parsing.
         */
        private String doctor_id;

        public String getClassX() {
            return classX;
        }

        public String getTitle() {
            return title;
        }

        public String getDoctor_id() {
            return doctor_id;
        }
    }

    public static class YingxiangBean {
        /**
         * Same "class" key mapping as in WenmiBean, here holding a body-part code.
         */
        @SerializedName("class")
        private String classX; // 部位编号
        private String title;
        /**
         * Id of the illness record this strip entry opens.
         */
        private String medical_id;

        public String getClassX() {
            return classX;
        }

        public String getTitle() {
            return title;
        }

        public String getMedical_id() {
            return medical_id;
        }
    }

    /** 热门帖子：与帖子列表的一行相同 */
    public static class HotForumBean extends MedicineCommunityEntity.ListBean {
    }
}
