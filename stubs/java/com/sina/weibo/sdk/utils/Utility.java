// Stand-in for the Sina Weibo SDK's helpers (outside SDK): a new unique id for a message part.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {
	public static String generateGUID() {
		return UUID.randomUUID().toString();
	}
}
