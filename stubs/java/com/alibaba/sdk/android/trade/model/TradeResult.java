// Stand-in for the Alibaba trade SDK's trade result (outside SDK): the paid and failed order ids.
package com.alibaba.sdk.android.trade.model;

import java.util.List;

public class TradeResult {
	public List<Long> paySuccessOrders;
	public List<Long> payFailedOrders;
}
