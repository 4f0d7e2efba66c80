/*
 * Drives the image-comment screen reached from the News list's Photo Gallery item; openGallery
 * starts the app fresh, walks there and checks that the screen opened. One test picks a real image
 * file, posts it with text, and checks that the gallery detail now shows a full-size link and an
 * image for the comment. It also checks that both are served with status 200 as JPEG. The other
 * test picks a file that does not exist and checks that the upload error keeps the user on the
 * same screen.
 */
package com.lanreno.universal.template.activities;

import static com.lanreno.universal.template.Sample.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanreno.universal.template.Sample;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import device.Device;
import device.DeviceRunner;

@RunWith(DeviceRunner.class)
public class CommentWithImageActivityTest {

    private static void openGallery() throws Exception {
        Sample.start();
        Sample.tap("News");
        Sample.tap("Photo Gallery");
        assertShows(Sample.tap("Leave a Comment"), "[CommentWithImageActivity]");
    }

    @Test
    public void aPickedImageIsUploadedAndPostedWithTheComment() throws Exception {
        File photo = File.createTempFile("stage", ".jpg");
        Files.copy(Paths.get("stubs/data/images/keynote.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        openGallery();

        assertShows(Sample.tap("Choose Image"), "-> android.intent.action.PICK");
        Device.pick(photo);
        Device.type("Comment", "Front row view");
        String gallery = Sample.tap("Post");

        assertShows(gallery, "[ParentActivity: ItemDetailFragment]");
        // Both URLs end in the user name and a number; group 1 is the link target, group 2 the
        // displayed image, and the comment text follows on the next row.
        Matcher posted = Pattern.compile("\\[link (https://s3.amazonaws.com/example-media-bucket/sample/full/alex-\\d+.JPG)\\] "
                + "\\[image (https://s3.amazonaws.com/example-media-bucket/sample/alex-\\d+.JPG)\\]\n  \\| Front row view\n").matcher(gallery);
        assertEquals(gallery, true, posted.find());
        for (String image : new String[] { posted.group(1), posted.group(2) }) {
            HttpURLConnection served = (HttpURLConnection) new URL(image).openConnection();
            assertEquals(200, served.getResponseCode());
            assertEquals("image/jpeg", served.getContentType());
        }
    }

    @Test
    public void aFailedUploadSaysSoAndPostsNothing() throws Exception {
        openGallery();
        Sample.tap("Choose Image");
        // No file exists at this path, so the upload must fail and the screen must stay with its
        // error and no upload progress text.
        Device.pick(new File("/tmp/no-such-photo.jpg"));
        Device.type("Comment", "Lost photo");

        String screen = Sample.tap("Post");

        assertShows(screen, "[CommentWithImageActivity]");
        assertShows(screen, "The image upload has failed. Please, try again later.");
        assertFalse(screen, screen.contains("Uploading the image"));
    }
}
