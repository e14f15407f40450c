/*
 * Declares an empty public class that has no fields or methods.
 */
package com.nortavan.paifanandroid.thirdparty;

public class WeiboInterface {
}
