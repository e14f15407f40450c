// Stand-in for the Weixin SDK's response base (outside SDK).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public String transaction;
}
