/*
 * Hosts the main screen: a bottom bar of buttons switches among three tab fragments, and one
 * Volley request queue serves the activity and any caller of getRequestQueue and getTag. On create
 * it fetches classify types into ApplicationStates and checks the server for a newer app version.
 * The update path runs from checkVersion's dialog through a wifi check to installFromUrl, which
 * checks write permission. If the permission is missing, the URL and version wait in the
 * activity's intent extras until onRequestPermissionsResult, and then
 * installUpdateFromUrlWithPermission starts DownloadService. Requests tagged QUEUE_TAG are
 * cancelled on stop, and the queue is stopped on destroy.
 */
package com.nortavan.paifanandroid;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nortavan.paifanandroid.entities.ClassifyType;
import com.nortavan.paifanandroid.entities.VersionData;
import com.nortavan.paifanandroid.interfaces.StateServiceInterface;
import com.nortavan.paifanandroid.services.DownloadService;
import com.nortavan.paifanandroid.states.ApplicationStates;
import com.nortavan.paifanandroid.tools.RefreshableCallback;
import com.nortavan.paifanandroid.tools.RequestQueueCallback;
import com.nortavan.paifanandroid.tools.TextImageButton;

import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements RequestQueueCallback, RefreshableCallback {

    /**
     * The body is empty, so calls through the callback interface change nothing on this screen.
     */
    @Override
    public void setBottomBarVisibility(int visibility) {
    }

    /**
     * Returns true only when an active network exists, is connected or connecting, and is of wifi
     * type. Any exception is logged and counts as not on wifi, so the update path then shows the
     * mobile-data prompt.
     */
    public boolean isWifiConnected() {
        try {
            ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
            return ((networkInfo != null) && (networkInfo.isConnectedOrConnecting()) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI));
        } catch (Exception e) {
            ApplicationStates.writeLog(e.getMessage());
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // The service stop is wrapped so that a failure here still lets the queue stop and
        // super.onDestroy run.
        try {
            stopService(new Intent(this, DownloadService.class));
        } catch (Exception e) {
            e.printStackTrace();
            ApplicationStates.writeLog(e.getMessage());
        }
        // Relies on onCreate having created the queue before the activity can be destroyed.
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Passed to requestPermissions in installFromUrl and matched in onRequestPermissionsResult, so
     * both places must use this same constant.
     */
    public final static int PERMISSION_SAVE_REQUEST_CODE = 1;
    /**
     * Called only once write permission is known to be granted. It passes the URL and version to
     * DownloadService as "url" and "version" extras.
     */
    private void installUpdateFromUrlWithPermission(String url, String version) {
        Intent downloadIntent = new Intent(this, DownloadService.class);
        downloadIntent.putExtra("url", url);
        downloadIntent.putExtra("version", version);
        downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("attempting to start downloadIntent");
        startService(downloadIntent);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_SAVE_REQUEST_CODE) {
            // An empty grantResults array, as when the request is interrupted, is treated the same
            // as a denial and shows the explanation dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (getIntent() != null) {
                    // Reads back the values that installFromUrl stored, because the permission
                    // callback carries only the request code. Removing them afterwards means each
                    // stored pair is used once.
                    String url = getIntent().getStringExtra("url");
                    String version = getIntent().getStringExtra("version");
                    getIntent().removeExtra("url");
                    getIntent().removeExtra("version");
                    installUpdateFromUrlWithPermission(url, version);
                }
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.no_permission_storage_update)
                        .setTitle(R.string.app_name)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    private void installFromUrl(String url, String version) {
        // If write permission is missing, the download is deferred: the URL and version are parked
        // on the activity's intent, and the flow resumes in onRequestPermissionsResult. If the
        // permission is already granted, the service starts straight away.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            getIntent().putExtra("url", url);
            getIntent().putExtra("version", version);
            // Once the user has refused before, the explanation dialog comes first and its OK
            // button asks again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                    .setMessage(R.string.no_permission_storage_update)
                    .setTitle(R.string.app_name)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSION_SAVE_REQUEST_CODE);
                        }
                    })
                    .show();
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_SAVE_REQUEST_CODE);
            }
        } else {
            installUpdateFromUrlWithPermission(url, version);
        }
    }

    /**
     * Name of the private preferences file that holds the "lastVersion" entry the user chose to
     * ignore.
     */
    private final static String PREF_MAIN = "ApplicationSharedPreference";
    private void checkVersion() {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREF_MAIN, Context.MODE_PRIVATE);
        // Defaults to 1 when nothing is stored. The stored value is either a skipped version id or
        // 0 after the box is unchecked, and 0 never suppresses the dialog.
        final int lastGotVersion = sharedPreferences.getInt("lastVersion", 1);
        StateServiceInterface.sendCheckVersionRequest(requestQueue, QUEUE_TAG,
                new StateServiceInterface.VersionResponse() {
            @Override
            public void onSuccess(final VersionData versionData) {
                try {
                    int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    View checkboxView = View.inflate(MainActivity.this, R.layout.alert_checkbox, null);
                    CheckBox checkbox = (CheckBox) checkboxView.findViewById(R.id.alert_checkbox);
                    checkbox.setText(R.string.update_ignore);
                    // Ticking the box stores this server version id so later checks skip it until
                    // a higher id appears. Unticking stores 0, which re-enables the prompt. The
                    // write happens at once, whichever button then closes the dialog.
                    checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            if (isChecked)
                                editor.putInt("lastVersion", versionData.getVersionId());
                            else
                                editor.putInt("lastVersion", 0);
                            editor.apply();
                        }
                    });
                    // Both tests must pass. For example, with installed versionCode 5 and server
                    // id 7, a stored lastVersion of 7 shows nothing, while 0 or 6 shows the
                    // dialog. A server id of 5 or lower never shows it.
                    if (version < versionData.getVersionId() && lastGotVersion < versionData.getVersionId()) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.app_name)
                                .setMessage(String.format(getString(R.string.update_content),
                                        versionData.getDescription(),
                                        versionData.getVersionName()))
                                .setPositiveButton(R.string.update_url, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // On wifi the download starts directly. Otherwise a second
                                        // dialog lets the user continue on the current connection
                                        // or cancel.
                                        if (isWifiConnected()) {
                                            installFromUrl(versionData.getDownloadUrl(), versionData.getVersionName());
                                        } else {
                                            new AlertDialog.Builder(MainActivity.this)
                                                    .setTitle(R.string.app_name)
                                                    .setMessage(R.string.no_wifi_prompt)
                                                    .setPositiveButton(R.string.continue_download, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            installFromUrl(versionData.getDownloadUrl(), versionData.getVersionName());
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.cancel, null)
                                                    .show();
                                        }
                                    }
                                })
                                .setView(checkboxView)
                                .setNegativeButton(R.string.update_cancel, null)
                                .show();
                    }
                } catch (PackageManager.NameNotFoundException ex) {
                    // getPackageInfo on the app's own package name failed, so no comparison is
                    // possible. The error is only logged and no dialog is shown.
                    ApplicationStates.writeLog("Check update: NameNotFoundException: ");
                    ApplicationStates.writeLog(ex.getMessage());
                }
            }

            // A failed version check is silent, and the user sees nothing.
            @Override
            public void onError() {

            }
        });
    }

    /**
     * The fetched types are stored in ApplicationStates first. The classify fragment is told only
     * if it exists and is visible; when it is shown later, openTab makes it reload from the stored
     * data.
     */
    private void refreshTypeData() {
        StateServiceInterface.sendFilterTypesRequest(requestQueue, QUEUE_TAG, new StateServiceInterface.FilterTypeResponse() {
            @Override
            public void onSuccess(List<ClassifyType> classifyTypes) {
                ApplicationStates.setClassifyTypes(classifyTypes);
                if (classifyFragment != null && classifyFragment.isVisible())
                    classifyFragment.loadClassifyTypes();
            }

            @Override
            public void onError(String error) {
                // A null or empty error string is ignored completely: nothing is shown and nothing
                // is logged.
                if (error != null && !error.isEmpty()) {
                    if (classifyFragment != null && classifyFragment.isVisible())
                        classifyFragment.onErrorLoadingClassifyTypes(error);
                    ApplicationStates.writeLog("** MainActivity.refreshTypeData: " + error);
                }
            }
        });
    }

    //<editor-fold desc="Queue和Fragment切换">
    private static final String QUEUE_TAG = "MainActivityQueue";
    /**
     * Created in onCreate and used by the whole activity. It is also handed out through
     * getRequestQueue.
     */
    RequestQueue requestQueue;

    private FragmentManager fragmentManager;

    /**
     * One entry per child of bottomLayout, in layout order, so an array index is also the tab
     * index used by openTab.
     */
    private TextImageButton[] bottomTabs;

    private FindFragment findFragment;
    private ClassifyFragment classifyFragment;
    private MineFragment mineFragment;


    @Override
    protected void onStop() {
        super.onStop();
        // Cancels every pending request tagged QUEUE_TAG when the activity leaves the screen, so
        // their callbacks do not run on a stopped activity.
        requestQueue.cancelAll(QUEUE_TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationStates.checkToReloadApplication(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before any content is set, which is why it comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        requestQueue = Volley.newRequestQueue(this);

        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        // Every child of bottomLayout is cast to TextImageButton, so a child of any other type
        // would throw here.
        bottomTabs = new TextImageButton[bottomLayout.getChildCount()];
        for (int i = 0; i < bottomTabs.length; i++)
            bottomTabs[i] = (TextImageButton) bottomLayout.getChildAt(i);

        // Both calls only queue asynchronous requests, so their responses arrive after this method
        // has finished. By then the first tab has already been opened.
        refreshTypeData();
        checkVersion();
        // Must be assigned before openTab, which begins a transaction on it.
        fragmentManager = getFragmentManager();
        openTab(0);
    }

    private void hideTabs(FragmentTransaction transaction) {
        if (findFragment != null)
            transaction.hide(findFragment);
        if (classifyFragment != null)
            transaction.hide(classifyFragment);
        if (mineFragment != null)
            transaction.hide(mineFragment);
    }

    @Override
    public void openTab(int tabIndex) {
        // Each switch hides every fragment created so far, then adds the chosen one on first use
        // or shows it again. Fragments are created lazily and kept afterwards, so each tab keeps
        // its state between switches.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideTabs(transaction);
        switch (tabIndex) {
            case 0:
                if (findFragment == null) {
                    findFragment = new FindFragment();
                    transaction.add(R.id.content, findFragment);
                } else {
                    transaction.show(findFragment);
                }
                break;
            case 1:
                if (classifyFragment == null) {
                    classifyFragment = new ClassifyFragment();
                    transaction.add(R.id.content, classifyFragment);
                } else {
                    transaction.show(classifyFragment);
                    // On a repeat visit the classify tab reloads its types, picking up data that
                    // refreshTypeData stored while the tab was hidden.
                    classifyFragment.loadClassifyTypes();
                }
                break;
            case 2:
                if (mineFragment == null) {
                    mineFragment = new MineFragment();
                    transaction.add(R.id.content, mineFragment);
                } else {
                    transaction.show(mineFragment);
                }
                break;
            default:
                break;
        }
        // All buttons are cleared before the chosen one is checked, so exactly one tab button
        // appears selected.
        for (TextImageButton bottomTab : bottomTabs)
            bottomTab.setChecked(false);
        bottomTabs[tabIndex].setChecked(true);

        transaction.commit();
    }

    public void bottomTabClicked(View v) {
        // Finds the clicked view's index by reference in bottomTabs. Views that are not in the
        // array, or are not TextImageButtons, are ignored.
        if (v instanceof TextImageButton) {
            TextImageButton b = (TextImageButton) v;
            for (int i = 0; i < bottomTabs.length; i++) {
                if (bottomTabs[i] == b) {
                    openTab(i);
                    return;
                }
            }
        }
    }

    /**
     * Null until the first back press. It holds the time of the press that showed the exit prompt.
     */
    private Date lastClickedBackButtonTime;

    @Override
    public void onBackPressed() {
        Date now = new Date();
        // For example, a press at 0 ms shows the toast. A second press at 1500 ms exits, but one
        // at 2500 ms shows the toast again and restarts the two-second window.
        if (lastClickedBackButtonTime == null ||
                (now.getTime() - lastClickedBackButtonTime.getTime()) >= 2000) {
            Toast.makeText(this, R.string.before_exit_prompt, Toast.LENGTH_SHORT).show();
            lastClickedBackButtonTime = now;
        } else {
            super.onBackPressed();
        }
    }
    //</editor-fold>

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the options menu is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    @Override
    public String getTag() {
        return QUEUE_TAG;
    }

    @Override
    public void refresh() {
        refreshTypeData();
    }
}
