// Stand-in for the Alibaba trade SDK's task helpers (outside SDK): a task runs once the SDK is
// initialised, else its callback fails.
package com.alibaba.sdk.android.util;

import android.app.Activity;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;

public class CommonUtils {
	private static final int NOT_INITIALIZED_CODE = 10;

	public static void startInitWaitTask(Activity activity, TradeProcessCallback callback, Runnable task, String apiName) {
		if (AlibabaSDK.isInitialized()) {
			task.run();
		} else {
			onFailure(callback, ResultCode.create(NOT_INITIALIZED_CODE, "SDK not initialized: " + apiName));
		}
	}

	public static void onFailure(TradeProcessCallback callback, ResultCode resultCode) {
		if (callback != null) {
			callback.onFailure(resultCode.code, resultCode.message);
		}
	}
}
