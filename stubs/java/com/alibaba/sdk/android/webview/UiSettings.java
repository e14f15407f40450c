// Stand-in for the Alibaba trade SDK's web view settings (outside SDK); the project passes it through only.
package com.alibaba.sdk.android.webview;

public class UiSettings {
}
