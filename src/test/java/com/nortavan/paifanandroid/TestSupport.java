package com.nortavan.paifanandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.interfaces.EmptyResponse;
import com.nortavan.paifanandroid.interfaces.UserServiceInterface;
import com.nortavan.paifanandroid.states.ApplicationStates;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: waiting for the stub service's answers on the main looper, starting the
 * activity an activity asked for, and reading the stub service's state and SMS outbox.
 */
public final class TestSupport {

    /** Runs the main looper until the condition holds (network answers arrive on it), 15 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    /** Builds and shows the activity that the given activity started last, with that intent. */
    public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The stub service's state (users, likes, counts, trade records, feedback). */
    public static JSONObject serverState() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1/stub/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The message of the alert dialog showing last, or "". */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The stub service's record of the user with this id, or null. */
    public static JSONObject serverUser(int userId) throws Exception {
        org.json.JSONArray users = serverState().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getInt("userid") == userId) return users.getJSONObject(i);
        }
        return null;
    }

    /** The last code the stub SMS gateway "sent" to the phone. */
    public static String smsCode(String phone) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("target/sms-outbox.txt"), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            String[] parts = lines.get(i).split(" ");
            if (parts[0].equals(phone)) return parts[1];
        }
        return null;
    }

    /** Launches the app as a user does: SplashActivity, then MainActivity after the splash delay. */
    public static MainActivity launchMain() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return startNext(splash, MainActivity.class);
    }

    /** The item view at the adapter position, scrolled into view and laid out. */
    public static View itemView(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Signs in through the LoginActivity that the activity (or its fragment) started, and hands the result back. */
    public static void signIn(Activity from, String phone) throws Exception {
        LoginActivity login = startNext(from, LoginActivity.class);
        ((EditText) login.findViewById(R.id.activity_login_edit_phone)).setText(phone);
        View getCode = login.findViewById(R.id.activity_login_button_get_code);
        getCode.performClick();
        waitFor(() -> !getCode.isEnabled());
        ((EditText) login.findViewById(R.id.activity_login_edit_code)).setText(smsCode(phone));
        login.findViewById(R.id.activity_login_button_login).performClick();
        waitFor(login::isFinishing);
        shadowOf(from).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
    }

    /** Signs the phone's user in on the stub service (SMS code, login) and makes it the current user. */
    public static UserData signIn(String phone) throws Exception {
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        final UserData[] user = new UserData[1];
        final String[] error = new String[1];
        UserServiceInterface.sendVerificationCodeRequest(queue, null, phone, "login", new EmptyResponse() {
            @Override
            public void onSuccess() {
                error[0] = "";
            }

            @Override
            public void onError(String message) {
                error[0] = "code: " + message;
            }
        });
        waitFor(() -> error[0] != null);
        UserServiceInterface.sendLoginRequest(queue, null, phone, smsCode(phone), new UserServiceInterface.LoginResponse() {
            @Override
            public void onSuccess(UserData userData) {
                user[0] = userData;
            }

            @Override
            public void onError(String message) {
                error[0] = "login: " + message;
            }
        });
        waitFor(() -> user[0] != null || !error[0].isEmpty());
        if (user[0] == null) fail(error[0]);
        ApplicationStates.setCurrentUser(user[0]);
        return user[0];
    }
}
