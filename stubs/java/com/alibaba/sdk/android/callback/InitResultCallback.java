// Stand-in for the Alibaba trade SDK's init callback (outside SDK).
package com.alibaba.sdk.android.callback;

public interface InitResultCallback {
	void onSuccess();

	void onFailure(int code, String message);
}
