/*
 * Downloads an APK from the URL in the start intent through the system DownloadManager, then
 * launches the package installer only if the downloaded archive has this app's package name and
 * signatures. onStartCommand reads the url and version extras, registers a completion receiver and
 * calls startDownload, which stores the enqueued id in downloadId. The receiver ignores completion
 * broadcasts for any other id, so only the latest enqueued download is acted on. The service stops
 * itself once that download succeeds or fails, and onDestroy unregisters the receiver.
 */
package com.nortavan.paifanandroid.services;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.nortavan.paifanandroid.states.ApplicationStates;

import java.io.File;
import java.util.Arrays;

public class DownloadService extends Service {

    /**
     * MIME type set both on the download request and on the install intent's data.
     */
    private static String FILE_TYPE = "application/vnd.android.package-archive";

    private String url;
    /**
     * Completion broadcasts are sent for every DownloadManager download, so the receiver compares
     * their id against this value.
     */
    private long downloadId;
    private String version;
    private BroadcastReceiver receiver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system can receive a null intent; without url and
        // version there is nothing to download, so it stops.
        if(intent==null){
            stopSelf();
            return START_NOT_STICKY;
        }
        url = intent.getStringExtra("url");
        version = intent.getStringExtra("version");
        System.out.println(url);
        // A second start replaces the receiver of the first, which is unregistered here.
        if(receiver!=null){
            unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("onReceive");
                // A broadcast without the extra yields 0, which only matches while downloadId
                // still holds its initial 0.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    if (downloadId == id) {
                        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(id);
                        Cursor c = manager.query(query);
                        // An empty cursor, for example when the download entry was removed, does
                        // nothing and leaves the service running.
                        if (c.moveToFirst()) {
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            switch (status) {
                                // Paused, pending and running states keep the service alive to
                                // wait for a later broadcast.
                                case DownloadManager.STATUS_PAUSED:
                                    break;
                                case DownloadManager.STATUS_PENDING:
                                    break;
                                case DownloadManager.STATUS_RUNNING:
                                    break;
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    String localFile = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                    // On a mismatch the file is left in Downloads, the mismatch is
                                    // logged and the service still stops.
                                    if (isSignedAsThisApp(localFile)) {
                                        Intent install = new Intent(Intent.ACTION_VIEW);
                                        // Starting an activity from a service context needs a new
                                        // task.
                                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        install.setDataAndType(Uri.fromFile(new File(localFile)), FILE_TYPE);
                                        startActivity(install);
                                    } else {
                                        ApplicationStates.writeLog("downloaded package does not match the installed application");
                                    }
                                    stopSelf();
                                    break;
                                case DownloadManager.STATUS_FAILED:
                                    stopSelf();
                                    break;
                            }
                        }
                        c.close();
                    }
                }
            }
        };
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        startDownload();
        // Asks the system to recreate the service if its process is killed; the recreated start
        // then takes the null-intent branch.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try{
            ApplicationStates.writeLog("stopping DownloadService...");
            if(receiver!=null){
                // Clearing the field keeps a later call from unregistering the same receiver
                // twice; any exception from unregistering is logged rather than thrown, so
                // super.onDestroy still runs.
                unregisterReceiver(receiver);
                receiver = null;
            }
        }catch (Exception ex){
            ApplicationStates.writeLog(ex.getMessage());
        }
        super.onDestroy();
    }

    private void startDownload() {
        DownloadManager downManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(FILE_TYPE);
        // Requires a non-null version extra, because getFileName calls replace on it.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getFileName());
        downloadId = downManager.enqueue(request);
    }

    private String getFileName(){
        // Dots become underscores, e.g. version "1.2.3" gives "nortavan_1_2_3.apk".
        return String.format("nortavan_%s.apk",version.replace(".","_"));
    }

    /**
     * Returns false for a null path, an archive that cannot be parsed, an archive with no
     * signatures, or when this package cannot be looked up. Otherwise both the package name and
     * the full signature arrays must match, compared element by element and in order.
     */
    private boolean isSignedAsThisApp(String path) {
        if (path == null) {
            return false;
        }
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0 || own.signatures == null) {
                return false;
            }
            return getPackageName().equals(archive.packageName) && Arrays.equals(archive.signatures, own.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
