/*
 * A serializable holder for one mail attachment: its file name, its size and a stream of its
 * content, with plain getters and setters.
 */
package com.priberel.teacher.ui.mail;

import java.io.InputStream;
import java.io.Serializable;

public class Attachment implements Serializable {
    // 附件名
    private String fileName;
    // 附件大小
    private long fileSie;

    public Attachment() {
    }

    /**
     * The stream is stored as given. This class never reads, copies or closes it, so the caller
     * manages its lifetime.
     */
    public Attachment(String fileName, long fileSie, InputStream inputStream) {
        this.fileName = fileName;
        this.fileSie = fileSie;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSie() {
        return fileSie;
    }

    public void setFileSie(long fileSie) {
        this.fileSie = fileSie;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    // 某个附件流，二进制文件IO流
    private InputStream inputStream;
}
