/*
 * Subclasses call setUpForm with a layout and the ids of its text fields. A tap on R.id.submit
 * reads those fields in order and hands them to SendTask, which runs send off the main thread.
 * onPostExecute then either closes the screen or shows the server's message, falling back to the
 * standard error.
 */
package com.appyet.activity.forum;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.api.ForumClient;
import app.common.BackgroundTask;
import app.util.ErrorLog;
import com.appyet.context.ApplicationContext;
import com.smashoid.android.R;

/**
 * A form that makes one forum call with its fields' texts: when the server does it the screen
 * closes with result 1, when it refuses its message shows.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public int[] fieldIds;

    /**
     * Runs off the main thread with the texts of fieldIds, in their order.
     */
    public abstract ForumClient.ActionResult send(String[] values) throws Exception;

    public void setUpForm(int layoutId, int... fieldIds) {
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives module 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        this.fieldIds = fieldIds;
        setContentView(layoutId);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The texts are read at tap time, so each submit sends the fields' current
                // contents, and each tap starts a new task.
                String[] values = new String[ForumFormActivity.this.fieldIds.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = ((TextView) findViewById(ForumFormActivity.this.fieldIds[i])).getText().toString();
                }
                new SendTask().execute(values);
            }
        });
    }

    public class SendTask extends BackgroundTask<String, Void, ForumClient.ActionResult> {
        @Override
        public ForumClient.ActionResult doInBackground(String... values) {
            try {
                return send(values);
            } catch (Exception e) {
                ErrorLog.logException(e);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumClient.ActionResult result) {
            if (result != null && result.success) {
                // The caller sees result code 1 only when the server accepted the call.
                setResult(1);
                finish();
            } else {
                String message = result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message);
                Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
