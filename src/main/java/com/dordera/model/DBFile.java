/*
 * One folder-listing row shown on the page. Fields stay null unless set, and the listing tests
 * expect null ones, such as a rar's fileSize, to be left out of the JSON.
 */
package com.dordera.model;

/**
 * @Description 网页显示的文件信息
 */
public class DBFile {
    private String from;
    private String name;
    private String type;
    private String icon;
    private String fileSize;

    public void setFrom(String from) {
        this.from = from;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
}
