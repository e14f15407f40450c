// Stand-in for the Weixin SDK's event handler (outside SDK): receives the responses handleIntent reads.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
	void onResp(BaseResp resp);
}
