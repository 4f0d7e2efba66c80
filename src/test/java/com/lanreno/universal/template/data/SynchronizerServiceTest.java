/*
 * Exercises SynchronizerService against the stub server, which is reset before each test. It
 * covers what a first start stores, that one missing feed leaves the rest, and how each kind of
 * deletion removes its record. It also covers that a later sync takes only changes, and that an
 * unforced sync waits ten minutes after the last one. Last come unpacking a bundled cache zip on
 * first run and choosing the image variant for the screen density. sync starts the service with
 * the FORCE_UPDATE flag and settles. data is the package-named preferences that hold the load
 * stamp and the unzip flags.
 */
package com.lanreno.universal.template.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import com.lanreno.universal.template.R;
import com.lanreno.universal.template.StubApi;
import com.lanreno.universal.template.activities.ParentActivity;
import com.lanreno.universal.template.models.raw.App;
import com.lanreno.universal.template.models.raw.Category;
import com.lanreno.universal.template.models.raw.CustomScreen;
import com.lanreno.universal.template.models.raw.Deletion;
import com.lanreno.universal.template.models.raw.DiscussionPost;
import com.lanreno.universal.template.models.raw.Item;
import com.lanreno.universal.template.models.raw.Profile;
import com.lanreno.universal.template.models.raw.Topic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import device.Device;
import device.DeviceRunner;

