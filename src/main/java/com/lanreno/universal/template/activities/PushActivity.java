package com.lanreno.universal.template.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PushActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.handleIntent(getIntent()); // pass the intent to my method
    }

    @Override
    // runs when the activity is already created, and doesn't need to be created
    protected void onNewIntent(Intent intent) {
        Log.e("PushActivity", "Currently active?");

        // If this activity is already running and is launched again (e.g. from a push
        // notification in the notification center), the system calls onNewIntent()
        // and passes the Intent that's used to activate the activity
        // - get intent here too:
        this.handleIntent(intent);
    }

    private void handleIntent(Intent intent) { // we got a push notification; log its alert and extras
        Log.e(getClass().getName(), "got a push notification pressed in handleIntent! " + intent.getAction());
        String alert = intent.getStringExtra("alert");
        Log.e(getClass().getName(), "Got Push here! " + alert);

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Log.e(getClass().getName(), "have extra key: " + key);
            }
        }
        else
            Log.e(getClass().getName(), "no extras :/");
    }
}
