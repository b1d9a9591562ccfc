/*
 * Describes one gallery image; only fileName has a getter, and GalleryAdapter loads it as the
 * image URL.
 */
package com.jalnonia.app.entity;

/**
 * 画廊中的一张图片
 */
public class MedicineImageEntity {

    /**
     * The count and type are set-only and never read back through this class.
     */
    private int imageCount; // 图片总数
    private String fileName; // 图片地址
    private String type; // 图片类型

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setType(String type) {
        this.type = type;
    }
}
