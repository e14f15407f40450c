// Stand-in for the Sina Weibo SDK's error (outside SDK).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
