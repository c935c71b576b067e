/*
 * Callback that receives a text value when playback finishes.
 */
package com.priberel.teacher.audio;

public interface VoicePlayListener {
    void onFinish(String text);
}
