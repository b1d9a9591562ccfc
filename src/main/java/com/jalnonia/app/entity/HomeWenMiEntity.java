/*
 * Describes one department entry on the home strip, filled by setters. imageResId is a drawable
 * resource id rather than a URL, and department is stored but has no getter.
 */
package com.jalnonia.app.entity;

/**
 * 首页文秘条目：科室图片、科室编号、标题与医生秘书记录编号
 */
public class HomeWenMiEntity {

    /**
     * A resource id passed to ImageView.setImageResource by the strip adapter.
     */
    private int imageResId;
    private String department;
    private String title;
    /**
     * Id of the record this entry opens.
     */
    private String doctorId;

    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }
}