@RunWith(DeviceRunner.class)
public class SynchronizerServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Resetting before each test keeps posts and records created by one test out of the next.
        Device.resetServer();
    }

    private SharedPreferences data() {
        return context.getSharedPreferences(context.getPackageName(), 0);
    }

    private void sync(boolean forced) {
        context.startService(new Intent(context, SynchronizerService.class).putExtra(SynchronizerService.FORCE_UPDATE, forced));
        Device.settle();
    }

    /**
     * Goes through the category's item list rather than Item.get, so it tests membership in the
     * category. An unknown category id would fail on the null that Category.get returns.
     */
    private static boolean hasItem(String categoryId, String itemId, Context context) {
        for (Item item : Category.get(categoryId, context).getItems(context)) {
            if (item._id.equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theStartStoresAllEightFeedsAndAppliesTheDeletions() {
        Device.start(ParentActivity.class, null);

        assertEquals("homescreen", App.getOne(context).style);
        assertEquals("Home", CustomScreen.get("scr-home", context).name);
        assertTrue(hasItem("cat-events", "it-keynote", context));
        // it-workshop is in a subcategory, yet it is still found under cat-events.
        assertTrue("a subcategory's items belong to its parent too", hasItem("cat-events", "it-workshop", context));
        assertEquals("News", Topic.get("top-news", context).name);
        assertEquals("post-1", DiscussionPost.get("post-2", context).parent);
        assertEquals("it-alex", Profile.getOneByName("alex", context).item);
        assertNotNull(Deletion.get("del-1", context));
        // Deletion del-1 removes it-cancelled both from the item store and from the category.
        assertNull(Item.get("it-cancelled", context));
        assertFalse(hasItem("cat-events", "it-cancelled", context));
        assertFalse(data().getString("profiles", "").isEmpty());
        // The default of "0" makes this fail when no load stamp was written.
        assertNotEquals("0", data().getString("app.data.loaded", "0"));
    }

    @Test
    public void aMissingFeedLeavesTheOthers() throws Exception {
        // Resetting with "topics" leaves that feed empty, as the empty topic list below shows,
        // while the other feeds still load.
        Device.resetServer("topics");

        Device.start(ParentActivity.class, null);

        assertTrue(Topic.getTopics(context).isEmpty());
        assertEquals("Home", CustomScreen.get("scr-home", context).name);
        assertEquals("post-1", DiscussionPost.get("post-2", context).parent);
        assertNotNull(Deletion.get("del-1", context));
    }

    @Test
    public void eachKindOfDeletionRemovesItsRecord() {
        Device.start(ParentActivity.class, null);
        List<Deletion> deletions = new ArrayList<Deletion>();
        // Each pair gives a record type and a document id, and the deletion's own id is "del-"
        // plus that document id.
        String[][] deleted = { { "Topic", "top-news" }, { "Profile", "p-sam" }, { "DiscussionPost", "post-2" }, { "Item", "it-coffee" } };
        for (String[] record : deleted) {
            Deletion deletion = new Deletion("del-" + record[1]);
            deletion.type = record[0];
            deletion.document_id = record[1];
            deletions.add(deletion);
        }

        Deletion.update(deletions, context);
        // The caches are cleared so that the get calls below read the stored state after the
        // deletions.
        Topic.clearCache();
        Profile.clearCache();
        DiscussionPost.clearCache();
        Item.clearCache();

        assertNull(Topic.get("top-news", context));
        assertNull(Profile.get("p-sam", context));
        assertNull(DiscussionPost.get("post-2", context));
        assertNull(Item.get("it-coffee", context));
        assertFalse(hasItem("cat-events", "it-coffee", context));
        assertNotNull("the others stay", Topic.get("top-events", context));
    }

    @Test
    public void aLaterSyncTakesOnlyWhatChangedSinceTheLastOne() throws Exception {
        Device.start(ParentActivity.class, null);
        // it-welcome is removed only locally. After the forced sync it is still absent while the
        // new post arrives, so the sync fetches only what changed since the last load.
        Item.getItems(context).remove("it-welcome");
        Item.save(context);
        // Creates a post on the stub server after the first load, and its new id comes back under
        // "post".
        Object post = StubApi.call("POST", "http://sample.events.example/api/1.2/post_create/p-sam",
                "name", "Sam Example", "text", "Anyone for coffee?", "item", "it-topic").get("post");

        sync(true);

        assertEquals("Anyone for coffee?", DiscussionPost.get((String) post, context).text);
        assertNull("an old record is not sent again", Item.get("it-welcome", context));
    }

    @Test
    public void withinTenMinutesOfTheLastSyncOnlyAForcedRefreshFetches() {
        Device.start(ParentActivity.class, null);
        // The stamp is in seconds. 540 seconds is nine minutes, inside the ten-minute window, so
        // an unforced sync leaves it unchanged. 660 seconds, eleven minutes, is outside it.
        String nineMinutesAgo = Long.toString(System.currentTimeMillis() / 1000 - 540);
        data().edit().putString("app.data.loaded", nineMinutesAgo).commit();

        sync(false);
        assertEquals(nineMinutesAgo, data().getString("app.data.loaded", null));

        sync(true);
        assertNotEquals(nineMinutesAgo, data().getString("app.data.loaded", null));

        String elevenMinutesAgo = Long.toString(System.currentTimeMillis() / 1000 - 660);
        data().edit().putString("app.data.loaded", elevenMinutesAgo).commit();
        sync(false);
        assertNotEquals(elevenMinutesAgo, data().getString("app.data.loaded", null));
    }

    @Test
    public void theFirstRunOfAVersionUnpacksTheBundledCache() throws Exception {
        Device.start(ParentActivity.class, null);
        // Packs the current preferences file into an inner zip, cache-1.zip, under the same
        // shared_prefs path. That zip is placed in a temporary APK as assets/cache-1.zip.
        File prefs = new File(context.getFilesDir().getParentFile(), "shared_prefs/" + context.getPackageName() + ".xml");
        ByteArrayOutputStream cache = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(cache)) {
            zip.putNextEntry(new ZipEntry("shared_prefs/" + context.getPackageName() + ".xml"));
            zip.write(Files.readAllBytes(prefs.toPath()));
        }
        File apk = File.createTempFile("cache", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/cache-1.zip"));
            zip.write(cache.toByteArray());
        }
        // AssetManager.addAssetPath is not public API, so it is called through reflection to make
        // the temporary APK's asset visible.
        context.getAssets().getClass().getMethod("addAssetPath", String.class).invoke(context.getAssets(), apk.getPath());
        // Clearing the preferences empties the store, and the fresh stamp stops the unforced sync
        // from fetching. The keynote can therefore come back only from the unpacked cache.
        data().edit().clear().putString("app.data.loaded", Long.toString(System.currentTimeMillis() / 1000)).commit();
        Item.clearCache();
        assertNull(Item.get("it-keynote", context));

        sync(false);

        assertEquals("Opening Keynote", Item.get("it-keynote", context).name);
        // The flag is named after the cache asset and is set once that asset has been unpacked.
        assertTrue(data().getBoolean("app.unzipped.cache-1", false));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theHomeScreenShowsTheImageVariantForTheScreensDensity() {
        // A saved user name and password are stored before the start.
        context.getSharedPreferences("user", 0).edit().putString("user_logged_name", "alex").putString("user_logged_pwd", "secret1").commit();

        ParentActivity activity = Device.start(ParentActivity.class, null);

        // Under xhdpi the @2x variant is downloaded and stored under its URL-encoded address as
        // the file name.
        assertTrue(context.getFileStreamPath(URLEncoderOf("http://sample.content.example/images/home-bg@2x.png")).exists());
        ViewGroup home = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.parent_view_group).getView();
        BitmapDrawable background = (BitmapDrawable) home.getChildAt(0).getBackground();
        // The home screen's first child has an 80-pixel-wide bitmap as its background.
        assertEquals(80, background.getBitmap().getWidth());
    }

    /**
     * UTF-8 support is required on every Java platform, so the checked exception cannot happen and
     * is rethrown as an AssertionError.
     */
    private static String URLEncoderOf(String url) {
        try {
            return java.net.URLEncoder.encode(url, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
