/*
 * Drives LoginActivity under Robolectric through three paths: SMS-code login reached from the
 * signed-out mine page, the input checks that refuse before anything is sent, and the Weixin, QQ
 * and Weibo logins. Each successful login is checked in three places: the ApplicationStates
 * current user, the user record the service returns through TestSupport.serverUser, and the rows
 * that UserDataRepository and UserPlatformDataRepository cache in the local database. The current
 * user is static state shared by all tests, so each test clears it first. Clicks go through a
 * helper that drains the main looper, and answers from the service are awaited by polling with
 * TestSupport.waitFor.
 */
package com.nortavan.paifanandroid;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nortavan.paifanandroid.data.repositories.UserDataRepository;
import com.nortavan.paifanandroid.data.repositories.UserPlatformDataRepository;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.entities.UserPlatformData;
import com.nortavan.paifanandroid.states.ApplicationStates;
import com.nortavan.paifanandroid.tools.RoundedImageButton;
import com.nortavan.paifanandroid.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * performClick runs the listener at once, but anything it posts to the paused main looper,
     * such as a dialog or the first countdown tick, runs only on idle; without the idle the next
     * assertion would still see the old screen.
     */
    private static void click(LoginActivity login, int id) {
        login.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void phoneLoginFromTheSignedOutMinePage() throws Exception {
        // Signed out, the mine page shows the anonymous name, and its empty-grid button leads to
        // login.
        ApplicationStates.setCurrentUser(null);
        MainActivity main = TestSupport.launchMain();
        MineFragmentTest.openMine(main);
        EditText name = main.findViewById(R.id.fragment_mine_name);
        assertEquals("匿名用户", name.getText().toString());
        main.findViewById(R.id.view_fragment_mine_liked_empty_button).performClick();
        // The intent is peeked, not taken, so startNext can still launch it; the same intent is
        // needed later to hand the result back to the main activity.
        Intent loginIntent = shadowOf(main).peekNextStartedActivity();
        LoginActivity login = TestSupport.startNext(main, LoginActivity.class);

        String phone = "13900000031";
        ((EditText) login.findViewById(R.id.activity_login_edit_phone)).setText(phone);
        Button getCode = login.findViewById(R.id.activity_login_button_get_code);
        click(login, R.id.activity_login_button_get_code);
        TestSupport.waitFor(() -> TestSupport.dialogMessage().equals("验证码已发送，请查收短信。"));
        assertFalse(getCode.isEnabled());
        String countdown = getCode.getText().toString();
        // The first tick may already have run by the time the dialog is seen, so either 60 or 59
        // is accepted.
        assertTrue(countdown, countdown.matches("(60|59)秒后重试"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time must take exactly two off the shown number, so a count of 59
        // must read 57; substring(0, 2) works because the regex above allows only two-digit
        // starts.
        assertEquals((Integer.parseInt(countdown.substring(0, 2)) - 2) + "秒后重试", getCode.getText().toString());

        // a wrong code is refused with the service's message
        String code = TestSupport.smsCode(phone);
        EditText codeEdit = login.findViewById(R.id.activity_login_edit_code);
        // Adds one to the first digit modulo 10 and keeps the rest, so the code keeps its length
        // but must differ: "482913" is sent as "582913", and a leading 9 wraps to 0.
        codeEdit.setText((char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
        click(login, R.id.activity_login_button_login);
        TestSupport.waitFor(() -> TestSupport.dialogMessage().equals("登录失败：验证码不正确"));
        // A refused code leaves the activity open, so the same screen retries below with the right
        // code.
        assertFalse(login.isFinishing());

        codeEdit.setText(code);
        click(login, R.id.activity_login_button_login);
        TestSupport.waitFor(login::isFinishing);
        assertEquals(LoginActivity.RESULT_CODE_OK, shadowOf(login).getResultCode());
        // Looks the new user up on the service by the id the login made current.
        JSONObject server = TestSupport.serverUser(ApplicationStates.getCurrentUser().getUserId());
        assertEquals(phone, server.getString("phone"));
        UserData cached = UserDataRepository.getLoginUser(ApplicationStates.getReadableDatabase());
        assertEquals(server.getInt("userid"), cached.getUserId());
        // The default nickname ends with the phone's last four digits, here 0031, and the cached
        // token holds the phone number itself.
        assertEquals("用户0031", cached.getNickName());
        assertEquals(phone, cached.getToken());

        // back on the mine page, which now shows the user
        shadowOf(main).receiveResult(loginIntent, LoginActivity.RESULT_CODE_OK, null);
        // The name field is refilled asynchronously after the result arrives, so it is polled
        // rather than asserted.
        TestSupport.waitFor(() -> name.getText().toString().equals("用户0031"));

        // the countdown ends by offering the code again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Sixty more seconds take the countdown, which began at 60 or less, to its end even though
        // the activity has finished, and the button gets its first label back.
        assertTrue(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());
    }

    /**
     * Each check must answer with a dialog and change nothing: no countdown, no finish and no
     * current user.
     */
    @Test
    public void phoneAndCodeChecksRefuseBeforeAnyRequest() {
        ApplicationStates.setCurrentUser(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.activity_login_edit_phone);
        phone.setText("13900000039");
        // Logging in with a phone but no code asks for the SMS code first.
        click(login, R.id.activity_login_button_login);
        assertTrue(TestSupport.dialogMessage().startsWith("请先请求短信验证码"));

        ((EditText) login.findViewById(R.id.activity_login_edit_code)).setText("123456");
        // Ten digits fail the length check even with a code filled in.
        phone.setText("1390000003");
        click(login, R.id.activity_login_button_login);
        assertEquals("您输入的手机号长度不正确，请检查后重新输入。", TestSupport.dialogMessage());
        // Eleven digits starting with 12 fail the number check, this time on the get-code button.
        phone.setText("12900000039");
        click(login, R.id.activity_login_button_get_code);
        assertEquals("您输入的手机号码不正确，请检查后重新输入。", TestSupport.dialogMessage());
        TextView getCode = login.findViewById(R.id.activity_login_button_get_code);
        assertTrue(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());
        assertFalse(login.isFinishing());
        assertNull(ApplicationStates.getCurrentUser());
    }

    @Test
    public void weixinQqAndWeiboLoginsCreateTheUserOnTheServiceAndCacheIt() throws Exception {
        ApplicationStates.setCurrentUser(null);
        Robolectric.buildActivity(SplashActivity.class).setup();

        // Weixin answers through WXEntryActivity; LoginActivity picks the code up on resume
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        click(login, R.id.activity_login_weixin);
        // getNextStartedActivity takes the intent off the queue; running WXEntryActivity with that
        // intent plays the Weixin answer, and that activity finishes at once.
        Intent answer = shadowOf(login).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
        controller.pause().resume();
        TestSupport.waitFor(login::isFinishing);
        // Platform 1 is where the Weixin login is stored; QQ and Weibo use 3 and 2 below, and only
        // Weixin's platform row is checked for a refresh token.
        JSONObject server = assertThirdPartyUser(1, "微信用户");
        assertTrue(server.getString("avatar").contains("/images/weixin/"));
        assertNotNull(UserPlatformDataRepository.getByUserIdAndPlatformId(ApplicationStates.getReadableDatabase(),
                server.getInt("userid"), 1).getRefreshToken());

        // Each row pairs a button with the platform id its login is stored under; nickNames uses
        // the same index, and "QQ " keeps its trailing space as part of the prefix.
        int[][] buttons = {{R.id.activity_login_qq, 3}, {R.id.activity_login_weibo, 2}};
        String[] nickNames = {"QQ ", "微博用户"};
        for (int i = 0; i < buttons.length; i++) {
            // signed out again, as after a logout
            ApplicationStates.setCurrentUser(null);
            // Removing the cached login user as well means the cache check afterwards can pass
            // only with the row this login writes.
            UserDataRepository.deleteLoginUser(ApplicationStates.getWritableDatabase());
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            click(login, buttons[i][0]);
            TestSupport.waitFor(login::isFinishing);
            assertThirdPartyUser(buttons[i][1], nickNames[i]);
        }
    }

    @Test
    public void qqLoginCutOffByLeavingCompletesOnTheNextTap() throws Exception {
        ApplicationStates.setCurrentUser(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        // The first tap is not followed by idle, and the activity then goes through pause, stop,
        // restart and resume, as when the user leaves during the QQ step; the second tap, with
        // idle, must still end in a finished login under platform 3.
        login.findViewById(R.id.activity_login_qq).performClick();
        controller.pause().stop().restart().resume();
        click(login, R.id.activity_login_qq);
        TestSupport.waitFor(login::isFinishing);
        assertThirdPartyUser(3, "QQ ");
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void roundedButtonLabelSizeIsNotScaledTwice() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RoundedImageButton button = new RoundedImageButton(login, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.label, "QQ").addAttribute(R.attr.labelSize, "20dp").build());
        assertEquals(40f, ((TextView) button.findViewById(R.id.rounded_text)).getTextSize(), 0f);
    }

    /** The current user as the service made it for that platform, cached in the DB with its platform data. */
    private static JSONObject assertThirdPartyUser(int platform, String nickNamePrefix) throws Exception {
        // The current user is the one the login just set.
        UserData user = ApplicationStates.getCurrentUser();
        assertTrue(user.getNickName(), user.getNickName().startsWith(nickNamePrefix));
        JSONObject server = TestSupport.serverUser(user.getUserId());
        assertEquals(user.getNickName(), server.getString("nickName"));
        SQLiteDatabase db = ApplicationStates.getReadableDatabase();
        UserData cached = UserDataRepository.getLoginUser(db);
        assertEquals(user.getUserId(), cached.getUserId());
        UserPlatformData platformData = UserPlatformDataRepository.getByUserIdAndPlatformId(db, user.getUserId(), platform);
        // The service stores the union id with the platform id and a colon in front, so platform 3
        // with a cached union id u must read "3:u".
        assertEquals(server.getString("unionId"), platform + ":" + platformData.getUnionId());
        // The platform row carries the same token as the cached login user.
        assertEquals(cached.getToken(), platformData.getToken());
        // The record is returned so callers can check more fields, such as the Weixin avatar path.
        return server;
    }
}
