// Stand-in for the Tencent QQ SDK's com.tencent.tauth.IUiListener (no registry serves that SDK).
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
