/*
 * Checks creating a chat topic from the Chat list. A filled-in topic is sent, listed last in the
 * chat, and opens with its starter, title and details. An empty topic shows the failure message
 * and leaves no item id in the server's content feed.
 */
package com.lanreno.universal.template.activities;

import static com.lanreno.universal.template.Sample.assertShows;
import static org.junit.Assert.assertFalse;

import com.lanreno.universal.template.Sample;
import com.lanreno.universal.template.StubApi;

import org.junit.Test;
import org.junit.runner.RunWith;

import device.Device;
import device.DeviceRunner;

@RunWith(DeviceRunner.class)
public class NewTopicActivityTest {

    @Test
    public void aNewTopicIsCreatedInTheChatAndListed() throws Exception {
        Sample.start();
        Sample.tap("Chat");

        assertShows(Sample.tap("+ New Topic"), "[NewTopicActivity]");
        Device.type("Topic", "Car sharing");
        Device.type("Details", "From the station");
        String chat = Sample.tap("Create");

        assertShows(chat, "[ParentActivity: MapListActivity]\n  - Lost and Found\n  - Introductions\n  - Car sharing\n");
        assertShows(Sample.tap("Car sharing"), "  Started by Alex Sample\n  Car sharing\n  From the station\n");
    }

    @Test
    public void anEmptyTopicCreatesNothing() throws Exception {
        Sample.start();
        Sample.tap("Chat");
        Sample.tap("+ New Topic");

        String screen = Sample.tap("Create");

        assertShows(screen, "Couldn't create new topic. Please, try again later.");
        // The feed is read straight from the server, and the absence of any it- prefixed id shows
        // that no item was created.
        assertFalse(StubApi.list("http://sample.content.example/items/get/sample-config/1700000001").toString().contains("it-"));
    }
}
