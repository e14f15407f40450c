// Stand-in for the Tencent QQ SDK's error report (outside SDK).
package com.tencent.tauth;

public class UiError {
	public final String errorMessage;

	public UiError(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
