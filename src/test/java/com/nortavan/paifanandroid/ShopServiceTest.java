/*
 * Robolectric tests that launch the real SplashActivity, call the trade SDK's ShopService and
 * inspect the UIBusRequest the UI bus recorded last. launch resets the shop mode, the default ISV
 * code and callback, and the bus's lastRequest before each test, so a null lastRequest afterwards
 * means no request was sent. Each request is checked on three points: its URL, scenario and
 * callback; its context params, where the defaults, Taoke params and fixed trade keys are merged
 * with the caller's tracking map; and its ordered preferred-handler names. The shared callback
 * turns every SDK answer into a string in answers, so the order of answers can be asserted.
 */
package com.nortavan.paifanandroid;

import android.app.Activity;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.trade.ShopService;
import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.ui.bus.UIBus;
import com.alibaba.sdk.android.ui.bus.UIBusRequest;
import com.nortavan.paifanandroid.states.ApplicationStates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The shop service (com.alibaba.sdk.android.trade.e.b, c, d) builds and runs the UI-bus request. */
@RunWith(RobolectricTestRunner.class)
public class ShopServiceTest {
    /**
     * The handler that the launch's default view type, taobaoNative, yields; it ends most of the
     * expected handler arrays below.
     */
    private static final String NATIVE = "nativeTaobaoShopHandler";
    /**
     * Appended to by the callback in call order; a failure with code 1 and message "unpaid"
     * becomes "1 unpaid".
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * Identity matters: the tests use assertSame to find this exact object in the request's extra
     * params.
     */
    private final TradeProcessCallback callback = new TradeProcessCallback() {
        public void onPaySuccess(TradeResult tradeResult) { answers.add("paid"); }
        public void onFailure(int code, String message) { answers.add(code + " " + message); }
    };
    private Activity splash;
    private ShopService shop;

    /** The launch sets the trade configs and initialises the SDK. */
    @Before
    public void launch() {
        // Each of these is reset before the launch configures the SDK, so a test sees only what
        // the launch and the test itself set; clearing the loaded flag lets the assertion below
        // prove that this launch loaded the SDK.
        System.clearProperty("TRADE_SHOP_MODE");
        TradeConfigs.defaultISVCode = null;
        TradeConfigs.defaultTradeProcessCallback = null;
        ApplicationStates.setAliLoaded(false);
        // setup() takes the splash through create, start and resume, which is where the SDK gets
        // initialised.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(ApplicationStates.isAliLoaded());
        shop = AlibabaSDK.getService(ShopService.class);
        // Cleared after the launch, so a request seen later must come from the test's own call.
        UIBus.getDefault().lastRequest = null;
    }

    @Test
    public void showShopAfterLaunchRunsTheShopRequestWithCallerParamsDefaultsAndFixedKeys() {
        // trade_api and trade_openType are forged here to show that the fixed keys replace them
        // with "showShop" and the call's openType of 2, while the caller's pid survives.
        Map<String, String> track = map("pid", "mm_caller", "trade_api", "forged", "trade_openType", "9",
                "itemDetailViewType", "taobaoH5", "from", "t4");
        // Fills isv_code, which the tracking map lacks.
        TradeConfigs.defaultISVCode = "isv_default";
        shop.showShop(splash, callback, null, "seller-7", 2, track);
        UIBusRequest request = UIBus.getDefault().lastRequest;
        assertSame(splash, request.activity);
        assertEquals("alisdkui://showShop", request.url);
        // Scenario 3 is the value the shop request carries.
        assertEquals(3, request.scenario);
        assertSame(callback, request.extraParams.get("trade_tradeProcessCallback"));
        assertEquals(map("pid", "mm_caller", "isv_code", "isv_default", "from", "t4", "itemDetailViewType", "taobaoH5",
                "trade_api", "showShop", "trade_openId", "seller-7", "trade_openType", "2"),
                request.extraParams.get("ui_contextParams"));
        // The caller's view type first, then the launch's default (taobaoNative).
        assertArrayEquals(new String[] {"taobaoH5TaobaoShopHandler", NATIVE}, request.preferredHandlers);
        // The UI bus answers through the request's callback.
        assertEquals(Collections.singletonList("1 unpaid"), answers);

        // No callback: the default one. The launch's pid fills the gap; the caller's isv_code wins.
        answers.clear();
        TradeConfigs.defaultTradeProcessCallback = callback;
        // An openType of 0 is passed to show that it is stored as the string "0".
        shop.showShop(splash, null, null, "seller-8", 0, map("isv_code", "own"));
        request = UIBus.getDefault().lastRequest;
        assertSame(callback, request.extraParams.get("trade_tradeProcessCallback"));
        // The tracking map has no pid, so the launch's ALI_TAOKE_PID is used.
        assertEquals(map("isv_code", "own", "pid", ApplicationStates.ALI_TAOKE_PID, "trade_api", "showShop",
                "trade_openId", "seller-8", "trade_openType", "0"), request.extraParams.get("ui_contextParams"));
        assertEquals(Collections.singletonList("1 unpaid"), answers);
    }

