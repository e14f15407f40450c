/*
 * Covers MainActivity's bottom tabs and its two-press back exit. It also follows the update path
 * from the offered dialog through the Wi-Fi prompt and the storage permission to DownloadService
 * and the download-complete broadcast, together with each branch that stops before a download, and
 * it opens the about screen from settings. DownloadedFiles replaces Robolectric's download manager
 * shadow so DownloadService can read where a finished file went. Network work is settled by
 * counting what is left in MainActivity's Volley queue, and only then is the latest alert dialog
 * read. The static user, gender and log settings are reset before each test because they outlive
 * an activity.
 */
package com.nortavan.paifanandroid;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nortavan.paifanandroid.services.DownloadService;
import com.nortavan.paifanandroid.states.ApplicationStates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, the update check (MainActivity.checkVersion, DownloadService) and the about screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.DownloadedFiles.class)
public class MainScreenTest {
    /**
     * The package URL that the update check returns; the service intent and the download request
     * must both carry it, and the test reads the package bytes from it.
     */
    static final String APK = "http://service.example/download/update-2.0.0.apk";

    /** Robolectric's download manager has no local file name column: this one answers the request's destination. */
    @Implements(DownloadManager.class)
    public static class DownloadedFiles extends ShadowDownloadManager {
        /**
         * Id of the latest enqueued request, overwritten by each enqueue; it is static so the test
         * and last() can find the request the service made.
         */
        static long lastId;

        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // Delegating keeps Robolectric's bookkeeping, so getRequest and status changes still
            // work on the request.
            return lastId = super.enqueue(request);
        }

