/*
 * Holds one body part's network images of one kind: an image count and a list of thumbnail
 * entries, nested under a content object as in the JSON.
 */
package com.jalnonia.app.entity;

import java.util.List;

/**
 * 某部位某类（MR/CT/DR）网络图片：{"content":{"countimg":2,"img_thumb":[{"imgUrl":"/..."}]}}
 */
public class ImageFromNetworkEntity {

    private ContentBean content;

    public ContentBean getContent() {
        return content;
    }

    public static class ContentBean {
        /**
         * The count as sent by the server, kept separate from the list.
         */
        private int countimg;
        private List<ImgThumbBean> img_thumb;

        public int getCountimg() {
            return countimg;
        }

        public List<ImgThumbBean> getImg_thumb() {
            return img_thumb;
        }

        /**
         * The address is relative, so a server base address has to be prepended before it can be
         * loaded.
         */
        public static class ImgThumbBean {
            private String imgUrl; // 以"/"开头的相对地址

            public String getImgUrl() {
                return imgUrl;
            }
        }
    }
}