    @Test
    public void showTaokeShopNeedsAPidAndLetsTheTaokeParamsWin() {
        // Without TaokeParams the call fails with code 14 and names both missing parts; no request
        // reaches the bus.
        shop.showTaokeShop(splash, callback, null, "seller-1", 1, null, null);
        TaokeParams empty = new TaokeParams();
        // An empty pid is rejected like a missing one, as the two identical answers below show.
        empty.pid = "";
        shop.showTaokeShop(splash, callback, null, "seller-1", 1, null, empty);
        assertEquals(Arrays.asList("14 taokeParams,taokeParams.pid", "14 taokeParams,taokeParams.pid"), answers);
        // Still null, so neither failing call built a request.
        assertNull(UIBus.getDefault().lastRequest);

        TaokeParams taoke = new TaokeParams();
        taoke.pid = "mm_1_2_3";
        taoke.unionId = "union-1";
        TradeConfigs.defaultISVCode = "isv_default";
        // pid and unionId come from the TaokeParams, subPid is replaced, and trade_openId is
        // replaced by the seller argument.
        shop.showTaokeShop(splash, callback, null, "seller-2", 1,
                map("pid", "mm_caller", "subPid", "sub_caller", "unionId", "u", "trade_openId", "forged"), taoke);
        UIBusRequest request = UIBus.getDefault().lastRequest;
        assertEquals("alisdkui://showTaokeShop", request.url);
        // The TaokeParams object itself goes into the extra params, next to the merged map.
        assertSame(taoke, request.extraParams.get("trade_taokeParam"));
        assertSame(callback, request.extraParams.get("trade_tradeProcessCallback"));
        // subPid is overwritten even though the TaokeParams' value is null.
        assertEquals(map("pid", "mm_1_2_3", "unionId", "union-1", "subPid", null, "isv_code", "isv_default",
                "trade_api", "showTaokeShop", "trade_openId", "seller-2", "trade_openType", "1"),
                request.extraParams.get("ui_contextParams"));
        // The tracking map has no itemDetailViewType, so only the configured default handler is
        // listed.
        assertArrayEquals(new String[] {NATIVE}, request.preferredHandlers);
    }

    @Test
    public void handlerOrderIsTheShopModeOrViewTypeThenTheConfiguredDefault() {
        // Both kinds of shop request run through the same checks, so the two calls share the
        // ordering rule.
        for (boolean taoke : new boolean[] {false, true}) {
            // A shop mode other than "auto" beats the caller's view type.
            System.setProperty("TRADE_SHOP_MODE", "baichuanH5");
            // The mode "baichuanH5" yields "baiChuanH5…" with a different capitalisation, so the
            // handler name is looked up rather than built from the mode string.
            assertArrayEquals(new String[] {"baiChuanH5TaobaoShopHandler", NATIVE}, handlers(taoke, "taobaoH5"));
            // An unknown mode gives no desired handler, whatever the caller asks.
            System.setProperty("TRADE_SHOP_MODE", "weird");
            assertArrayEquals(new String[] {NATIVE}, handlers(taoke, "taobaoH5"));
            System.setProperty("TRADE_SHOP_MODE", "auto");
            // In auto mode a view type equal to the default gives the native handler twice;
            // duplicates are kept.
            assertArrayEquals(new String[] {NATIVE, NATIVE}, handlers(taoke, "taobaoNative"));
            TradeConfigs.defaultItemDetailWebViewType = "taobaoH5";
            assertArrayEquals(new String[] {"taobaoH5TaobaoShopHandler"}, handlers(taoke, null));
            TradeConfigs.defaultItemDetailWebViewType = null;
            // With no default and an unknown view type, the handler list is null rather than
            // empty.
            assertNull(handlers(taoke, "other"));
            // Restores the launch's default so the next pass of the loop starts from the same
            // configuration.
            TradeConfigs.defaultItemDetailWebViewType = "taobaoNative";
        }
    }

    /**
     * Sends one shop request with a tracking map that holds only the view type (or no map at all
     * for null) and returns that request's handler order; the Taoke branch uses a non-empty pid so
     * the call gets past the pid check.
     */
    private String[] handlers(boolean taoke, String viewType) {
        Map<String, String> track = viewType == null ? null : map("itemDetailViewType", viewType);
        if (taoke) {
            TaokeParams params = new TaokeParams();
            params.pid = "mm_9";
            shop.showTaokeShop(splash, callback, null, "s", 1, track, params);
        } else {
            shop.showShop(splash, callback, null, "s", 1, track);
        }
        return UIBus.getDefault().lastRequest.preferredHandlers;
    }

    /**
     * Pairs consecutive arguments as key and value; a later duplicate key overwrites an earlier
     * one, and null values are kept, which the expected subPid entry relies on.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
