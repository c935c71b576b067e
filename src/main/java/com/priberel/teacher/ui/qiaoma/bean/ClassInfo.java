/*
 * Maps the class-list reply into the teacher's data and a list of classes, read-only since only
 * getters exist; classList is null when the reply lacks it.
 */
package com.priberel.teacher.ui.qiaoma.bean;

import java.util.List;

/**
 * Reply of qiaoma sj_base/getListClass: the teacher and the teacher's classes.
 */
public class ClassInfo {

    private Data data;

    private List<Info> classList;

    public Data getData() {
        return data;
    }

    public List<Info> getClassList() {
        return classList;
    }

    public static class Data {

        private int teacher_id;

        private String teacher_type;

        public int getTeacher_id() {
            return teacher_id;
        }

        public String getTeacher_type() {
            return teacher_type;
        }
    }

    public static class Info {

        /**
         * A primitive int, so an absent value reads as 0.
         */
        private int class_code;

        private String school_name;

        public int getClass_code() {
            return class_code;
        }

        public String getSchool_name() {
            return school_name;
        }
    }
}
