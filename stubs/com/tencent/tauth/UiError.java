// Stand-in for the Tencent QQ SDK's com.tencent.tauth.UiError (no registry serves that SDK).
package com.tencent.tauth;

public class UiError {

	public final String errorMessage;

	public UiError(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