        static ShadowRequest last() {
            // Goes through the application's download service, the same instance DownloadService
            // enqueues into, and unwraps that request's shadow; this is only meaningful after an
            // enqueue.
            return Shadow.extract(((ShadowDownloadManager) Shadow.extract(RuntimeEnvironment.getApplication()
                    .getSystemService(Context.DOWNLOAD_SERVICE))).getRequest(lastId));
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Only the status and local file name columns exist, with one row per queried id, and
            // the file name is taken from the destination the request asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_FILENAME});
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                ShadowRequest request = Shadow.extract(getRequest(id));
                cursor.addRow(new Object[] {request.getStatus(), request.getDestination().getPath()});
            }
            return cursor;
        }
    }

    /** Waits until every request of the main screen (types, version, feed) has been answered. */
    static void waitForAnswers(MainActivity main) {
        // Counts the requests still queued without cancelling any: the filter adds one per request
        // and returns ++pending[0] < 0, which is false for every positive count, so nothing
        // matches. The one-element array lets the lambda change the count, and polling stops once
        // a pass counts zero.
        TestSupport.waitFor(() -> {
            int[] pending = {0};
            main.requestQueue.cancelAll(request -> ++pending[0] < 0);
            return pending[0] == 0;
        });
    }

    static AlertDialog updateDialog(MainActivity main) {
        waitForAnswers(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog still returns a dialog after it is dismissed, so only a showing one
        // counts as offered; null means there is none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post the next dialog or request, so the looper is drained before the
        // caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Whether a shown TextView under the view has this text. */
    static boolean shows(View view, String text) {
        // Searches depth-first; isShown also needs every ancestor to be visible, so text inside a
        // hidden branch does not match.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Before
    public void reset() {
        // These settings are static and persist across tests in the same run.
        ApplicationStates.setCurrentUser(null);
        ApplicationStates.setSelectedGender(null);
        ApplicationStates.setLogEnabled(false);
    }

    @Test
    public void bottomTabsSwitchFragmentsAndBackTwiceExits() throws Exception {
        MainActivity main = TestSupport.launchMain();
        ViewGroup tabs = main.findViewById(R.id.bottomLayout);
        // The tab order is find, classify, mine, as the clicks below check.
        assertEquals(3, tabs.getChildCount());
        assertTrue(shown(main) instanceof FindFragment);
        Fragment find = shown(main);
        tabs.getChildAt(2).performClick();
        assertTrue(shown(main) instanceof MineFragment);
        tabs.getChildAt(1).performClick();
        assertTrue(shown(main) instanceof ClassifyFragment);
        tabs.getChildAt(0).performClick();
        // Coming back to the first tab shows the very same instance, so switching tabs hides
        // fragments instead of recreating them.
        assertSame(find, shown(main));

        back(main);
        // The first press only warns with a toast.
        assertEquals(main.getString(R.string.before_exit_prompt), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Real time passes, so the second press falls outside the exit window and counts as a new
        // first press: a second toast and no finish.
        Thread.sleep(2000);
        back(main);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // The third press comes within the window of the second, so the activity finishes without
        // another toast.
        back(main);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(main.isFinishing());
    }

    private static void back(MainActivity main) {
        // Sends a full press, key down then key up.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The one fragment the user sees in the content area. */
    private static Fragment shown(MainActivity main) {
        // Applies pending fragment transactions first; assertNull fails if two fragments are
        // visible at once.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = null;
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertNull(shown);
                shown = f;
            }
        }
        return shown;
    }

    @Test
    public void updateOfferedIgnoredAndForeignPackageRefused() throws Exception {
        MainActivity main = TestSupport.launchMain();
        AlertDialog dialog = updateDialog(main);
        // The offer carries the release note and the new version number.
        assertTrue(message(dialog).contains("新增分类浏览") && message(dialog).contains("2.0.0"));
        CheckBox ignore = dialog.findViewById(R.id.alert_checkbox);
        assertEquals(main.getString(R.string.update_ignore), ignore.getText().toString());
        // Ticking ignore before accepting is what keeps the last step of this test from seeing the
        // offer again.
        ignore.performClick();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Robolectric's network is mobile: the Wi-Fi prompt comes first.
        AlertDialog noWifi = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_wifi_prompt), message(noWifi));
        click(noWifi, DialogInterface.BUTTON_POSITIVE);
        // The app asks for storage permission; Robolectric does not call back, so the grant and
        // the result are delivered by hand.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        assertEquals(APK, start.getStringExtra("url"));
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // The system download manager's part: fetch the stub's package to the requested file.
        ShadowDownloadManager.ShadowRequest shadowRequest = DownloadedFiles.last();
        assertEquals(APK, shadowRequest.getUri().toString());
        File apk = new File(shadowRequest.getDestination().getPath());
        // The file name is derived from the version, so "2.0.0" gives nortavan_2_0_0.apk.
        assertEquals("nortavan_2_0_0.apk", apk.getName());
        // The test writes the package to that file itself, doing the download manager's part.
        try (InputStream in = new URL(APK).openStream()) {
            Files.write(apk.toPath(), in.readAllBytes());
        }
        // The shadow query reports this status to the service.
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Context app = RuntimeEnvironment.getApplication();
        // A completion broadcast for another id, lastId + 7, must leave the service running.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, DownloadedFiles.lastId + 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // The matching id makes the service stop itself.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, DownloadedFiles.lastId));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Drains the started activities and checks that none is an ACTION_VIEW, so finishing this
        // download opened nothing.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
        }

        // The ignored version is not offered again.
        ShadowAlertDialog.reset();
        // The reset comes first so the earlier dialog is not taken for a new offer; a fresh
        // MainActivity runs the check again and must show nothing.
        assertNull(updateDialog(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void updateCheckBranches() throws Exception {
        MainActivity main = TestSupport.launchMain();
        // The first launch offers the update, and this dialog is kept for the ignore and
        // permission branches below.
        AlertDialog dialog = updateDialog(main);
        // Installed version already at the server's: nothing offered.
        PackageManager pm = main.getPackageManager();
        // An installed versionCode of 20 makes the next check offer nothing; it is then set back
        // to 1 so later launches are offered the update again.
        shadowOf(pm).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 20;
        ShadowAlertDialog.reset();
        assertNull(updateDialog(Robolectric.buildActivity(MainActivity.class).setup().get()));
        shadowOf(pm).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 1;

        // Ignore ticked then unticked: offered again. On Wi-Fi no prompt; a refused-before
        // permission explains first, then asks again.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network, even one still connecting, skips the no-Wi-Fi prompt, so the positive
        // button goes straight to the permission step.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        CheckBox ignore = dialog.findViewById(R.id.alert_checkbox);
        ignore.performClick();
        // Two clicks leave the box unticked, so the version is not ignored and the next launch
        // offers it again.
        ignore.performClick();
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_permission_storage_update), message(explanation));
        // With a rationale due, the explanation comes first, and nothing is requested until it is
        // accepted.
        assertNull(shadowOf(main).getLastRequestedPermission());
        click(explanation, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        ShadowAlertDialog.reset();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog = updateDialog(again);
        // Without a rationale the permission is requested directly; denying it shows the same
        // explanation and starts no service.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(again).getLastRequestedPermission();
        again.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.no_permission_storage_update), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(again).getNextStartedService());

        // The download service restarted with no intent stops; a failed download stops it too.
        ServiceController<DownloadService> restarted = Robolectric.buildService(DownloadService.class).create();
        // A restart with a null intent returns START_NOT_STICKY and stops at once.
        assertEquals(Service.START_NOT_STICKY, restarted.get().onStartCommand(null, 0, 1));
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
        DownloadService failing = Robolectric.buildService(DownloadService.class,
                new Intent().putExtra("url", APK).putExtra("version", "2.0.0")).create().startCommand(0, 1).get();
        // Marking the request failed and broadcasting its id must also stop the service.
        DownloadedFiles.last().setStatus(DownloadManager.STATUS_FAILED);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, DownloadedFiles.lastId));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(failing).isStoppedBySelf());
    }

    @Test
    public void aboutFromSettingsShowsNameAndVersion() {
        MainActivity main = TestSupport.launchMain();
        ((ViewGroup) main.findViewById(R.id.bottomLayout)).getChildAt(2).performClick();
        // Tab 2 is the mine page, whose settings entry opens SettingActivity.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.fragment_mine_settings).performClick();
        SettingActivity settings = TestSupport.startNext(main, SettingActivity.class);
        settings.findViewById(R.id.activity_setting_about).performClick();
        AboutActivity about = TestSupport.startNext(settings, AboutActivity.class);
        // The version label shows version name 1.0.
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.activity_about_version)).getText().toString());
        // The app name has no known id on this screen, so the whole window is searched for a shown
        // TextView with it.
        assertTrue(shows(about.getWindow().getDecorView(), about.getString(R.string.app_name)));
        about.findViewById(R.id.activity_about_button_back).performClick();
        // The back button finishes the about screen.
        assertTrue(about.isFinishing());
    }
}
