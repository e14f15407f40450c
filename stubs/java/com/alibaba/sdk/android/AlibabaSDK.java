// Stand-in for the Alibaba trade SDK's entry point (outside SDK, not served by any registry).
// asyncInit reports success on the main thread; getService hands out the shop service
// (the project's own trade.e.b) and a trade service that answers unpaid.
package com.alibaba.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.trade.ShopService;
import com.alibaba.sdk.android.trade.TradeService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.page.ItemDetailPage;
import com.alibaba.sdk.android.ui.bus.UIBus;
import com.alibaba.sdk.android.ui.bus.UIBusRequest;
import com.alibaba.sdk.android.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class AlibabaSDK {

	private static volatile boolean initialized;

	public static void asyncInit(Context context, final InitResultCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				initialized = true;
				callback.onSuccess();
			}
		});
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static <T> T getService(Class<T> type) {
		if (type == ShopService.class) {
			return type.cast(com.alibaba.sdk.android.trade.e.b.a);
		}
		if (type == TradeService.class) {
			return type.cast(TRADE_SERVICE);
		}
		return null;
	}

	/** Opens an item through the UI bus, which answers unpaid. */
	private static final TradeService TRADE_SERVICE = new TradeService() {
		@Override
		public void show(final ItemDetailPage page, final TaokeParams taokeParams, final Activity activity,
				Map<String, String> trackParams, final TradeProcessCallback callback) {
			CommonUtils.startInitWaitTask(activity, callback, new Runnable() {
				@Override
				public void run() {
					Map<String, Object> extraParams = new HashMap<String, Object>();
					extraParams.put("trade_tradeProcessCallback", callback);
					extraParams.put("trade_page", page);
					extraParams.put("trade_taokeParam", taokeParams);
					UIBusRequest request = new UIBusRequest();
					request.activity = activity;
					request.url = "alisdkui://show";
					request.extraParams = extraParams;
					UIBus.getDefault().execute(request);
				}
			}, "api_show");
		}
	};
}
