/*
 * Exercises the item detail screen of the sample app. It covers how headings, content and each
 * field type render, and what a tap on a field launches. It also covers accordion panels, places
 * on the map, bookmarks, notes, feedback and ratings, and adding to the calendar. The rest
 * concerns discussion posts with comments, replies, likes and a display limit. Local state is read
 * through Item. Server state comes from StubApi: serverState gives the per-user state of an item,
 * and serverPost finds a discussion post by its text. Each test starts the sample app first.
 */
package com.lanreno.universal.template.activities.detail;

import static com.lanreno.universal.template.Sample.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.lanreno.universal.template.Sample;
import com.lanreno.universal.template.StubApi;
import com.lanreno.universal.template.activities.ParentActivity;
import com.lanreno.universal.template.data.MessageReceivingService;
import com.lanreno.universal.template.models.raw.App;
import com.lanreno.universal.template.models.raw.Field;
import com.lanreno.universal.template.models.raw.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import device.Device;
import device.DeviceRunner;

@RunWith(DeviceRunner.class)
public class ItemDetailFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts the sample app and returns the dump of the keynote's detail screen.
     */
    private static String keynote() throws Exception {
        Sample.start();
        return Sample.tap("Keynote");
    }

    /**
     * The URL joins the item id, the saved push registration token and the profile name. A missing
     * token would put the text "null" into the path.
     */
    private static Map<String, Object> serverState(String item) throws Exception {
        String token = MessageReceivingService.savedValues.getString("registration_token", null);
        return StubApi.call("GET", "http://sample.e.example/api/1.1/item/" + item + "/user/" + token + "/profile/alex");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverPost(String text) throws Exception {
        // Returns the first post whose text matches exactly, or fails the test when none does.
        for (Object post : (List<Object>) StubApi.list("http://sample.content.example/discussionposts/get/0")) {
            if (text.equals(((Map<String, Object>) post).get("text"))) {
                return (Map<String, Object>) post;
            }
        }
        throw new AssertionError("no post " + text);
    }

    @Test
    public void theDetailScreenShowsHeadingsContentAndFieldsByTheirType() throws Exception {
        String screen = keynote();

        // [A-Z][a-z]{2} \d\d matches a three-letter name followed by two digits, and the date line
        // must end in M, as AM or PM does. Below it come the location, the item name, the content
        // lines and a quoted line shown with "| ".
        assertTrue(screen, screen.matches("(?s).*  [A-Z][a-z]{2} \\d\\d[^\n]*M\n  Main stage\n  Opening Keynote\n"
                + "  The year ahead, in one hour.\n  Bring your badge.\n  \\| Seats are limited\n.*"));
        assertShows(screen, "[link https://sample.example/register] Register\n");
        // Accordion panels link to in-page anchors, and each panel's body follows its title as a
        // quoted line.
        assertShows(screen, "[link #section-00] What to bring\n  | A laptop and a badge.\n");
        assertTrue(screen, screen.matches("(?s).*  Speakers\n  Alex Sample\n  Location\n  Main Hall\n  Website\n  sample.example/keynote\n"
                + "  Email\n  events@sample.example\n  Agenda\n  \\| 9:00 Welcome\n  \\| 9:30 Keynote\n  Doors Open\n  [A-Z][a-z]{2} \\d\\d?, [^\n]*M\n.*"));
        // The website field's shown text opens with an https prefix added, and the email field
        // opens a SENDTO chooser for its address.
        assertShows(Sample.tap("sample.example/keynote"), "-> Chooser \"Open URL Using:\": android.intent.action.VIEW https://sample.example/keynote");
        assertShows(Sample.tap("events@sample.example"), "-> Chooser \"Send Email Using:\": android.intent.action.SENDTO mailto:events@sample.example");
        assertShows(Sample.tap("Alex Sample"), "  Alex Sample\n  Conference chair\n");
        // The first back leaves the speaker's item for the keynote, and the second returns to the
        // home blocks.
        Device.back();
        Device.back();
        assertShows(Sample.tap("About"), "  From the organisers\n  Welcome\n  Everything about the conference\n");
    }

    @Test
    public void everyAccordionFieldShowsAllItsPanels() throws Exception {
        Sample.start();
        // An accordion value is a JSON array of objects, each with a title and a body.
        Field faq = new Field();
        faq.name = "FAQ";
        faq.type = "accordion";
        faq.value = "[{\"title\": \"Wifi\", \"body\": \"Ask at the desk.\"}]";
        // The field is added to the item held in memory without a save, and the following tap
        // shows it.
        Item.get("it-keynote", context).fields.add(faq);

        String screen = Sample.tap("Keynote");

        // The keynote's existing Parking panel still shows. The new panel is matched from "]" on,
        // so its anchor number is not fixed.
        assertShows(screen, "[link #section-10] Parking\n  | Lot B is free.\n");
        assertShows(screen, "] Wifi\n  | Ask at the desk.\n");
    }

    @Test
    public void aPlaceOpensOnTheMapOrOffersTheMapsApp() throws Exception {
        Sample.start();
        Sample.tap("Map");

        // Tapping a place row centres the map camera on its coordinates at zoom 17.
        assertShows(Sample.tap("Main Hall / 1 Main Street"), "Camera: 42.3601,-71.0589 zoom 17.0\n");
        assertShows(Device.screen(), "(Main Hall / 1 Main Street)\n");
        Device.back();
        // Removing the package from the Robolectric package manager makes the maps app look
        // uninstalled, so the list view offers to install it instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.apps.maps");
        Device.menu("List");
        Device.settle();
        assertShows(Sample.tap("Main Hall"), "This screen needs the Google Maps app. Install it now?");
        assertShows(Sample.tap("Cancel"), "[ParentActivity: MapListActivity]");
    }

    /**
     * The server keeps the bookmark and check-in flags as "1" or "0" strings. It has no rating key
     * until feedback is sent.
     */
    @Test
    public void bookmarksNotesFeedbackAndRatingAreKeptAndSentToTheServer() throws Exception {
        keynote();
        Item keynote = Item.get("it-keynote", context);

        Sample.tap("image 1");
        assertTrue(keynote.isBookmarked(context));
        assertEquals("1", serverState("it-keynote").get("bookmarked"));
        assertEquals("0", serverState("it-keynote").get("checkedin"));
        assertFalse(serverState("it-keynote").containsKey("rating"));

        Sample.tap("Notes");
        Device.type("Notes", "Sit near the front");
        Sample.tap("Save");
        assertEquals("Sit near the front", keynote.getNotes(context));
        assertEquals("Sit near the front", serverState("it-keynote").get("notes"));

        Sample.tap("Feedback");
        Device.type("stars", "4");
        Device.type("Feedback", "Inspiring");
        Sample.tap("Send");
        // The rating is kept locally as the int 4, and on the server as the string "4".
        assertEquals(4, keynote.getRating(context));
        assertEquals("Inspiring", serverState("it-keynote").get("feedback"));
        assertEquals("4", serverState("it-keynote").get("rating"));

        Device.back();
        assertShows(Sample.tap("Events"), "Opening Keynote");
        // The icon on the Events row toggles the same bookmark that was set from the detail
        // screen.
        Sample.tap("image 2");
        assertFalse("the row's icon takes the bookmark off", keynote.isBookmarked(context));
    }

    @Test
    public void addToCalendarHandsTheEventToTheCalendar() throws Exception {
        keynote();
        Item keynote = Item.get("it-keynote", context);
        // The start and end fields come back as java.util.Date. The calendar intent carries their
        // millisecond values as beginTime and endTime.
        long start = ((java.util.Date) keynote.getField("Start Date", context)).getTime();
        long end = ((java.util.Date) keynote.getField("End Date", context)).getTime();

        assertShows(Sample.tap("Add to Calendar"), "-> android.intent.action.INSERT content://com.android.calendar/events description=The year ahead, in one hour. endTime="
                + end + " beginTime=" + start + " title=Opening Keynote");
    }

    @Test
    public void aCommentAndAReplyArePostedAndShownAfterTheReload() throws Exception {
        Sample.start();
        Sample.tap("Chat");
        Sample.tap("Introductions");

        Sample.tap("Leave a Comment");
        // Pressing OK with no comment text shows the failure message instead of posting.
        assertShows(Sample.tap("OK"), "Couldn't post the message. Please, try again later.");
        Device.back();
        Sample.tap("Leave a Comment");
        Device.type("Comment", "Hi all");
        assertShows(Sample.tap("OK"), "  | Say hello to the other attendees.\n  | Hi all\n");

        // A discussionpostreply link opens a reply to the post with that id.
        Device.link("sebc-sample:///discussionpostreply/post-1");
        Device.settle();
        assertShows(Device.screen(), "Reply to Alex Sample");
        Device.type("Comment", "Nice to meet you");
        assertShows(Sample.tap("OK"), "  | Hello everyone!\n  | [link sebc-sample:///items/it-alex] Alex Sample, ");
        assertEquals("post-1", serverPost("Nice to meet you").get("parent"));
        // (?m) lets ^ match at each line start, so this strips every quoted link line. Only the
        // post texts remain, in the order they are listed.
        String posts = Device.screen().replaceAll("(?m)^  \\| \\[link[^\n]*\n", "");
        assertShows(posts, "  | Hi all\n  | Hello everyone!\n  | Nice to meet you\n  | Welcome, Alex.\n");
    }

    @Test
    public void aVisitorWhoIsNotLoggedInReadsTheDiscussionWithoutLikeLinks() throws Exception {
        Sample.start();
        App app = App.getOne(context);
        // "Uses Login" is set to "no" and the saved user is cleared before the restart, so the
        // discussion is read without a login.
        app.styles.get("Application").put("Uses Login", "no");
        App.save(context);
        context.getSharedPreferences("user", 0).edit().clear().commit();
        Device.start(ParentActivity.class, null);
        Sample.tap("News");

        String gallery = Sample.tap("Photo Gallery");

        assertShows(gallery, "The stage is ready.");
        assertFalse(gallery, gallery.contains("discussionpostlike"));
    }

    @Test
    public void theStyleLimitsHowManyPostsShow() throws Exception {
        Sample.start();
        // The limit is stored as an Integer in the in-memory styles without a save. With 1, only
        // the first post shows.
        App.getOne(context).styles.get("Item Screen").put("discussionPostsToShow", 1);
        Sample.tap("Chat");

        String topic = Sample.tap("Introductions");

        assertShows(topic, "  | Hello everyone!\n");
        assertFalse(topic, topic.contains("Welcome, Alex."));
    }

    @Test
    public void aLikeAndAnUnlikeReachTheServer() throws Exception {
        Sample.start();
        Sample.tap("News");
        // A like link has the form discussionpostlike/<post>/profile/<profile>, and the count
        // after the icon is the number of likes.
        assertShows(Sample.tap("Photo Gallery"), "[link sebc-sample:///discussionpostlike/post-3/profile/p-alex] [image file:///android_asset/icon-like.png] 0");

        Device.link("sebc-sample:///discussionpostlike/post-3/profile/p-alex");
        Device.settle();
        assertEquals(1, ((List<?>) serverPost("The stage is ready.").get("likes")).size());
        // After a like the link turns into the unlike form, the icon changes to the selected one
        // and the count reads 1.
        assertShows(Device.screen(), "[link sebc-sample:///discussionpostunlike/post-3/profile/p-alex] [image file:///android_asset/icon-like-selected.png] 1");

        Device.link("sebc-sample:///discussionpostunlike/post-3/profile/p-alex");
        Device.settle();
        assertEquals(0, ((List<?>) serverPost("The stage is ready.").get("likes")).size());
    }
}
