/*
 * Collects a feedback text and an optional contact string and sends them through the state service
 * on a Volley queue owned by this screen. The submit button runs onSubmitFeedback, which refuses
 * blank content, shows a progress dialog and then waits for one of the two callbacks. Success
 * shows a dialog that closes the screen, and failure shows the error and leaves the screen open
 * for another try. The queue is created in onCreate and cancelled by tag and stopped in onDestroy.
 */
package com.nortavan.paifanandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nortavan.paifanandroid.interfaces.EmptyResponse;
import com.nortavan.paifanandroid.interfaces.StateServiceInterface;

public class FeedbackActivity extends Activity {
    /**
     * Passed with each feedback request and used in onDestroy to cancel this screen's requests as
     * a group.
     */
    private final static String QUEUE_TAG = "FeedbackActivityQueue";
    private EditText contentEdit;
    private EditText contactEdit;
    private RequestQueue requestQueue;
    /**
     * Created anew for each submission and dismissed by whichever callback answers.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        contentEdit = (EditText) findViewById(R.id.activity_feedback_content);
        contactEdit = (EditText) findViewById(R.id.activity_feedback_contact);
        findViewById(R.id.activity_feedback_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {FeedbackActivity.this.finish();}
        });
        findViewById(R.id.activity_feedback_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitFeedback();
            }
        });
        // One queue per screen; it lives until onDestroy stops it.
        requestQueue = Volley.newRequestQueue(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending request is dropped with the screen, so no answer reaches a closed screen.
        requestQueue.cancelAll(QUEUE_TAG);
        // Stops the queue after its pending requests have been cancelled.
        requestQueue.stop();
    }

    private void onSubmitFeedback() {
        // Both fields are trimmed, so input made only of spaces counts as empty.
        String content = contentEdit.getText().toString().trim();
        String contact = contactEdit.getText().toString().trim();
        // Only the content is required; an empty contact is sent as an empty string.
        if (content.length() < 1) {
            new android.app.AlertDialog.Builder(FeedbackActivity.this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.feedback_too_short))
                    .setPositiveButton(getString(R.string.ok), null).show();
        } else {
            progressDialog = new ProgressDialog(FeedbackActivity.this);
            progressDialog.setMessage(getString(R.string.request_wait_message));
            progressDialog.show();
            StateServiceInterface.sendFeedbackRequest(requestQueue, QUEUE_TAG, content, contact, new EmptyResponse() {
                @Override
                public void onSuccess() {
                    progressDialog.dismiss();
                    // The success dialog ends the screen whether it is closed with OK or cancelled
                    // with back.
                    new android.app.AlertDialog.Builder(FeedbackActivity.this)
                            .setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.feedback_success))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FeedbackActivity.this.finish();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    FeedbackActivity.this.finish();
                                }
                            })
                            .show();
                }

                @Override
                public void onError(String message) {
                    progressDialog.dismiss();
                    // Any message is appended right after the fixed failure text; a null message
                    // appends nothing.
                    new android.app.AlertDialog.Builder(FeedbackActivity.this)
                            .setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.feedback_fail) + (message == null? "" : message))
                            .setPositiveButton(getString(R.string.ok), null).show();
                }
            });
        }
    }
}
