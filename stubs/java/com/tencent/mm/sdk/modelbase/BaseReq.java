// Stand-in for the Weixin SDK's request base (outside SDK).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}
