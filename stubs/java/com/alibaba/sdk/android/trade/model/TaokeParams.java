// Stand-in for the Alibaba trade SDK's affiliate (taoke) parameters (outside SDK).
package com.alibaba.sdk.android.trade.model;

public class TaokeParams {
	public String pid;
	public String unionId;
	public String subPid;
}
