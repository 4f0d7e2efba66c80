/*
 * Lets the user change the LinkedIn text, bio and password of a stored profile, and optionally
 * replace its photo. onCreate loads the Item and Profile named by intent extras, fills the form
 * and wires three buttons. Picking a photo goes through onActivityResult, which records
 * selectedPicturePath and shows a preview. Submit checks the input, then either calls
 * Profile.updateProfile at once or shrinks the photo into a temp JPEG, uploads it to S3 and lets
 * UploadListener call updateProfile with the new URL once the transfer completes. The click
 * handler and the listener share still_sending, progress, temp_file_name, s3url and the captured
 * texts, so Submit must set them before the upload starts.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.lanreno.universal.template.models.raw.Profile;
import com.lanreno.universal.template.views.utility.SebcWebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class UpdateProfileActivity extends Activity {

	/**
	 * Request code passed to startActivityForResult by the photo button and checked again in
	 * onActivityResult; both uses must keep the same value.
	 */
	private static int RESULT_LOAD_IMAGE = 1;

	/**
	 * Stays empty until a picture is picked, and Submit treats a blank value as "no new photo".
	 */
	private String selectedPicturePath = "";
	private String user_name = "";
    private String app_slug = "";
    private Item item = null;
    private Profile profile = null;
    /**
     * Set true just before the upload starts and cleared by both UploadListener outcomes; while it
     * is true, Submit clicks return at once, so a second upload cannot begin.
     */
    private boolean still_sending = false;
    /**
     * Created by Submit only for the photo path and dismissed only by UploadListener.
     */
    private ProgressDialog progress = null;
    private Context local_context = null;
    /**
     * Path of the downsampled JPEG written before the upload; each UploadListener outcome deletes
     * it when the path is non-empty.
     */
    private String temp_file_name = "";
	/**
	 * The three texts are captured when Submit is clicked, so the listener, which runs later,
	 * sends the same values the user submitted even if the fields change meanwhile.
	 */
	private String linkedin_text = "";
	private String password_text = "";
	private String bio_text = "";
	/**
	 * Public URL of the uploaded object, built from the same key as the upload call and handed to
	 * updateProfile after the transfer completes.
	 */
	private String s3url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_profile);
		setTitle("");

		// Save the context for later use...
		local_context = this;

        // Extract the user name and app slug from the intent...
        user_name = getIntent().getStringExtra("USER_NAME");
        // Both names become part of the temp file name and the S3 key, so each upload is stored
        // under the app slug and the user.
        app_slug = getIntent().getStringExtra("APP_SLUG");

		// Get the item data...
		String item_id = getIntent().getStringExtra("ITEM_ID");
        // The rest of onCreate reads item and profile directly, so the caller must pass ids that
        // Item.get and Profile.get can resolve.
        item = Item.get(item_id, this);

		// Get the profile data...
		String profile_id = getIntent().getStringExtra("PROFILE_ID");
        profile = Profile.get(profile_id, this);

		// Set the background color...
		LinearLayout glContainer = (LinearLayout) findViewById(R.id.Layout);
		glContainer.setBackgroundColor(Color.parseColor("#5C8138"));

		// Set the background of the LinkedIn text field...
		EditText etLinkedinData = (EditText) findViewById(R.id.LinkedInContent);
		etLinkedinData.setBackgroundResource(R.drawable.text_field);
		// Populate with the previously entered value (if any)...
		if (profile.getLinkedin() != null) etLinkedinData.setText(profile.getLinkedin());

		// Set the background of the Password text field...
		EditText etPassword = (EditText) findViewById(R.id.PasswordContent);
		// The password field is never pre-filled; it stays empty unless the user types a new one.
		etPassword.setBackgroundResource(R.drawable.text_field);

		// Set the background of the Bio text field...
		EditText etBio = (EditText) findViewById(R.id.BioContent);
		etBio.setBackgroundResource(R.drawable.text_field);
		// Populate with the previously entered value (if any)...
		if (profile.getBio() != null) etBio.setText(profile.getBio());

		// Set the color of the label for Name...
		TextView tvNameLabel = (TextView) findViewById(R.id.NameLabel);
		tvNameLabel.setTextColor(Color.WHITE);
		// Set the value of the label for Name...
		tvNameLabel.setText(item.getName());

		// Set the color of the label for LinkedIn...
		TextView tvLinkedinLabel = (TextView) findViewById(R.id.LinkedInLabel);
		tvLinkedinLabel.setTextColor(Color.WHITE);

		// Set the color of the label for Bio...
		TextView tvBioLabel = (TextView) findViewById(R.id.BioLabel);
		tvBioLabel.setTextColor(Color.WHITE);

		// Set the color of the label for Password...
		TextView tvPasswordLabel = (TextView) findViewById(R.id.PasswordLabel);
		tvPasswordLabel.setTextColor(Color.WHITE);

		// Show the profile image (or the default one) in a transparent webview...
		WebView wvDetaillImage = (WebView) findViewById(R.id.ivImage);
		Context wvContext = wvDetaillImage.getContext();
		String image_source = profile.getImage_url();  
		// A profile with no image URL falls back to the default drawable bundled with the app.
		if (image_source == null || image_source.length() == 0) image_source = "file:///android_res/drawable/profile_default.png";
		// The URL is HTML-escaped before going into the src attribute, so a quote or ampersand in
		// it stays inside the attribute.
		wvDetaillImage.loadDataWithBaseURL("file:///android_asset", "<html><body><img style='width:100%' src=\"" + TextUtils.htmlEncode(image_source) + "\"></></body><html>", "text/html", "UTF-8", null);
		// A fully transparent background lets the layout's green color show around the image.
		wvDetaillImage.setBackgroundColor(0x00000000);
		wvDetaillImage.setWebViewClient(new SebcWebViewClient(wvContext));  

		// Compute the adjusted display density...
		float font_density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());

		// Set the image button choose the image...
		Button btnImage = (Button) findViewById(R.id.btnImage);
		btnImage.setTextColor(Color.BLACK);
		btnImage.setTypeface(null, Typeface.BOLD);
		btnImage.setBackgroundResource(R.drawable.item_detail_button);
		btnImage.setGravity(Gravity.CENTER);
		btnImage.setPadding((int) (4 * font_density), (int) (6 * font_density), (int) (4 * font_density), (int) (10 * font_density));
		// The span replaces only the first character (index 0 to 1) with the icon, so the other
		// three spaces keep a gap between icon and label.
		Spannable btnImage_text = new SpannableString("    Change Photo");
		btnImage_text.setSpan(new ImageSpan(getApplicationContext(),R.drawable.icon_profile, 0), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnImage.setText(btnImage_text);
		LinearLayout.LayoutParams button_layout_params = (LinearLayout.LayoutParams) btnImage.getLayoutParams();
		button_layout_params.topMargin = (int) (4 * font_density);
		button_layout_params.bottomMargin = (int) (4 * font_density);
		button_layout_params.leftMargin = (int) (16 * font_density);
		button_layout_params.rightMargin = (int) (16 * font_density);
		btnImage.setLayoutParams(button_layout_params);
		btnImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picked image comes back through onActivityResult with this request code.
				Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	            startActivityForResult(i, RESULT_LOAD_IMAGE);
			}
		});

		// Set the cancel button...
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setBackgroundResource(R.drawable.orange_button);
		btnCancel.setTextColor(Color.WHITE);
		btnCancel.setTypeface(null, Typeface.BOLD);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                // Leaves without sending anything; any picked photo or typed text is dropped.
                finish();
            }
		});

		// Set the submit button...
		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setBackgroundResource(R.drawable.orange_button);
		btnSubmit.setTextColor(Color.WHITE);
		btnSubmit.setTypeface(null, Typeface.BOLD);
		btnSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

                // If we are still sending, bail out...
                if (still_sending) return;

				// Get the LinkedIn value...
				EditText etLinkedinContent = (EditText) findViewById(R.id.LinkedInContent);
				linkedin_text = etLinkedinContent.getText().toString();

				// Get the Bio value...
				EditText etBioContent = (EditText) findViewById(R.id.BioContent);
				bio_text = etBioContent.getText().toString();

				// Get the Password value...
				EditText etPasswordContent = (EditText) findViewById(R.id.PasswordContent);
				password_text = etPasswordContent.getText().toString();

				// Verify the password...
				if (password_text.length() != 0 && password_text.length() < 6) {
					AlertDialog.Builder alert_builder = new AlertDialog.Builder(local_context);
					RelativeLayout rll = new RelativeLayout(local_context);
			        RelativeLayout.LayoutParams rllParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			        rllParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			        rllParams.topMargin = Math.round(30*font_density);
			        TextView answer_text_view = new TextView(local_context);
			        answer_text_view.setText("The password must contain at least 6 characters.");
			        answer_text_view.setTypeface(null, Typeface.BOLD);
			        answer_text_view.setGravity(android.view.Gravity.CENTER);
			        answer_text_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			        rll.addView(answer_text_view, rllParams);
			        alert_builder.setView(rll);
				    alert_builder.setCancelable(true);
				    alert_builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				            dialog.cancel();
				        }  
				    });
				    AlertDialog alert_dialog = alert_builder.create();
				    alert_dialog.show();
				    return;    	        
				} 

                // If no values were changed, skip all actions...
                if (selectedPicturePath.trim().length() == 0 && linkedin_text.trim().length() == 0 && bio_text.trim().length() == 0 && password_text.trim().length() == 0) return;

				// If no image is selected, proceed with the update...
				if (selectedPicturePath.trim().length() == 0) {
					// Without a photo the update runs straight away with a null image URL: success
					// finishes the activity, failure shows an alert and keeps the form open for
					// another try.
					if (!profile.updateProfile(linkedin_text, password_text, bio_text, item, null, local_context)) {
						float font_density = SynchronizerService.getAdjustedDensity(local_context.getResources().getDisplayMetrics());
						AlertDialog.Builder alert_builder = new AlertDialog.Builder(local_context);
						RelativeLayout rll = new RelativeLayout(local_context);
				        RelativeLayout.LayoutParams rllParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				        rllParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				        rllParams.topMargin = Math.round(30*font_density);
				        TextView answer_text_view = new TextView(local_context);
				        answer_text_view.setText("Couldn't update the profile. Please, try again later.");
				        answer_text_view.setTypeface(null, Typeface.BOLD);
				        answer_text_view.setGravity(android.view.Gravity.CENTER);
				        answer_text_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				        rll.addView(answer_text_view, rllParams);
				        alert_builder.setView(rll);
					    alert_builder.setCancelable(true);
					    alert_builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {
					            dialog.cancel();
					        }  
					    });
					    AlertDialog alert_dialog = alert_builder.create();
					    alert_dialog.show();
					} else {
						finish();
					}
					return;    	
				}

                // Verify that the kind of file we're about to send will work...
                if (!selectedPicturePath.toLowerCase().endsWith(".jpg") && !selectedPicturePath.toLowerCase().endsWith(".jpeg") && !selectedPicturePath.toLowerCase().endsWith(".png")) {
                    float font_density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());
                    AlertDialog.Builder alert_builder = new AlertDialog.Builder(v.getContext());
                    RelativeLayout rll = new RelativeLayout(v.getContext());
                    RelativeLayout.LayoutParams rllParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rllParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    rllParams.topMargin = Math.round(30*font_density);
                    TextView answer_text_view = new TextView(v.getContext());
                    answer_text_view.setText("Only JPG/JPEG and PNG images are supported. Please, choose another image.");
                    answer_text_view.setTypeface(null, Typeface.BOLD);
                    answer_text_view.setGravity(Gravity.CENTER);
                    answer_text_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    rll.addView(answer_text_view, rllParams);
                    alert_builder.setView(rll);
                    alert_builder.setCancelable(true);
                    alert_builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert_dialog = alert_builder.create();
                    alert_dialog.show();
                    return;
                }

                // Show a progress dialog while the image is uploading...
                progress = new ProgressDialog(v.getContext());
                progress.setTitle("Uploading the image");
                progress.setMessage("Please wait...");
                progress.setCancelable(false);
                progress.show();
                still_sending = true;

                // Get the current time...
                String current_time = (Long.valueOf(System.currentTimeMillis()/1000).toString());

                // Create the temporary file name...
                temp_file_name = Environment.getExternalStorageDirectory() + "/" + user_name + "-" + current_time + ".JPG";

                // Save the bitmap to the local filesystem...
                if (!saveBitmapToFile(selectedPicturePath, temp_file_name, 600, 80)) {
                    new UploadListener().onError(0, null);
                    return;
                }

                // Set the name of the location on S3 where we'll store the new image...
                s3url = "https://s3.amazonaws.com/example-bucket/" + app_slug + "/profile/" + user_name + "-" + current_time + ".JPG";

                // Upload the newly created file to S3...
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(v.getContext(), "YOUR_COGNITO_IDENTITY_POOL_ID", Regions.US_EAST_1);
                AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);
                // The credentials provider uses the us-east-1 region, and the transfer utility
                // uses this context to track the transfer.
                TransferUtility transferUtility = new TransferUtility(s3Client, v.getContext());

                try {
                    File upload_file = new File(temp_file_name);
                    ObjectMetadata metadata = new ObjectMetadata();
                    metadata.setContentType("image/jpeg");
                    // The content type matches the JPEG written by saveBitmapToFile, and the
                    // PublicRead access control lets the WebView load the stored URL without
                    // credentials.
                    TransferObserver observer = transferUtility.upload("example-bucket", app_slug + "/profile/" + user_name + "-" + current_time + ".JPG", upload_file, metadata, CannedAccessControlList.PublicRead);
                    observer.setTransferListener(new UploadListener());
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while starting the transfer takes the same path as a failed
                    // transfer.
                    new UploadListener().onError(0, e);
                }
            }
		});

	}

	// This method is called when an image is picked...
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	 
	    // Only a successful pick with data is handled; a cancelled pick leaves any earlier choice
	    // and preview in place.
	    if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
	        Uri selectedImage = data.getData();
	        String[] filePathColumn = { MediaStore.Images.Media.DATA };

	        // Asks the media provider for the DATA column, which holds the file path that
	        // saveBitmapToFile later opens.
	        Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
	        cursor.moveToFirst();

	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        String picturePath = cursor.getString(columnIndex);
	        cursor.close();  
	        // A pick with no file path (such as a photo kept only online) leaves the choice as it was.
	        if (picturePath == null) return;

			// Set the remembered path so we can keep track of it...
			selectedPicturePath = picturePath;

	        ImageView deficon = (ImageView) findViewById(R.id.defivImage);
	        BitmapFactory.Options preview = new BitmapFactory.Options();
	        preview.inSampleSize = 4; // a quarter of each side is plenty for the preview, and spares the memory
	        deficon.setImageBitmap(BitmapFactory.decodeFile(picturePath, preview));

            // Also, make sure to override the background of the webview...
            WebView wvDetaillImage = (WebView) findViewById(R.id.ivImage);
            Context wvContext = wvDetaillImage.getContext();
            // Empties the WebView so the old profile image no longer shows over the new preview.
            wvDetaillImage.loadDataWithBaseURL("file:///android_asset", "<html><body></body><html>", "text/html", "UTF-8", null);
	    }
	 
	}

	/**
	 * Reacts to the S3 transfer started by Submit, or to a Submit that could not start it. Both
	 * outcomes reset still_sending, dismiss the progress dialog and remove the temp file.
	 */
	private class UploadListener implements TransferListener {
        @Override
        public void onError(int id, Exception e) {
        	// Resetting the flag first lets the user press Submit again after closing the alert.
        	still_sending = false;
            if (progress != null) progress.dismiss();
            if (temp_file_name.length() > 0) new File(temp_file_name).delete();
			float font_density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());
			AlertDialog.Builder alert_builder = new AlertDialog.Builder(local_context);
			RelativeLayout rll = new RelativeLayout(local_context);
	        RelativeLayout.LayoutParams rllParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        rllParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	        rllParams.topMargin = Math.round(30*font_density);
	        TextView answer_text_view = new TextView(local_context);
	        answer_text_view.setText("The image upload has failed. Please, try again later.");
	        answer_text_view.setTypeface(null, Typeface.BOLD);
	        answer_text_view.setGravity(android.view.Gravity.CENTER);
	        answer_text_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	        rll.addView(answer_text_view, rllParams);
	        alert_builder.setView(rll);
		    alert_builder.setCancelable(true);
		    alert_builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		        }  
		    });
		    AlertDialog alert_dialog = alert_builder.create();
		    alert_dialog.show();
        }

        /**
         * Progress is not reported; the dialog only shows its fixed text.
         */
        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
        	// Only the COMPLETED state is acted on; every other state change is ignored here.
        	if (TransferState.COMPLETED.equals(newState)) {
            	still_sending = false;
                if (progress != null) progress.dismiss();
                if (temp_file_name.length() > 0) new File(temp_file_name).delete();
				// The profile is updated only after the image is stored, passing s3url as the new
				// image location together with the texts captured at Submit.
				if (!profile.updateProfile(linkedin_text, password_text, bio_text, item, s3url, local_context)) {
					float font_density = SynchronizerService.getAdjustedDensity(local_context.getResources().getDisplayMetrics());
					AlertDialog.Builder alert_builder = new AlertDialog.Builder(local_context);
					RelativeLayout rll = new RelativeLayout(local_context);
			        RelativeLayout.LayoutParams rllParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			        rllParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			        rllParams.topMargin = Math.round(30*font_density);
			        TextView answer_text_view = new TextView(local_context);
			        answer_text_view.setText("Couldn't update the profile. Please, try again later.");
			        answer_text_view.setTypeface(null, Typeface.BOLD);
			        answer_text_view.setGravity(android.view.Gravity.CENTER);
			        answer_text_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			        rll.addView(answer_text_view, rllParams);
			        alert_builder.setView(rll);
				    alert_builder.setCancelable(true);
				    alert_builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				            dialog.cancel();
				        }  
				    });
				    AlertDialog alert_dialog = alert_builder.create();
				    alert_dialog.show();
				} else {
			        WebView wvDetaillImage = (WebView) findViewById(R.id.ivImage);
			        Context wvContext = wvDetaillImage.getContext();
			        String image_source = s3url;  
			        if (image_source == null || image_source.length() == 0)
							image_source = "file:///android_res/drawable/profile_default.png";
					// Shows the uploaded image from its S3 URL, scaled to fit, just before the
					// activity finishes.
					wvDetaillImage.loadDataWithBaseURL("file:///android_asset", "<html><body><img style='height:100%;width:100%;object-fit:contain' src=\"" + TextUtils.htmlEncode(image_source) + "\"></></body><html>", "text/html", "UTF-8", null);
					wvDetaillImage.setBackgroundColor(0x00000000);
					wvDetaillImage.setWebViewClient(new SebcWebViewClient(wvContext));  
					finish();
				}
            }
        }

    }

	// Downsamples the source image by powers of two and writes it as a JPEG...
	private boolean saveBitmapToFile(String source_file, String target_file, int sizeLimit, int quality) {
		try {

			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// This pass reads only the width and height into bounds, without decoding any pixels.
			bounds.inJustDecodeBounds = true;
			bounds.inSampleSize = 1; // full-size bounds: a larger sample size shrinks them too
			File file = new File(source_file);
			FileInputStream is = new FileInputStream(file);
			BitmapFactory.decodeStream(is, null, bounds);
			is.close();

			int sampleSize = 1;
			while (true) {
				// Doubles the sample size while halving once more still keeps both sides at or
				// above sizeLimit. For 4000x3000 and 600: at 1 the halved sides are 2000 and 1500,
				// so 2; at 2 they are 1000 and 750, so 4; at 4 the width gives 500, so the loop
				// stops and the image decodes at 1000x750.
				if (((bounds.outWidth/sampleSize)/2 < sizeLimit) || ((bounds.outHeight/sampleSize)/2 < sizeLimit)) break;
				sampleSize *= 2;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The second decode reads the pixels, reduced by the chosen power of two on each side.
			options.inSampleSize = sampleSize;
			is = new FileInputStream(file);
			Bitmap img = BitmapFactory.decodeStream(is, null, options);
			is.close();
			File outputfile = new File(target_file);
			OutputStream fos = new FileOutputStream(outputfile);
			// Always writes JPEG, whatever the source format, at the given quality out of 100.
			img.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.close();

			return true;
        } catch (Exception e) {
        	// Any exception, including an unreadable source or an unwritable target, is reported
        	// only as false; the caller then runs the upload error path.
        	return false;
		}
	}

}
