/*
 * Holds one row of the task_discuss table, which has only the text id column.
 */
package com.priberel.teacher.db;

/**
 * Row of the "task_discuss" table.
 */
public class Task_discuss {

    private String id;

    public Task_discuss() {
    }

    public Task_discuss(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
