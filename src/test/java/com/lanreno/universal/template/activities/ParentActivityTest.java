/*
 * Drives ParentActivity end to end with the Device and Sample helpers and checks the text dump of
 * the screen after each step. The first test seeds the stored app, its root screen and the load
 * stamp by hand. The others start from Sample.start and then tap, follow sebc-sample URIs, press
 * menus or restart. Each test saves its model edits and sets "app.data.loaded" before the activity
 * starts, because the start reads the saved records. Assertions match fragments of the dump, so
 * the layout markers are part of what is checked: indentation, parentheses, "->" arrows and
 * "[...]" tags.
 */
package com.lanreno.universal.template.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.lanreno.universal.template.Sample.assertShows;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanreno.universal.template.Sample;

import com.lanreno.universal.template.models.raw.App;
import com.lanreno.universal.template.models.raw.Block;
import com.lanreno.universal.template.models.raw.CustomScreen;
import com.lanreno.universal.template.models.raw.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import device.DeviceRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import device.Device;

@RunWith(DeviceRunner.class)
public class ParentActivityTest {
    /**
     * The Robolectric application context. Its shared preferences and model stores are what the
     * activity reads when it starts.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a block in which only the id, title and order vary; size, width, height and colour
     * are fixed. The int order is a truncation of the same value used for the portrait stack
     * order, so 2.5 would give order 2 and stack order 2.5.
     */
    private static Block block(String id, String title, double order) {
        Block block = new Block(id);
        block.title = title;
        block.order = (int) order;
        block.portrait_stack_order = order;
        block.title_size = 14.0;
        block.portrait_width = 100.0;
        block.portrait_height = 80.0;
        block.color = "0xff336699";
        return block;
    }

    /**
     * The blocks are added as News (2) then Events (1), yet the dump lists Events first. So the
     * home screen orders blocks by their order value, not by their position in the list.
     */
    @Test
    public void aStoredHomescreenAppShowsItsRootScreensBlocks() {
        App app = new App("app");
        app.style = "homescreen";
        app.initial_screen = "root";
        app.styles = new HashMap<String, HashMap<String, Object>>();
        // Each model is updated in memory and then saved, and the activity started below reads the
        // saved copy.
        App.update(Collections.singletonList(app), context);
        App.save(context);
        CustomScreen root = new CustomScreen("root");
        root.name = "Home";
        root.blocks = new ArrayList<Block>(Arrays.asList(block("b2", "News", 2), block("b1", "Events", 1)));
        CustomScreen.update(Collections.singletonList(root), context);
        CustomScreen.save(context);
        // The stamp is in whole seconds since the epoch. SynchronizerServiceTest shows that an
        // unforced sync skips fetching within ten minutes of this stamp, so the hand-made records
        // are not replaced by fetched ones.
        context.getSharedPreferences(context.getPackageName(), 0).edit()
                .putString("app.data.loaded", Long.toString(System.currentTimeMillis() / 1000)).commit();

        ParentActivity activity = Device.start(ParentActivity.class, null);

        // The activity runs under the build's application id, which differs from the Java package
        // of these tests.
        assertEquals("com.teltevex.nci_fyi_2011", activity.getPackageName());
        String screen = Device.screen();
        assertShows(screen, "(Events)\n  (News)");
    }

    /**
     * Each kind of block leads somewhere different. A URL block opens a browser chooser and an
     * item block opens its detail. "My Items" opens the bookmark and note lists, and "Events"
     * shows a MapListActivity fragment inside ParentActivity.
     */
    @Test
    public void eachKindOfBlockOpensItsScreen() throws Exception {
        Sample.start();

        assertShows(Sample.tap("Website"), "-> Chooser \"Open URL Using:\": android.intent.action.VIEW https://sample.example/");
        assertShows(Sample.tap("Keynote"), "  Opening Keynote\n");
        // Back returns to the home blocks before the next tap, and after "My Items" the app is
        // restarted instead.
        Device.back();
        assertShows(Sample.tap("My Items"), "No Bookmarks\n  No Notes");
        Sample.restart();
        assertShows(Sample.tap("About"), "  Welcome\n");
        Device.back();
        assertShows(Sample.tap("Events"), "[ParentActivity: MapListActivity]");
    }

    /**
     * openUri takes a path such as items/<id>, categories/<id>, mul-categories/<ids>/<title>/list
     * or screen/<id>. It returns true for each of these and for items/mine, and false when the
     * first segment is unknown.
     */
    @Test
    public void openUriOpensItemsCategoriesListsOfCategoriesAndScreens() throws Exception {
        ParentActivity activity = Sample.start();

        assertTrue(activity.openUri(Uri.parse("sebc-sample:///items/it-welcome")));
        Device.settle();
        assertShows(Device.screen(), "  Welcome\n");
        assertTrue(activity.openUri(Uri.parse("sebc-sample:///categories/cat-places")));
        Device.settle();
        assertShows(Device.screen(), "- Corner Cafe\n  - Main Hall");
        // With "cat-places,cat-news" the screen shows two tabs with Places selected, and the
        // "Around" segment becomes the action bar title.
        assertTrue(activity.openUri(Uri.parse("sebc-sample:///mul-categories/cat-places,cat-news/Around/list")));
        Device.settle();
        assertShows(Device.screen(), "tabs: *Places | News");
        assertEquals("Around", activity.getActionBar().getTitle());
        assertTrue(activity.openUri(Uri.parse("sebc-sample:///screen/scr-more")));
        Device.settle();
        assertShows(Device.screen(), "(about)");
        assertTrue(activity.openUri(Uri.parse("sebc-sample:///items/mine")));
        assertFalse(activity.openUri(Uri.parse("sebc-sample:///unknown/x")));
    }

