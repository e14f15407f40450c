/*
 * Lets a screen ask its host to refresh, open a tab or set bottom bar visibility.
 */
package com.nortavan.paifanandroid.tools;

public interface RefreshableCallback {
    void refresh();
    @Deprecated
    void setBottomBarVisibility(int visibility);
    void openTab(int tabId);
}
