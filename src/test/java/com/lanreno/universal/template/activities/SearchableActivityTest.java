/*
 * Searches through the menu of the running sample app. The results appear in SearchableActivity
 * and list matching items by name. A tap on a result, or a VIEW intent whose data is the bare item
 * id, opens ItemDetailActivity.
 */
package com.lanreno.universal.template.activities;

import static com.lanreno.universal.template.Sample.assertShows;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.lanreno.universal.template.Sample;

import org.junit.Test;
import org.junit.runner.RunWith;

import device.Device;
import device.DeviceRunner;

@RunWith(DeviceRunner.class)
public class SearchableActivityTest {

    /**
     * Opens the Search menu, types the query into the field labelled Search and taps Go, then
     * returns the dump taken after the tap.
     */
    private static String search(String query) {
        Device.menu("Search");
        Device.settle();
        Device.type("Search", query);
        return Sample.tap("Go");
    }

    @Test
    public void aQueryListsTheMatchingItemsByNameAndATapOpensOne() throws Exception {
        Sample.start();

        assertShows(search("conference"), "[SearchableActivity]");
        // The matches are listed in alphabetical order of their names.
        assertShows(Device.screen(), "\n  - Alex Sample\n  - Opening Keynote\n  - Photo Gallery\n  - Welcome\n");
        assertShows(Sample.tap("Welcome"), "[ItemDetailActivity: ItemDetailFragment]");
        assertShows(Device.screen(), "  Welcome\n  Everything about the conference\n");
    }

    @Test
    public void itemsWithoutACategoryOrInAnExcludedOneAreNotFound() throws Exception {
        Sample.start();

        String found = search("keynote");

        // Splitting on the row prefix gives one more piece than there are rows, so subtracting one
        // counts the rows. Only one item matching "keynote" is listed.
        assertEquals(found, 1, found.split("\n  - ").length - 1);
        assertShows(found, "- Opening Keynote\n");
    }

    @Test
    public void aViewIntentOpensTheItem() throws Exception {
        Sample.start();

        // The data is a plain item id with no scheme, and SearchableActivity opens that item
        // directly.
        Device.top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("it-welcome"), Device.top(), SearchableActivity.class));
        Device.settle();

        assertShows(Device.screen(), "[ItemDetailActivity: ItemDetailFragment]");
        assertShows(Device.screen(), "  Welcome\n");
    }
}
