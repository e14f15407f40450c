// Stand-in for the Alibaba trade SDK's global trade settings (outside SDK).
package com.alibaba.sdk.android.trade;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;

public class TradeConfigs {
	public static String defaultItemDetailWebViewType;
	public static String defaultTaokePid;
	public static String defaultISVCode;
	public static TradeProcessCallback defaultTradeProcessCallback;
}
