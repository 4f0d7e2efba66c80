/*
 * Exercises the category list and map screens through the device harness. open navigates by app
 * URI and returns the settled screen. find walks the current screen's view tree depth-first for
 * the first matching view. left gives a text view's horizontal position, and field builds an item
 * field. The tests check sort order and section headers, tabs for multi-category blocks, and the
 * upcoming list and its placeholder. They also check link handling, rebuilding after a reload, the
 * map and its fallback without the maps app, and how scrolled rows rebind.
 */
package com.lanreno.universal.template.activities;

import static com.lanreno.universal.template.Sample.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanreno.universal.template.R;
import com.lanreno.universal.template.Sample;
import com.lanreno.universal.template.StubApi;
import com.lanreno.universal.template.data.SynchronizerService;
import com.lanreno.universal.template.models.raw.Category;
import com.lanreno.universal.template.models.raw.CustomScreen;
import com.lanreno.universal.template.models.raw.Field;
import com.lanreno.universal.template.models.raw.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import device.Device;
import device.DeviceRunner;

@RunWith(DeviceRunner.class)
public class MapListActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The activity's URI handler opens the screen, and the helper waits for it to settle before
     * reading the text.
     */
    private static String open(ParentActivity activity, String uri) {
        activity.openUri(Uri.parse(uri));
        Device.settle();
        return Device.screen();
    }

    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        // The instanceof check skips the loop for views that are not groups; the first match in
        // pre-order wins, the view itself before its children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(Predicate<View> wanted) {
        return find(Device.top().getFragmentManager().findFragmentById(R.id.parent_view_group).getView(), wanted);
    }

    private static int left(String text) {
        // Throws NullPointerException when no text view shows exactly this text.
        return find(v -> v instanceof TextView t && text.contentEquals(t.getText())).getLeft();
    }

    private static Field field(String type, String name, String value) {
        Field field = new Field();
        field.type = type;
        field.name = name;
        field.value = value;
        return field;
    }

    /**
     * Starts the app, opens the News list with twelve more stories, each with a subheading, the
     * even ones with a table image and the odd ones with a bookmark button, and scrolls it down by
     * two rows, as a finger would: the rows of Story 12 and 11 are bound to Story 7 and 8.
     */
    private void scrollNewsWithStories() throws Exception {
        Sample.start();
        List<Item> stories = new ArrayList<Item>();
        for (int n = 1; n <= 12; n++) {
            Item story = new Item("story-" + n);
            story.name = "Story " + n;
            story.order = n;
            story.categories = new ArrayList<Category>(Arrays.asList(new Category("cat-news")));
            story.fields = new ArrayList<Field>(Arrays.asList(field("text", "Table Subheading", "Sub " + n)));
            // Even stories get a table image and odd ones a bookmark text, so neighbouring rows
            // differ in layout and bookmark.
            if (n % 2 == 0) {
                story.fields.add(field("url", "Table Image", "http://sample.content.example/images/keynote-thumb.png"));
            } else {
                story.bookmark_button_text = "Bookmark";
            }
            stories.add(story);
        }
        // The stories are saved through Item.update before News is opened, so the list loads them
        // along with the sample items.
        Item.update(stories, context);
        Device.tap("News");
        Device.settle();

        ListView list = (ListView) find(v -> v instanceof ListView);
        // Scrolling by the top of the third visible child moves the list up exactly two rows, so
        // scrolled-off row views are rebound to other stories.
        list.scrollListBy(list.getChildAt(2).getTop());
        Device.settle();
    }

    @Test
    public void eachListSortsByItsCategorysRuleWithSubcategorySections() throws Exception {
        ParentActivity activity = Sample.start();

        String events = Sample.tap("Events");
        assertEquals("Events", activity.getActionBar().getTitle());
        // The regex cuts each row's text up to its slash so only names are compared; rows outside
        // a subcategory precede the Workshops section.
        assertShows(events.replaceAll("- [^\n]* / ", "- "), "- Opening Keynote\n  - Coffee Break\n  - Evening Panel\n  - Last Year's Gala\n  Workshops\n  - Android Basics\n");
        assertShows(open(activity, "sebc-sample:///categories/cat-places"), "- Corner Cafe\n  - Main Hall\n");
        assertEquals("Places", activity.getActionBar().getTitle());
        assertShows(open(activity, "sebc-sample:///categories/cat-news"), "- Photo Gallery\n  - Spring Update\n");
        // Three backs undo the two URI openings and the Events list, returning to the home screen
        // where Chat is tapped.
        Device.back();
        Device.back();
        Device.back();
        Device.settle();
        assertShows(Sample.tap("Chat"), "- Lost and Found\n  - Introductions\n  (+ New Topic)");
    }

    @Test
    public void severalCategoriesGetATabEach() throws Exception {
        Sample.start();

        assertShows(Sample.tap("Everything"), "tabs: *Events | Places | News");
        assertShows(Sample.tap("News"), "tabs: Events | Places | *News\n  - Photo Gallery\n");
    }

    @Test
    public void theUpcomingListSortsEventsIntoTheNextHoursOrShowsItsPlaceholder() throws Exception {
        ParentActivity activity = Sample.start();

        assertShows(Sample.tap("Coming Up").replaceAll("- [^\n]* / ", "- "),
                "Currently Happening\n  - Opening Keynote\n  In The Next Hour\n  - Coffee Break\n  In Two Hours\n  - Evening Panel\n");
        Device.back();
        // Pointing the fourth home block at the places category leaves Coming Up nothing to list,
        // so its placeholder background must show.
        CustomScreen.get("scr-home", context).blocks.get(3).categories.set(0, "cat-places");

        String nothing = Sample.tap("Coming Up");
        assertFalse(nothing, nothing.contains("Corner Cafe"));
        ViewGroup list = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.parent_view_group).getView();
        // The shadow reports which drawable resource the list background was created from.
        assertEquals(R.drawable.upcoming_after, shadowOf(list.findViewById(R.id.mla_list).getBackground()).getCreatedFromResId());
    }

    @Test
    public void theAdBannerOpensItsLink() throws Exception {
        Sample.start();
        Sample.tap("News");

        assertShows(Sample.tap("image 1"), "-> Chooser \"Open URL Using:\": android.intent.action.VIEW https://sample.example/sponsor");
    }

    @Test
    public void aWebsiteWithoutASchemeOpensInTheChooser() throws Exception {
        Sample.start();
        // The stored item's website gets a value without a scheme, and the chooser must receive it
        // unchanged.
        Item.get("it-spring", context).getRawField("Website", context).value = "sample.example/spring";
        Sample.tap("News");

        assertShows(Sample.tap("Spring Update"), "-> Chooser \"Send URL Using:\": android.intent.action.VIEW sample.example/spring");
    }

    @Test
    public void theListIsRebuiltWhenItsItemsAreReloaded() throws Exception {
        Sample.start();
        Sample.tap("Chat");
        // The topic is created through the API rather than the app, so it can appear only after
        // reloadItems fetches items again.
        StubApi.call("POST", "https://sample.e.platform.example/api/1.2/create_discussion_topic",
                "profile_name", "Sam Example", "topic", "Car sharing", "description", "", "in_category", "cat-chat");

        SynchronizerService.reloadItems(context, true);
        Device.settle();

        assertShows(Device.screen(), "- Car sharing\n");
    }

    @Test
    public void theMapShowsItsPlacesAndRelatedLocationsAndOpensTheirItems() throws Exception {
        ParentActivity activity = Sample.start();

        // The camera must frame the places' coordinates, and each marker shows its name and
        // address.
        assertShows(Sample.tap("Map"), "Camera: bounds 42.3601,-71.0589 to 42.3611,-71.057\n");
        assertShows(Device.screen(), "(Main Hall / 1 Main Street)\n");
        Device.menu("List");
        Device.settle();
        assertShows(Device.screen(), "- Corner Cafe\n  - Main Hall\n");
        Device.menu("Map");
        Device.settle();
        assertShows(Sample.tap("Corner Cafe / 9 Corner Road"), "  Corner Cafe\n  9 Corner Road\n");

        // This URI opens the events category's map, where a place's marker leads to the event held
        // there instead of the place.
        open(activity, "sebc-sample:///mul-categories/cat-events/Programme/map");
        assertShows(Sample.tap("Main Hall / 1 Main Street"), "  Opening Keynote\n");
    }

    @Test
    public void withoutGoogleMapsTheMapOffersTheStoreAndLeaves() throws Exception {
        Sample.start();
        // Removing the maps package makes the map screen offer the store instead of showing a map.
        shadowOf(context.getPackageManager()).removePackage("com.google.android.apps.maps");

        assertShows(Sample.tap("Map"), "This screen needs the Google Maps app. Install it now?");
        String screen = Sample.tap("Install");
        assertShows(screen, "-> android.intent.action.VIEW market://details?id=com.google.android.apps.maps");
        assertShows(screen, "[ParentActivity: HomescreenAppIconActivity]");
    }

    @Test
    public void aRowScrolledOntoAnotherStoryTakesOnThatStorysIconsLayoutAndBookmarkOnly() throws Exception {
        scrollNewsWithStories();

        // Reflection reads LocalBroadcastManager's private action map to check that no bookmark
        // receiver is left for story 11 after its row was rebound.
        java.lang.reflect.Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        assertFalse(((Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(context))).containsKey("item-bookmark-story-11"));
        // Equal left edges mean the subheading lines up with the title in the text column next to
        // the image.
        assertEquals("the subheading sits beside the image", left("Story 8"), left("Sub 8"));
        // Image numbers differ between runs, so they are masked before comparing rows.
        String rows = Device.screen().replaceAll("\\[image \\d+\\]", "[image]");
        assertShows(rows, "  - Story 8 / Sub 8 / [image]\n  - Story 7 / Sub 7 / [image]\n");
    }
}
