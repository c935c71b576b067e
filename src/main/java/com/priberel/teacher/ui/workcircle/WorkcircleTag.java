package com.priberel.teacher.ui.workcircle;

/**
 * A tag of work circle messages.
 */
public class WorkcircleTag {

    private String name;

    public String getName() {
        return name;
    }
}
