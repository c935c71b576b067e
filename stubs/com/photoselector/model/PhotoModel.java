// Stand-in for the photoselector library's com.photoselector.model.PhotoModel (no registry serves that library):
// one picked photo, as the picker hands it back in the "photos" extra.
package com.photoselector.model;

import java.io.Serializable;

public class PhotoModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String originalPath;
	/** For a picked video, a picture of it as Base64 text. */
	private String thumbnail;

	public PhotoModel(String originalPath) {
		this.originalPath = originalPath;
	}

	public String getOriginalPath() {
		return originalPath;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
