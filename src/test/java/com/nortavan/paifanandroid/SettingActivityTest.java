/*
 * Robolectric UI tests for the settings and feedback screens. The first test signs in, launches
 * MainActivity, opens the mine page and follows its settings button into SettingActivity. It then
 * clicks each row, checking the popup or started intent, and finishes with logout and the mine
 * page's signed-out state. The second checks the logout row's visibility and a logout the service
 * refuses. The third submits feedback and checks the dialogs, the entry stored on the service, and
 * that a destroyed screen shows no later dialog.
 */
package com.nortavan.paifanandroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.nortavan.paifanandroid.data.repositories.UserDataRepository;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.states.ApplicationStates;
import com.nortavan.paifanandroid.wxapi.WXEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Idling the main looper runs anything the click posted before the next started intent is
     * taken off the queue; the result is null if nothing was started.
     */
    private static Intent clickAndGetIntent(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsFromTheMinePageShareRateFeedbackAboutAndLogout() throws Exception {
        UserData user = TestSupport.signIn("13900000033");
        MainActivity main = TestSupport.launchMain();
        // Storing the signed-in user as the login user gives the later logout a local row whose
        // removal can be checked.
        UserDataRepository.updateLoginUser(ApplicationStates.getWritableDatabase(), ApplicationStates.getReadableDatabase(),
                user, "13900000033");
        MineFragmentTest.openMine(main);
        main.findViewById(R.id.fragment_mine_settings).performClick();
        // Peeking leaves the intent in place for startNext and keeps it so the settings result can
        // be delivered back later.
        Intent settingsIntent = shadowOf(main).peekNextStartedActivity();
        SettingActivity settings = TestSupport.startNext(main, SettingActivity.class);

        // recommend: the share popup dims the screen; Weixin answers through WXEntryActivity
        settings.findViewById(R.id.activity_setting_recommend).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // While the share popup is showing, the window is dimmed to half alpha.
        assertEquals(0.5f, settings.getWindow().getAttributes().alpha, 0.01f);
        popup.getContentView().findViewById(R.id.popup_share_weixin).performClick();
        assertFalse(popup.isShowing());
        // Dismissing the popup restores full alpha.
        assertEquals(1f, settings.getWindow().getAttributes().alpha, 0.01f);
        assertEquals(WXEntryActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        Intent rate = clickAndGetIntent(settings, R.id.activity_setting_rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate opens the market details page for the app's own package id.
        assertEquals("market://details?id=com.nortavan.paifanandroid", rate.getDataString());
        assertEquals(FeedbackActivity.class.getName(), clickAndGetIntent(settings, R.id.activity_setting_feedback).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), clickAndGetIntent(settings, R.id.activity_setting_about).getComponent().getClassName());

        settings.findViewById(R.id.activity_setting_logout).performClick();
        // Logout goes through the service, so the test waits until the screen finishes.
        TestSupport.waitFor(settings::isFinishing);
        assertNull(ApplicationStates.getCurrentUser());
        assertNull(UserDataRepository.getLoginUser(ApplicationStates.getReadableDatabase()));
        // back on the mine page, signed out
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        assertEquals("登录后查看你喜欢和发布的文章", MineFragmentTest.shownEmptyText(main));
        assertEquals("匿名用户", ((EditText) main.findViewById(R.id.fragment_mine_name)).getText().toString());
    }

    @Test
    public void logoutIsHiddenWhenSignedOutAndARefusedLogoutKeepsTheUser() {
        // The user is cleared before the splash runs, so settings is built with no one signed in.
        ApplicationStates.setCurrentUser(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With no user, the logout row is GONE.
        assertEquals(View.GONE, settings.findViewById(R.id.activity_setting_logout).getVisibility());

        UserData stranger = new UserData();
        // An id the service does not know, so the logout is refused.
        stranger.setUserId(99998);
        ApplicationStates.setCurrentUser(stranger);
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.activity_setting_logout).performClick();
        // The refusal shows the service's message, and the current user object stays the same
        // instance.
        TestSupport.waitFor(() -> TestSupport.dialogMessage().equals("用户不存在"));
        assertSame(stranger, ApplicationStates.getCurrentUser());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void feedbackRefusesEmptyContentAndSendsTheRest() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText content = feedback.findViewById(R.id.activity_feedback_content);
        content.setText("   ");
        feedback.findViewById(R.id.activity_feedback_submit).performClick();
        // Whitespace-only content is rejected at once, without waiting for any request.
        assertEquals("请填写反馈内容。", TestSupport.dialogMessage());

        // The surrounding spaces are trimmed before sending, as the stored content shows.
        content.setText(" 希望增加深色模式 ");
        feedback.findViewById(R.id.activity_feedback_submit).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        // A progress dialog shows while the request is in flight and is dismissed when the answer
        // arrives.
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        TestSupport.waitFor(() -> TestSupport.dialogMessage().equals("提交成功，感谢您的反馈！"));
        assertFalse(wait.isShowing());
        // Pressing OK on the success dialog finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback.isFinishing());
        JSONArray feedbacks = TestSupport.serverState().getJSONArray("feedbacks");
        JSONObject sent = feedbacks.getJSONObject(feedbacks.length() - 1);
        assertEquals("希望增加深色模式", sent.getString("content"));
        // No contact was entered, and the stored contact is "0".
        assertEquals("0", sent.getString("contact"));

        // A screen closed while sending gets no answer.
        ActivityController<FeedbackActivity> closed = Robolectric.buildActivity(FeedbackActivity.class).setup();
        ((EditText) closed.get().findViewById(R.id.activity_feedback_content)).setText("再来一条");
        closed.get().findViewById(R.id.activity_feedback_submit).performClick();
        Dialog sending = ShadowDialog.getLatestDialog();
        // The screen is destroyed while its request is still pending.
        closed.pause().stop().destroy();
        // Ten rounds of a 50 ms sleep followed by a looper idle give the answer time to arrive and
        // be delivered.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No new dialog appeared: the latest is still the one shown while sending.
        assertSame(sending, ShadowDialog.getLatestDialog());
    }
}
