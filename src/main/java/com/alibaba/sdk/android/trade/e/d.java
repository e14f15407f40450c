package com.alibaba.sdk.android.trade.e;

import android.app.Activity;

import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.ui.bus.UIBus;
import com.alibaba.sdk.android.ui.bus.UIBusRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class d implements Runnable {
	final b owner;
	final TradeProcessCallback callback;
	final TaokeParams taokeParams;
	final String openId;
	final int openType;
	final Map params;
	final Activity activity;

	d(final b owner, final TradeProcessCallback callback, final TaokeParams taokeParams, final String openId, final int openType, final Map params, final Activity activity) {
		this.owner = owner;
		this.callback = callback;
		this.taokeParams = taokeParams;
		this.openId = openId;
		this.openType = openType;
		this.params = params;
		this.activity = activity;
	}

	public final void run() {

		Map map = new HashMap();

		map.put("trade_tradeProcessCallback", callback);
		// The extras receive the whole TaokeParams object, while its separate fields go into the
		// context map below.
		map.put("trade_taokeParam", taokeParams);
		Map contextParams = new HashMap();

		// 追加默认参数
		// Caller entries go in first, so the isv_code default below only fills a gap.
		if (params != null) {
			contextParams.putAll(params);
		}

		// 设置isv_code
		if (!contextParams.containsKey("isv_code") && TradeConfigs.defaultISVCode != null) {
			contextParams.put("isv_code", TradeConfigs.defaultISVCode);
		}

		// These fields are written after the caller's entries, so they replace caller values, null
		// values included.
		if (taokeParams != null) {
			contextParams.put("unionId", taokeParams.unionId);
			contextParams.put("pid", taokeParams.pid);
			contextParams.put("subPid", taokeParams.subPid);
		}

		// 设置pid
		if (!contextParams.containsKey("pid") && TradeConfigs.defaultTaokePid != null) {
			contextParams.put("pid", TradeConfigs.defaultTaokePid);
		}

		contextParams.put("trade_api", "showTaokeShop");
		contextParams.put("trade_openId", openId);
		// The open type goes in as text, so 0 becomes "0".
		contextParams.put("trade_openType", String.valueOf(openType));

		map.put("ui_contextParams", contextParams);
		// UI总线

		final UIBusRequest uiBusRequest = new UIBusRequest();
		uiBusRequest.activity = activity;
		// 构造url
		uiBusRequest.url = "alisdkui://showTaokeShop";

		// 处理prefferedHandler
		String itemDetailViewType = params == null ? null : (String) params.get("itemDetailViewType");
		// 根据TRADE_SHOP_MODE的开关来确定顺序
		String shopMode = com.alibaba.sdk.android.trade.impl.e.a.getStringValue("TRADE_SHOP_MODE", "auto");

		// The same rule as in c: a non-auto TRADE_SHOP_MODE wins over the caller's
		// itemDetailViewType.
		String desiredHandler = b.shopHandlerName(!"auto".equals(shopMode) ? shopMode : itemDetailViewType);
		String defaultHandler = b.shopHandlerName(TradeConfigs.defaultItemDetailWebViewType);

		List<String> list = new ArrayList<String>(2);
		if (desiredHandler != null) {
			list.add(desiredHandler);
		}
		if (defaultHandler != null) {
			list.add(defaultHandler);
		}

		// An empty handler list becomes null rather than an empty array.
		uiBusRequest.preferredHandlers = (list.size() == 0 ? null : list.toArray(new String[0]));

		uiBusRequest.extraParams = map;
		uiBusRequest.scenario = 3;
		UIBus.getDefault().execute(uiBusRequest);

	}

}
