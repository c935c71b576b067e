/*
 * Holds one row of the task table, whose only column is the text id.
 */
package com.priberel.teacher.db;

/**
 * Row of the "task" table.
 */
public class Task {

    private String id;

    public Task() {
    }

    public Task(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
