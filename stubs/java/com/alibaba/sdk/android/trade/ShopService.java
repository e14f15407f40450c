// Stand-in for the Alibaba trade SDK's shop service interface (outside SDK); the project's
// com.alibaba.sdk.android.trade.e.b implements it.
package com.alibaba.sdk.android.trade;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.webview.UiSettings;

import java.util.Map;

public interface ShopService {
	void showShop(Activity activity, TradeProcessCallback callback, UiSettings uiSettings, String sellerId, int type,
			Map<String, String> trackParam);

	void showTaokeShop(Activity activity, TradeProcessCallback callback, UiSettings uiSettings, String sellerId, int type,
			Map<String, String> trackParam, TaokeParams taokeParams);
}
