/*
 * Builds the about screen: after the layout is set, the back button finishes the activity and the
 * version text is filled from the version name that PackageManager reports for this app's own
 * package.
 */
package com.nortavan.paifanandroid;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nortavan.paifanandroid.states.ApplicationStates;

/**
 * Shows the app's name and its version name.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.activity_about_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {AboutActivity.this.finish();}
        });
        try {
            // Flags 0 asks only for the basic package info, which is enough to read versionName.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.activity_about_version)).setText(getString(R.string.activity_about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the message goes to the app log and the version view keeps its
            // layout text.
            ApplicationStates.writeLog(e.getMessage());
        }
    }
}
