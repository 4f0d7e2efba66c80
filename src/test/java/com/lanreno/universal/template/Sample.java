package com.lanreno.universal.template;

import android.content.Context;

import com.lanreno.universal.template.activities.ParentActivity;

import org.robolectric.RuntimeEnvironment;

import device.Device;

/** The sample app of the stub server, started on the device by a user who logged in before. */
public class Sample {

    public static ParentActivity start() throws Exception {
        Device.resetServer();
        return restart();
    }

    /** Starts the app again, as a new process, keeping what it stored. */
    public static ParentActivity restart() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("user", 0).edit()
                .putString("user_logged_name", "alex").putString("user_logged_pwd", "secret1").commit();
        return Device.start(ParentActivity.class, null);
    }

    /** Fails, naming what the screen shows, unless it shows the part. */
    public static void assertShows(String screen, String part) {
        if (!screen.contains(part)) {
            throw new AssertionError("no \"" + part + "\" in\n" + screen);
        }
    }

    /** Taps and lets the app settle; what the screen then shows. */
    public static String tap(String text) {
        Device.tap(text);
        Device.settle();
        return Device.screen();
    }
}
