/*
 * Operations RecordButton calls on a recorder, in ready, start, stop order.
 */
package com.priberel.teacher.audio;

public interface RecordStrategy {

    public void ready();
    public void start();
    public void stop();
    public void deleteOldFile();
    public String getFilePath();
    public double getAmplitude();
}
