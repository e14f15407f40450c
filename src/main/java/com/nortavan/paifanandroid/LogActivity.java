/*
 * Shows the text that ApplicationStates.readLog returns, read once during onCreate. Lines written
 * while this screen is open appear only when it is opened again. The back button finishes the
 * activity.
 */
package com.nortavan.paifanandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nortavan.paifanandroid.states.ApplicationStates;

/**
 * Shows the in-memory log kept by ApplicationStates while logging is enabled.
 */
public class LogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        findViewById(R.id.activity_log_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {LogActivity.this.finish();}
        });
        ((TextView) findViewById(R.id.activity_log_content)).setText(ApplicationStates.readLog());
    }
}
