/*
 * Holds one record's detail response: a status code and five HTML pages in numbered fields type1
 * to type5. Fields have only getters and are filled from JSON keys of the same names.
 */
package com.jalnonia.app.entity;

/**
 * 一条医生秘书记录的五页内容（HTML）：入院记录、出院记录、病程记录、手术记录、知情同意书
 */
public class DoctorSecretaryDetailsEntity {

    private String code;
    private ContentBean content;

    public String getCode() {
        return code;
    }

    public ContentBean getContent() {
        return content;
    }

    /**
     * Each typeN field holds the HTML of one page as a string; no parsing or validation is done
     * here.
     */
    public static class ContentBean {
        private String type1;
        private String type2;
        private String type3;
        private String type4;
        private String type5;

        public String getType1() {
            return type1;
        }

        public String getType2() {
            return type2;
        }

        public String getType3() {
            return type3;
        }

        public String getType4() {
            return type4;
        }

        public String getType5() {
            return type5;
        }
    }
}
