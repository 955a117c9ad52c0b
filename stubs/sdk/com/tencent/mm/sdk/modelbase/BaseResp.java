// Stand-in for the WeChat SDK's response base class.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
	}

	public int errCode;
	public String errStr;

	public abstract int getType();
}
