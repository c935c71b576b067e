/*
 * Holds one row of the task_receive table, which has only the text id column.
 */
package com.priberel.teacher.db;

/**
 * Row of the "task_receive" table.
 */
public class Task_receive {

    private String id;

    public Task_receive() {
    }

    public Task_receive(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
