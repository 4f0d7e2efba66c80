/*
 * Lets a user post a discussion comment on an Item as text, an image, or both. Tapping the image
 * view opens the system picker, and onActivityResult turns the pick into a file path and shows a
 * downsampled preview. On submit, text alone is posted at once. An image is first shrunk into a
 * thumbnail and a full-size JPEG on external storage, both are uploaded to S3 through
 * TransferUtility, and the post is made with the full image URL once UploadListener sees that
 * transfer complete. The fields carry state between the submit handler, the picker result and the
 * listener, and still_sending blocks a second submit in the meantime.
 */
package com.lanreno.universal.template.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.lanreno.universal.template.R;
import com.lanreno.universal.template.data.SynchronizerService;
import com.lanreno.universal.template.models.raw.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class CommentWithImageActivity extends Activity {

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the picker's reply.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * File path of the chosen image. Empty means no image was chosen, which sends the submit
     * handler down the text-only path.
     */
    private String selectedPicturePath = "";
    private String user_name = "";
    private String app_slug = "";
    private Item item = null;
    /**
     * Set when an upload starts and cleared by UploadListener on completion or error. While it is
     * true, submit taps return at once.
     */
    private boolean still_sending = false;
    private ProgressDialog progress = null;
    /**
     * Kept so the anonymous listeners and UploadListener can build dialogs and call Item methods
     * with the activity as context.
     */
    private Context local_context = null;
    /**
     * Empty until the first image submit. UploadListener checks the length before deleting, so a
     * failure before the names are set deletes nothing.
     */
    private String temp_file_name = "";
    private String temp_file_name_thumb = "";
    /**
     * Captured on submit and read later by UploadListener, so the posted text is what was typed at
     * the moment of the tap.
     */
    private String comment_text = "";
    /**
     * Public address of the full-size object. It is built before the upload starts and attached to
     * the post once the transfer completes.
     */
    private String s3url = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_with_image);
        this.setTitle("");

        local_context = this;

        user_name = getIntent().getStringExtra("USER_NAME");
        app_slug = getIntent().getStringExtra("APP_SLUG");
        // The item to comment on is looked up from the ITEM_ID extra. USER_NAME and APP_SLUG also
        // go into the temp file names and the object keys.
        item = Item.get(getIntent().getStringExtra("ITEM_ID"), this);

        ImageView iv = findViewById(R.id.ivImage);
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_PICK on the external images content URI returns a content URI, which
                // onActivityResult turns into a file path.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, RESULT_LOAD_IMAGE);
            }
        });

        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignores taps while an upload started by an earlier tap is still running.
                if (still_sending == true)
                    return;

                EditText et = findViewById(R.id.CommentContent);
                comment_text = et.getText().toString();

                // With neither text nor image there is nothing to post, so the tap does nothing;
                // text made only of whitespace counts as empty.
                if (selectedPicturePath.trim().length() == 0 && comment_text.trim().length() == 0)
                    return;

                // Text-only post: no upload is needed, so the Item is asked to add the post with
                // no image URL. On success the screen closes; on failure a dialog appears and the
                // screen stays open with the typed text intact.
                if (selectedPicturePath.trim().length() == 0) {
                    if (!item.addDiscussionPost(comment_text, null, null, local_context)) {
                        // The scale converts the 30-unit top margin to pixels; with a scale of 2
                        // the margin is round(60.0) = 60 px.
                        float scale = SynchronizerService.getAdjustedDensity(local_context.getResources().getDisplayMetrics());

                        AlertDialog.Builder builder = new AlertDialog.Builder(local_context);
                        RelativeLayout rl = new RelativeLayout(local_context);
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        rlp.topMargin = Math.round(30f * scale);
                        TextView tv = new TextView(local_context);
                        tv.setText("Couldn't post the message. Please, try again later.");
                        tv.setTypeface(null, Typeface.BOLD);
                        tv.setGravity(Gravity.CENTER);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        rl.addView(tv, rlp);
                        builder.setView(rl);
                        builder.setCancelable(true);
                        builder.setNeutralButton("Close",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else {
                        finish();
                    }

                    return;
                }

                // The extension check is case-insensitive on the path, so photo.PNG passes. A name
                // such as photo.gif, or a path with no extension, gets the dialog below and no
                // upload.
                if ((selectedPicturePath.toLowerCase().endsWith(".jpg")) || (selectedPicturePath.toLowerCase().endsWith(".jpeg")) || (selectedPicturePath.toLowerCase().endsWith(".png"))) {
                    //proceed
                }
                else {
                    float scale = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());

                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    RelativeLayout rl = new RelativeLayout(v.getContext());
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    rlp.topMargin = Math.round(30f * scale);
                    TextView tv = new TextView(v.getContext());
                    tv.setText("Only JPG/JPEG and PNG images are supported. Please, choose another image.");
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    rl.addView(tv, rlp);
                    builder.setView(rl);
                    builder.setCancelable(true);
                    builder.setNeutralButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                    return;
                }

                // From here on an upload is under way. The progress dialog blocks interaction, and
                // still_sending is set before any file work, so every exit below goes through
                // UploadListener to reset it.
                progress = new ProgressDialog(v.getContext());
                progress.setTitle("Uploading the image");
                progress.setMessage("Please wait...");
                progress.setCancelable(false);
                progress.show();
                still_sending = true;

                // Seconds since the epoch. Together with the user name it forms the shared base
                // name of both temp files and both object keys.
                Long tsLong = System.currentTimeMillis() / 1000;
                String ts = tsLong.toString();

                // Both copies get a .JPG name even when the source is a PNG, because
                // saveBitmapToFile always compresses to JPEG.
                temp_file_name = Environment.getExternalStorageDirectory() + "/" + user_name + "-" + ts + ".JPG";
                temp_file_name_thumb = Environment.getExternalStorageDirectory() + "/" + user_name + "-" + ts + "-thumb.JPG";

                // The thumbnail is written first (target side 50, quality 40), then the full copy
                // (target 600, quality 80). The || stops at the first failure, so the full copy is
                // not written if the thumbnail fails, and onError then resets the state and
                // deletes whatever temp files exist.
                if (!saveBitmapToFile(selectedPicturePath, temp_file_name_thumb, 50, 40)
                        || !saveBitmapToFile(selectedPicturePath, temp_file_name, 600, 80)) {
                    new UploadListener().onError(0, null);
                    return;
                }

                // This URL must match the key of the full-size upload below, since it is what the
                // post links to.
                s3url = "https://s3.amazonaws.com/example-media-bucket/" + app_slug + "/full/" + user_name + "-" + ts + ".JPG";

                // Cognito supplies the credentials for the S3 client. TransferUtility runs the
                // transfers in the background and reports back through the observer.
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(v.getContext(), "us-east-1:IDENTITY_POOL_ID_PLACEHOLDER", Regions.US_EAST_1);
                AmazonS3Client s3 = new AmazonS3Client(credentialsProvider);
                TransferUtility transferUtility =  new TransferUtility(s3, v.getContext());


                try {
                    File file = new File(temp_file_name_thumb);
                    ObjectMetadata metadata = new ObjectMetadata();
                    metadata.setContentType("image/jpeg");

                    // Thumbnail upload: its key lacks the /full/ segment, and no listener is
                    // attached, so its outcome does not feed into the flow here.
                    transferUtility.upload("example-media-bucket", app_slug + "/" + user_name + "-" + ts + ".JPG", file, metadata, CannedAccessControlList.PublicRead);

                    file = new File(temp_file_name);
                    metadata = new ObjectMetadata();
                    metadata.setContentType("image/jpeg");

                    // Only this full-size transfer gets an UploadListener, so the post is made and
                    // the temp files are deleted when this one completes or fails.
                    TransferObserver observer = transferUtility.upload("example-media-bucket", app_slug + "/full/" + user_name + "-" + ts + ".JPG", file, metadata, CannedAccessControlList.PublicRead);
                    observer.setTransferListener(new UploadListener());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // An exception while queueing the uploads takes the same cleanup and error
                    // path as a failed transfer.
                    new UploadListener().onError(0, ex);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful reply to the picker request that carries data is handled; a cancelled
        // pick leaves the earlier choice in place.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // Asks the media provider for the DATA column, which holds the image's file path, so
            // later code can read the file directly.
            Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            // A pick with no file path (such as a photo kept only online) leaves the choice as it was.
            if (picturePath == null)
                return;

            selectedPicturePath = picturePath;

            ImageView iv = this.findViewById(R.id.ivImage);
            BitmapFactory.Options preview = new BitmapFactory.Options();
            preview.inSampleSize = 4; // a quarter of each side is plenty for the preview, and spares the memory
            iv.setImageBitmap(BitmapFactory.decodeFile(picturePath, preview));
        }
    }

    /**
     * Writes a downsampled JPEG copy of source to dest and reports whether it worked. It reads the
     * bounds first, then picks a power-of-two inSampleSize that keeps both sides at least size
     * when the image is that large. Example: for 4000x3000 with size 600 the factor goes 1, 2, 4
     * and stops, since 4000/4/2 = 500 falls below 600, so the copy is decoded at 1000x750. Any
     * exception returns false.
     */
    private boolean saveBitmapToFile(String source, String dest, int size, int quality) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // This pass only fills outWidth and outHeight and returns no pixels. The bounds are
            // wanted at full size, and a larger inSampleSize shrinks them too.
            opt.inJustDecodeBounds = true;
            opt.inSampleSize = 1;

            File f = new File(source);
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, opt);
            fis.close();

            int requiredSize = size;
            int scaleFactor = 1;
            // The factor doubles while halving again would still leave both sides at or above
            // size. With size 50, the same 4000x3000 image reaches 32, giving about 125x93.
            while (opt.outWidth / scaleFactor /2  >= requiredSize
                    && opt.outHeight / scaleFactor /2 >= requiredSize) {
                scaleFactor *= 2;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The second pass decodes real pixels at that sample size, so memory use follows the
            // reduced dimensions rather than the full image.
            options.inSampleSize = scaleFactor;
            fis = new FileInputStream(f);
            Bitmap b = BitmapFactory.decodeStream(fis, null, options);
            fis.close();

            File new_file = new File(dest);
            OutputStream outStream = new FileOutputStream(new_file);
            // The output is always JPEG whatever the source format. Quality runs from 0 to 100: 80
            // for the full copy and 40 for the thumbnail.
            b.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
            outStream.close();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs for the full-size transfer only, or for a submit that could not start it. Both the
     * error path and completion reset the sending flag, dismiss progress and remove the local temp
     * files.
     */
    private class UploadListener implements TransferListener {
        /**
         * Called by TransferUtility when the full-size transfer fails, and called directly by the
         * submit handler with id 0. Clearing the flag allows a new submit, and the typed text and
         * chosen image are left in place so the user can retry.
         */
        public void onError(int id, Exception e) {
            still_sending = false;
            if (progress != null)
                progress.dismiss();

            if (temp_file_name.length() > 0) {
                File f = new File(temp_file_name);
                f.delete();
            }

            if (temp_file_name_thumb.length() > 0) {
                File f = new File(temp_file_name_thumb);
                f.delete();
            }

            float scale = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());

            AlertDialog.Builder builder = new AlertDialog.Builder(local_context);
            RelativeLayout rl = new RelativeLayout(local_context);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            rlp.topMargin = Math.round(30f * scale);
            TextView tv = new TextView(local_context);
            tv.setText("The image upload has failed. Please, try again later.");
            tv.setTypeface(null, Typeface.BOLD);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            rl.addView(tv, rlp);
            builder.setView(rl);
            builder.setCancelable(true);
            builder.setNeutralButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Byte counts are not used; the dialog shows only a wait message.
         */
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

        }

        public void onStateChanged(int id, TransferState newState) {
            // Only completion is acted on. The temp files are removed before posting because the
            // finished upload no longer needs them.
            if (TransferState.COMPLETED.equals(newState)) {
                still_sending = false;
                if (progress != null)
                    progress.dismiss();

                if (temp_file_name.length() > 0) {
                    File f = new File(temp_file_name);
                    f.delete();
                }

                if (temp_file_name_thumb.length() > 0) {
                    File f = new File(temp_file_name_thumb);
                    f.delete();
                }

                // The post links the full-size URL. If adding the post fails, the image stays
                // uploaded, a dialog is shown and the screen stays open.
                if (!item.addDiscussionPost(comment_text, s3url, null, local_context)) {
                    float scale = SynchronizerService.getAdjustedDensity(local_context.getResources().getDisplayMetrics());

                    AlertDialog.Builder builder = new AlertDialog.Builder(local_context);
                    RelativeLayout rl = new RelativeLayout(local_context);
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    rlp.topMargin = Math.round(30f * scale);
                    TextView tv = new TextView(local_context);
                    tv.setText("Couldn't post the message. Please, try again later.");
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    rl.addView(tv, rlp);
                    builder.setView(rl);
                    builder.setCancelable(true);
                    builder.setNeutralButton("Close",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    finish();
                }
            }
        }
    }
}
