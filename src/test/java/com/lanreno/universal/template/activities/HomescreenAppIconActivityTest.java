/*
 * Checks how the home screen lays out its blocks. blocks returns the container of block buttons
 * inside the fragment shown in the parent view group. left reads a view's left margin so tests can
 * compare horizontal positions. The tests cover the default screen's order, flow and background,
 * the More screen's explicit columns, that screen surviving activity recreation, and a tall-screen
 * qualifier that switches to the longer variant.
 */
package com.lanreno.universal.template.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.lanreno.universal.template.R;
import com.lanreno.universal.template.Sample;
import com.lanreno.universal.template.views.BlockButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import device.DeviceRunner;

@RunWith(DeviceRunner.class)
public class HomescreenAppIconActivityTest {

    private static ViewGroup blocks(ParentActivity activity) {
        // The fragment's root view is a ViewGroup whose first child holds the block buttons; the
        // root's own background is the one checked as a ColorDrawable.
        return (ViewGroup) ((ViewGroup) activity.getFragmentManager().findFragmentById(R.id.parent_view_group).getView()).getChildAt(0);
    }

    private static int left(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin;
    }

    @Test
    public void theRootScreenFlowsItsBlocksInOrderOverItsBackground() throws Exception {
        ParentActivity activity = Sample.start();

        ViewGroup blocks = blocks(activity);
        assertEquals(11, blocks.getChildCount());
        assertEquals("Events", ((BlockButton) blocks.getChildAt(0)).getText().toString());
        assertEquals("Website", ((BlockButton) blocks.getChildAt(10)).getText().toString());
        // Positions are compared through left margins, so a larger margin on the second block
        // shows the blocks flow across rather than stacking.
        assertTrue("the second block sits right of the first", left(blocks.getChildAt(1)) > left(blocks.getChildAt(0)));
        assertEquals(0xff263238, ((ColorDrawable) ((View) blocks.getParent()).getBackground()).getColor());
        assertTrue(blocks.getBackground() != null);
    }

    @Test
    public void anExplicitScreenPlacesItsBlocksInTheirColumns() throws Exception {
        ParentActivity activity = Sample.start();

        String screen = Sample.tap("More");

        assertTrue(screen, screen.contains("(about)\n  (events)\n  (map)"));
        ViewGroup blocks = blocks(activity);
        assertTrue(left(blocks.getChildAt(0)) < left(blocks.getChildAt(1)));
        assertTrue(left(blocks.getChildAt(1)) < left(blocks.getChildAt(2)));
    }

    @Test
    public void anExplicitScreenStaysWhenTheSystemRecreatesIt() throws Exception {
        Sample.start();
        Sample.tap("More");

        device.Device.top().recreate();
        device.Device.settle();

        List<String> firstBlocks = new ArrayList<String>();
        // After recreation every fragment restored in the new activity is checked, since the root
        // screen may be restored too; the test passes if any of them starts with the about block.
        for (Fragment restored : device.Device.top().getFragmentManager().getFragments()) {
            ViewGroup blocks = (ViewGroup) ((ViewGroup) restored.getView()).getChildAt(0);
            firstBlocks.add(((BlockButton) blocks.getChildAt(0)).getText().toString());
        }
        assertTrue(firstBlocks.toString(), firstBlocks.contains("about"));
    }

    @Test
    @Config(qualifiers = "h600dp")
    public void aTallScreenShowsTheLongVersionOfTheScreen() throws Exception {
        Sample.start();

        String screen = device.Device.screen();

        assertTrue(screen, screen.contains("(All Events)\n  (About Us)"));
    }
}
