/*
 * Describes one body-part entry on the home strip, filled by setters: a drawable resource id, a
 * title, and the id of the illness entry it opens.
 */
package com.jalnonia.app.entity;

/**
 * 首页影像条目：部位图片、标题与病症编号
 */
public class HomeYingXiangEntity {

    private int imageResId;
    private String title;
    private String medicalId;

    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMedicalId() {
        return medicalId;
    }

    public void setMedicalId(String medicalId) {
        this.medicalId = medicalId;
    }
}
