package com.lanreno.universal.template.views;

import static com.lanreno.universal.template.Sample.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanreno.universal.template.Sample;
import com.lanreno.universal.template.models.raw.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import device.Device;
import device.DeviceRunner;

@RunWith(DeviceRunner.class)
public class FooterBarTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void oneButtonIsExpandedAtATimeAndItsLinksOpen() throws Exception {
        Sample.start();

        String home = Device.screen();
        assertShows(home, "  (image 1)\n  (image 2)\n  Info\n");
        assertFalse(home.contains("About the conference"));
        String info = Sample.tap("Info");
        assertShows(info, "  Info\n  About the conference\n  sample.example\n");
        assertShows(Sample.tap("About the conference"), "-> Chooser \"Open URL Using:\": android.intent.action.VIEW https://sample.example/about");
        assertShows(Sample.tap("Info"), "-> Chooser \"Open URL Using:\": android.intent.action.VIEW https://sample.example/about");

        String latest = Sample.tap("image 2");
        assertShows(latest, "Latest from @sample\n  Alex Sample: The stage is ready.\n");
        assertFalse(latest.contains("About the conference"));
        assertShows(Sample.tap("Alex Sample: The stage is ready."), "https://twitter.com/sample/status/post-3");
    }

    @Test
    public void theFeedIsFetchedAtMostEveryTenMinutes() throws Exception {
        Sample.start();
        SharedPreferences feed = context.getSharedPreferences(context.getPackageName() + "-footer", 0);
        feed.edit().putString("-footer-1-text", "from before")
                .putLong("-footer-1-loaded", System.currentTimeMillis() / 1000 - 540).commit();

        Sample.restart();
        assertShows(Sample.tap("image 2"), "Latest from @sample\n  from before\n");

        feed.edit().putLong("-footer-1-loaded", System.currentTimeMillis() / 1000 - 660).commit();
        Sample.restart();
        assertShows(Sample.tap("image 2"), "Latest from @sample\n  Alex Sample: The stage is ready.\n");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anAnswerThatIsNoListKeepsTheTextFromBefore() throws Exception {
        Sample.start();
        // The feed's address answers with a JSON object, as an API does with an error.
        HttpURLConnection upload = (HttpURLConnection) new URL("https://s3.amazonaws.com/sample/status.json").openConnection();
        upload.setRequestMethod("PUT");
        upload.setRequestProperty("Content-Type", "application/json");
        upload.setDoOutput(true);
        upload.getOutputStream().write("{\"error\": \"Rate limit exceeded\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, upload.getResponseCode());
        App app = App.getOne(context);
        ((List<Map<String, Object>>) app.styles.get("Footer Bar").get("buttons")).get(1).put("api_url", "https://s3.amazonaws.com/sample/status.json");
        App.save(context);
        context.getSharedPreferences(context.getPackageName(), 0).edit()
                .putString("app.data.loaded", Long.toString(System.currentTimeMillis() / 1000)).commit();
        context.getSharedPreferences(context.getPackageName() + "-footer", 0).edit().putString("-footer-1-text", "from before")
                .putLong("-footer-1-loaded", System.currentTimeMillis() / 1000 - 660).commit();

        Sample.restart();

        assertShows(Sample.tap("image 2"), "Latest from @sample\n  from before\n");
    }
}
