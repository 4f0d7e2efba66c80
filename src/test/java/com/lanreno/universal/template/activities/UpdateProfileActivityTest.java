/*
 * Opens UpdateProfileActivity for one sample user over the running sample app. It checks the
 * prefilled form, the password length rule, the scaled photo upload and a failed upload. Results
 * are checked both in the local Profile store and in the profile list held by StubApi. openProfile
 * runs first in each test, and serverProfile then reads that user's record from the stub.
 */
package com.lanreno.universal.template.activities;

import static com.lanreno.universal.template.Sample.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lanreno.universal.template.Sample;
import com.lanreno.universal.template.StubApi;
import com.lanreno.universal.template.models.raw.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import device.Device;
import device.DeviceRunner;

@RunWith(DeviceRunner.class)
public class UpdateProfileActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The four extras name the user, the app slug, the profile's item and the profile record, and
     * the returned dump is the form after it settles.
     */
    private static String openProfile() throws Exception {
        Sample.start();
        Device.top().startActivity(new Intent(Device.top(), UpdateProfileActivity.class)
                .putExtra("USER_NAME", "alex").putExtra("APP_SLUG", "sample")
                .putExtra("ITEM_ID", "it-alex").putExtra("PROFILE_ID", "p-alex"));
        Device.settle();
        return Device.screen();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverProfile() throws Exception {
        // Returns the first record whose _id equals "p-alex". The test fails with an
        // AssertionError when no record has that id.
        for (Object profile : (List<Object>) (Object) StubApi.list("http://sample.content.example/profiles/get/0")) {
            if ("p-alex".equals(((Map<String, Object>) profile).get("_id"))) {
                return (Map<String, Object>) profile;
            }
        }
        throw new AssertionError("no profile p-alex");
    }

    @Test
    public void theFormShowsTheProfileAndSubmitsItsChanges() throws Exception {
        String form = openProfile();
        assertShows(form, "  Alex Sample\n");
        assertShows(form, "[: alexsample]");
        assertShows(form, "[: Chairs the conference.]");
        assertShows(form, "profile_default.png");

        // Device.type finds a field by its current text, so the bio field is located by the old
        // bio.
        Device.type("Chairs the conference.", "Runs the programme.");
        assertShows(Sample.tap("Submit"), "[ParentActivity");

        assertEquals("Runs the programme.", serverProfile().get("bio"));
        assertEquals("Runs the programme.", Profile.get("p-alex", context).bio);
    }

    @Test
    public void aShortPasswordIsRefusedAndALongOneReplacesTheOld() throws Exception {
        openProfile();
        // The password field starts empty. "short" has five characters, one fewer than the minimum
        // of six named in the message.
        Device.type("", "short");
        assertShows(Sample.tap("Submit"), "The password must contain at least 6 characters.");
        Device.back();

        // "better1" has seven characters and is accepted. The stub then maps a password call with
        // that new password for this user to profile p-alex.
        Device.type("short", "better1");
        Sample.tap("Submit");

        assertEquals("p-alex", StubApi.call("POST", "http://sample.service.example/api/1.2/name/alex/password/better1/user/x").get("profile"));
    }

    @Test
    public void aNewPhotoIsUploadedScaledDownAndNamedInTheProfile() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        // A 2400 by 1800 image halved once is 1200 by 900, and both sides are still 600 or more.
        // Halving again would give 600 by 450, with one side under 600, so the expected width is
        // 1200.
        ImageIO.write(new BufferedImage(2400, 1800, BufferedImage.TYPE_INT_RGB), "png", photo);
        openProfile();

        // Change Photo fires a PICK intent on the external images URI, and Device.pick returns the
        // temp file as the chosen image.
        assertShows(Sample.tap("Change Photo"), "-> android.intent.action.PICK content://media/external/images/media");
        Device.pick(photo);
        Sample.tap("Submit");

        String url = (String) serverProfile().get("image_url");
        assertTrue(url, url.startsWith("https://s3.amazonaws.com/example-bucket/sample/profile/alex-"));
        HttpURLConnection uploaded = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, uploaded.getResponseCode());
        // The uploaded copy of the PNG is served as JPEG.
        assertEquals("image/jpeg", uploaded.getContentType());
        assertEquals("halved while both sides stay at 600 or more", 1200, ImageIO.read(uploaded.getInputStream()).getWidth());
    }

    @Test
    public void aFailedUploadSaysSoAndClosesTheProgress() throws Exception {
        openProfile();
        Sample.tap("Change Photo");
        // A file that does not exist makes the upload fail. Afterwards the progress text must be
        // gone and the profile's image_url stays an empty string.
        Device.pick(new File("/tmp/no-such-photo.jpg"));

        String screen = Sample.tap("Submit");

        assertShows(screen, "The image upload has failed. Please, try again later.");
        assertFalse(screen, screen.contains("Uploading the image"));
        assertEquals("", serverProfile().get("image_url"));
    }
}
