/*
 * Holds a certified doctor's profile as returned by the server, every field a string and read-only
 * through getters. The field names must match the JSON keys, such as doctorimg for the licence
 * image address.
 */
package com.jalnonia.app.entity;

/**
 * 认证医师的资料：{"code":"yes","name":...,"doctorimg":"执照图片地址"}
 */
public class DoctorInformationEntity {

    /**
     * Status string from the response, such as "yes".
     */
    private String code;
    private String name;
    private String hospital;
    private String department;
    private String job;
    private String phone;
    private String profile;
    private String doctorimg;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getHospital() {
        return hospital;
    }

    public String getDepartment() {
        return department;
    }

    public String getJob() {
        return job;
    }

    public String getPhone() {
        return phone;
    }

    public String getProfile() {
        return profile;
    }

    public String getDoctorimg() {
        return doctorimg;
    }
}