    /**
     * The intent that started the activity opens its item once. A later resume must not push that
     * item again, and a newer VIEW intent sent to the running activity opens its own item.
     */
    @Test
    public void aLinkOpensOnceAndANewerLinkOpensInTheRunningApp() throws Exception {
        Sample.start();
        ParentActivity activity = Device.start(ParentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sebc-sample:///items/it-welcome")));
        assertShows(Device.screen(), "  Welcome\n");
        // The back stack depth is taken after the linked item has opened, so the later check
        // compares against that depth.
        int entries = activity.getFragmentManager().getBackStackEntryCount();

        // Opening SearchableActivity and coming back pauses ParentActivity and then resumes it.
        activity.startActivity(new Intent(activity, SearchableActivity.class).putExtra("items-mine", "items-mine"));
        Device.settle();
        Device.back();
        Device.settle();
        // An unchanged count shows that the resume did not push the linked item a second time.
        assertEquals("a resume opens the link no more", entries, activity.getFragmentManager().getBackStackEntryCount());

        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sebc-sample:///items/it-keynote"), activity, ParentActivity.class));
        Device.settle();
        assertShows(Device.screen(), "  Opening Keynote\n");
    }

    /**
     * Switches the stored app to the tabs style with a start tab number, then restarts and checks
     * which tab opens and what the drawer lists.
     */
    @Test
    public void theTabsStyleOpensTheStartTabAndItsDrawerLaunchesBlocks() throws Exception {
        Sample.start();
        App app = App.getOne(context);
        app.style = "tabs";
        app.styles.get("Application").put("Tab Bar - Start Tab Number", "2");
        App.save(context);
        CustomScreen root = CustomScreen.get(app.initial_screen, context);
        // Collections.min uses Block's natural ordering. The block it picks, Events in the drawer,
        // is listed without an image marker, while the others keep their numbered images.
        Collections.min(root.blocks).image_portrait = null;
        CustomScreen.save(context);
        // The stamp is refreshed after the edits, as in the first test, before the restart reads
        // them.
        context.getSharedPreferences(context.getPackageName(), 0).edit()
                .putString("app.data.loaded", Long.toString(System.currentTimeMillis() / 1000)).commit();

        ParentActivity activity = Sample.restart();

        // A start tab of "2" opens Map, the third drawer entry, so the number counts from zero.
        assertEquals("Map", activity.getActionBar().getTitle());
        Device.menu("home");
        Device.settle();
        String drawer = Device.screen();
        assertShows(drawer, "  - Events\n  - [image 1] / About\n  - [image 2] / Map\n");
        assertShows(Sample.tap("News"), "- Photo Gallery\n  - Spring Update");
    }

    /**
     * Bookmarks two items and writes a note on a third, then checks the Notes menu, the Settings
     * list, Refresh Content and the combined list of notes and bookmarks.
     */
    @Test
    public void theMenusOpenNotesAndTheSettingsLists() throws Exception {
        Sample.start();
        Item.get("it-keynote", context).bookmark(true, context);
        Item.get("it-coffee", context).bookmark(true, context);
        Item.get("it-welcome", context).setNotes("Read before the keynote", context);

        Device.menu("Notes");
        Device.settle();
        assertShows(Device.screen(), "My Notes\n  - Welcome\n");
        Device.menu("home");
        Device.menu("Settings");
        Device.settle();
        assertShows(Device.screen(), "- Refresh Content\n  - My Notes and Bookmarks\n");
        String loaded = context.getSharedPreferences(context.getPackageName(), 0).getString("app.data.loaded", null);
        // The stamp has one-second resolution. Without this pause a refresh in the same second
        // could write the same value, and assertNotEquals would fail.
        Thread.sleep(1000);
        assertShows(Sample.tap("Refresh Content"), "- Last Loaded: ");
        assertNotEquals(loaded, context.getSharedPreferences(context.getPackageName(), 0).getString("app.data.loaded", null));
        String mine = Sample.tap("My Notes and Bookmarks");
        // (?s) lets .* cross line breaks, and [^\n]* allows text such as an image marker before
        // each item name on the same line.
        assertTrue(mine, mine.matches("(?s).*My Bookmarks\n  - [^\n]*Opening Keynote\n  - [^\n]*Coffee Break\n  My Notes\n  - Welcome\n.*"));

        ((ParentActivity) Device.top()).switchToFragment(MapListActivity.newInstance(4), false);
        Device.settle();
        String events = Device.screen();
        // MapListActivity kind 4, switched in above, lists the two bookmarked items under "My
        // Events".
        assertTrue(events, events.matches("(?s).*My Events\n  - [^\n]*Opening Keynote\n  - [^\n]*Coffee Break\n.*"));
    }
}
