/*
 * Holds the home search response: a code that is "no" when nothing matched, plus separate lists of
 * illness matches and record matches. Each list element reuses the row class of its ordinary list.
 */
package com.jalnonia.app.entity;

import java.util.List;

/**
 * 首页搜索结果：{"code":"yes","medicalSeacher":[...],"doctorSeacher":[...]}，没有结果时code为"no"
 */
public class HomeSearchResultEntity {

    private String code;
    /**
     * Field names are spelled exactly as the JSON keys, misspelling included; correcting them
     * would break parsing.
     */
    private List<MedicalSeacherBean> medicalSeacher;
    private List<DoctorSeacherBean> doctorSeacher;

    public String getCode() {
        return code;
    }

    public List<MedicalSeacherBean> getMedicalSeacher() {
        return medicalSeacher;
    }

    public List<DoctorSeacherBean> getDoctorSeacher() {
        return doctorSeacher;
    }

    /** 医学图片病症：与病症列表的一行相同 */
    public static class MedicalSeacherBean extends IllnessTypeEntity.ListBean {
    }

    /** 医生秘书记录：与科室记录列表的一行相同 */
    public static class DoctorSeacherBean extends DepartmentIllnessTpyeEntity.ListBean {
    }
}
