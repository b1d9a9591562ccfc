/*
 * Holds one department's list of record entries, each with an id, title and add time. Fields have
 * no setters, so instances take their values only from the parsed JSON whose keys match the field
 * names.
 */
package com.jalnonia.app.entity;

import java.util.List;

/**
 * 科室的医生秘书记录列表：{"code":"yes","list":[{"id":...,"title":...,"addtime":...}]}
 */
public class DepartmentIllnessTpyeEntity {

    private String code;
    private List<ListBean> list;

    public String getCode() {
        return code;
    }

    public List<ListBean> getList() {
        return list;
    }

    /**
     * One row; HomeSearchResultEntity.DoctorSeacherBean extends it, so search results and
     * department lists share these fields.
     */
    public static class ListBean {
        private String id;
        private String title;
        private String addtime;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getAddtime() {
            return addtime;
        }
    }
}
