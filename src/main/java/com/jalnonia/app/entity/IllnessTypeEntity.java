/*
 * Holds the list of illnesses for one body part as returned by the server: a status code plus rows
 * of id and title.
 */
package com.jalnonia.app.entity;

import java.util.List;

/**
 * 某部位的病症列表：{"code":"yes","list":[{"id":...,"title":...}]}
 */
public class IllnessTypeEntity {

    private String code;
    private List<ListBean> list;

    public String getCode() {
        return code;
    }

    public List<ListBean> getList() {
        return list;
    }

    /**
     * Shown by ShowIllnessTypeAdapter and extended by HomeSearchResultEntity.MedicalSeacherBean,
     * so both lists share these fields.
     */
    public static class ListBean {
        private String id;
        private String title;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }
}
