/*
 * Opens a shop page for a seller, either as a plain shop or as a taoke shop. Each method swaps in
 * TradeConfigs.defaultTradeProcessCallback when no callback is given. It then hands a runnable to
 * CommonUtils.startInitWaitTask together with the activity, the callback and a tag: c for plain
 * shops, d for taoke shops. Those runnables build the UI bus request, and both call
 * shopHandlerName to turn a mode string into a handler name.
 */
package com.alibaba.sdk.android.trade.e;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.ShopService;
import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.webview.UiSettings;

import java.util.Map;

public final class b implements ShopService {

	/**
	 * Shared instance; the class has no instance fields, so one object can serve every caller.
	 */
	public static final ShopService a = new b();
	
	@Override
	public final void showShop(final Activity activity, final TradeProcessCallback tradeProcessCallback, final UiSettings uiSettings, final String sellerId, final int type, final Map<String, String> trackParam) {
		TradeProcessCallback tpc = tradeProcessCallback;
		if(tpc == null) {
			tpc = TradeConfigs.defaultTradeProcessCallback;
		}
		CommonUtils.startInitWaitTask(activity, tpc,
				new c(this, tpc, sellerId, type, trackParam, activity),
				"api_showShop");
		
	}

	@Override
	public final void showTaokeShop(final Activity activity, final TradeProcessCallback tradeProcessCallback, final UiSettings uiSettings, final String sellerId, final int type, final Map<String, String> trackParam, final TaokeParams taokeParams) {
		TradeProcessCallback tpc = tradeProcessCallback;
		if(tpc == null) {
			tpc = TradeConfigs.defaultTradeProcessCallback;
		}
		
		// This check runs before any task is queued. A null taokeParams, or a pid that is null or
		// empty, fails at once through the callback with code 14, and the message names both
		// fields.
		if(taokeParams == null || TextUtils.isEmpty(taokeParams.pid)) {
			CommonUtils.onFailure(tpc, ResultCode.create(14, "taokeParams,taokeParams.pid"));
			return;
		}
		// The callback passed on is the substituted one, so d always receives a non-null callback
		// when the default is set.
		CommonUtils.startInitWaitTask(activity, tpc,
				new d(this, tpc, taokeParams, sellerId, type, trackParam, activity),
				"api_showTaokeShop");
	}

	/**
	 * Maps a mode string to a handler name. Only baichuanH5, taobaoH5 and taobaoNative have one.
	 * Any other value, null included, gives null, which the runnables treat as no preference.
	 */
	static String shopHandlerName(String shopMode) {
		String handlerName = null;
		if("baichuanH5".equals(shopMode)) {
			handlerName = "baiChuanH5TaobaoShopHandler";
		} else if("taobaoH5".equals(shopMode)) {
			handlerName = "taobaoH5TaobaoShopHandler";
		} else if("taobaoNative".equals(shopMode)) {
			handlerName = "nativeTaobaoShopHandler";
		}
		return handlerName;
	}
}
