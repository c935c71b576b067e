/*
 * Holds one notice row, whose only column is its text primary key, for NoticeDao to read and
 * write.
 */
package com.priberel.teacher.db;

/**
 * Row of the "notice" table.
 */
public class Notice {

    private String id;

    public Notice() {
    }

    public Notice(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
