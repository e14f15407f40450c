/*
 * Builds and sends the UI bus request that opens a plain shop page. The extras map carries the
 * callback and a context map. The context map starts as a copy of the caller's track parameters,
 * gains isv_code and pid defaults from TradeConfigs where those keys are absent, and always
 * receives trade_api, trade_openId and trade_openType. The request's preferred handler list puts
 * the handler picked by TRADE_SHOP_MODE ahead of the one for
 * TradeConfigs.defaultItemDetailWebViewType.
 */
package com.alibaba.sdk.android.trade.e;

import android.app.Activity;

import com.alibaba.sdk.android.task.AbsRunnable;
import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.ui.bus.UIBus;
import com.alibaba.sdk.android.ui.bus.UIBusRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class c extends AbsRunnable {
	final b owner;
	final TradeProcessCallback callback;
	final String openId;
	final int openType;
	final Map params;
	final Activity activity;

	c(final b owner, final TradeProcessCallback callback, final String openId, final int openType, final Map params, final Activity activity) {
		this.owner = owner;
		this.callback = callback;
		this.openId = openId;
		this.openType = openType;
		this.params = params;
		this.activity = activity;
	}

	public final void runWithoutException() {
		Map map = new HashMap();
		map.put("trade_tradeProcessCallback", callback);
		Map contextParams = new HashMap();

		// 追加默认参数
		// Caller entries are copied before the defaults, so the isv_code and pid defaults
		// never replace a caller value.
		if (params != null) {
			contextParams.putAll(params);
		}
		// 设置isv_code
		if (!contextParams.containsKey("isv_code") && TradeConfigs.defaultISVCode != null) {
			contextParams.put("isv_code", TradeConfigs.defaultISVCode);
		}

		// 设置pid
		if (!contextParams.containsKey("pid") && TradeConfigs.defaultTaokePid != null) {
			contextParams.put("pid", TradeConfigs.defaultTaokePid);
		}

		// These three keys are written after the caller's entries, so they replace any entries of
		// the same name in the track parameters.
		contextParams.put("trade_api", "showShop");
		contextParams.put("trade_openId", openId);
		// The open type travels as text, for example 2 becomes "2".
		contextParams.put("trade_openType", String.valueOf(openType));

		map.put("ui_contextParams", contextParams);

		// UI总线
		final UIBusRequest uiBusRequest = new UIBusRequest();
		uiBusRequest.activity = activity;
		// 构造url
		uiBusRequest.url = "alisdkui://showShop";

		// 处理prefferedHandler
		String itemDetailViewType = params == null ? null : (String) params.get("itemDetailViewType");

		// 根据TRADE_SHOP_MODE的开关来确定顺序
		String shopMode = com.alibaba.sdk.android.trade.impl.e.a.getStringValue("TRADE_SHOP_MODE", "auto");

		// With TRADE_SHOP_MODE at auto and itemDetailViewType taobaoH5, this gives
		// taobaoH5TaobaoShopHandler. With the mode set to taobaoNative, the caller's view type is
		// ignored and nativeTaobaoShopHandler is used.
		String desiredHandler = b.shopHandlerName(!"auto".equals(shopMode) ? shopMode : itemDetailViewType);
		String defaultHandler = b.shopHandlerName(TradeConfigs.defaultItemDetailWebViewType);

		// The desired handler goes first and the default second. When both map to the same name,
		// the list holds it twice.
		List<String> list = new ArrayList<String>(2);
		if (desiredHandler != null) {
			list.add(desiredHandler);
		}
		if (defaultHandler != null) {
			list.add(defaultHandler);
		}

		// An empty list is sent as null rather than as a zero-length array.
		uiBusRequest.preferredHandlers = (list.size() == 0 ? null : list.toArray(new String[0]));

		uiBusRequest.extraParams = map;
		uiBusRequest.scenario = 3;
		UIBus.getDefault().execute(uiBusRequest);

	}

}
