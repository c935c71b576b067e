package com.priberel.teacher.plugin;

/**
 * A file a page has asked to upload, and how far the upload has got.
 */
public class UploadElement {

	/**
	 * Key of the upload in the list.
	 */
	private String code;

	private String path;

	private String name;

	private int progress;

	private boolean finish;

	/**
	 * Whether the server keeps the file's extension.
	 */
	private boolean retainExt;

	/**
	 * File code the server gave the file.
	 */
	private String fileCode;

	private String fileId;

	/**
	 * code is the key callers look the upload up by, so keep it unique in the list.
	 */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	public boolean isRetainExt() {
		return retainExt;
	}

	public void setRetainExt(boolean retainExt) {
		this.retainExt = retainExt;
	}

	public String getFileCode() {
		return fileCode;
	}

	public void setFileCode(String fileCode) {
		this.fileCode = fileCode;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
}
