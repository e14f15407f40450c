// Stand-in for the Alibaba trade SDK's config lookup (outside SDK): a value is read from the
// system property of the same name, else the default is returned.
package com.alibaba.sdk.android.trade.impl.e;

public class a {
	public static String getStringValue(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
