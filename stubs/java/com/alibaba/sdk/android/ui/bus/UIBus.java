// Stand-in for the Alibaba trade SDK's UI bus (outside SDK). No shop or item page is shown:
// execute keeps the request (lastRequest) and answers its trade callback unpaid.
package com.alibaba.sdk.android.ui.bus;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;

public class UIBus {
	private static final int UNPAID_CODE = 1;

	private static final UIBus DEFAULT = new UIBus();

	public UIBusRequest lastRequest;

	public static UIBus getDefault() {
		return DEFAULT;
	}

	public void execute(UIBusRequest request) {
		lastRequest = request;
		Object callback = request.extraParams == null ? null : request.extraParams.get("trade_tradeProcessCallback");
		if (callback instanceof TradeProcessCallback) {
			((TradeProcessCallback) callback).onFailure(UNPAID_CODE, "unpaid");
		}
	}
}
