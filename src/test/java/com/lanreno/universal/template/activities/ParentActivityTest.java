package com.lanreno.universal.template.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanreno.universal.template.models.raw.App;
import com.lanreno.universal.template.models.raw.Block;
import com.lanreno.universal.template.models.raw.CustomScreen;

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

    @Test
    public void aStoredHomescreenAppShowsItsRootScreensBlocks() {
        Context context = RuntimeEnvironment.getApplication();
        App app = new App("app");
        app.style = "homescreen";
        app.initial_screen = "root";
        app.styles = new HashMap<String, HashMap<String, Object>>();
        App.update(Collections.singletonList(app), context);
        App.save(context);
        CustomScreen root = new CustomScreen("root");
        root.name = "Home";
        root.blocks = new ArrayList<Block>(Arrays.asList(block("b2", "News", 2), block("b1", "Events", 1)));
        CustomScreen.update(Collections.singletonList(root), context);
        CustomScreen.save(context);
        context.getSharedPreferences(context.getPackageName(), 0).edit()
                .putString("app.data.loaded", Long.toString(System.currentTimeMillis() / 1000)).commit();

        ParentActivity activity = Device.start(ParentActivity.class, null);

        assertEquals("com.teltevex.nci_fyi_2011", activity.getPackageName());
        String screen = Device.screen();
        assertTrue(screen, screen.contains("(Events)\n  (News)"));
    }
}
