/*
 * Collects the title and details of a new discussion topic for the category whose id arrives in
 * the launching Intent. Submit passes both texts to Category.createNewDiscussionTopic; when it
 * returns true the screen closes, and when it returns false an error dialog appears and the form
 * stays open for another try. Cancel closes the screen without submitting.
 */
package com.lanreno.universal.template.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanreno.universal.template.R;
import com.lanreno.universal.template.data.SynchronizerService;
import com.lanreno.universal.template.models.raw.Category;

public class NewTopicActivity extends Activity {
    private String user_name = "";
    private String app_slug = "";
    /**
     * Resolved once in onCreate and used by the Submit handler.
     */
    private Category category = null;
    /**
     * Holds the activity itself; it serves as the context for the category call and the error
     * dialog.
     */
    private Context local_context = null;
    private String topic_text = "";
    private String details_text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_topic);
        setTitle("");

        //Store local context
        this.local_context = this;

        //Pull out user, app_slug, category
        Intent intent = getIntent();
        // A missing extra gives null, which replaces the empty-string default.
        this.user_name = intent.getStringExtra("USER_NAME");
        this.app_slug = intent.getStringExtra("APP_SLUG");
        String category_id = intent.getStringExtra("CATEGORY_ID");
        // The category is looked up from the id extra; the Submit handler calls a method on
        // whatever this returns.
        this.category = Category.get(category_id, NewTopicActivity.this);

        //Set Cancel button to cancel and exit the page
        final Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        //Set Submit button to submit and exit the page
        final Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The texts are read at tap time and kept in fields before the call.
                EditText new_topic_content =  (EditText) findViewById(R.id.NewTopicContent);
                NewTopicActivity.this.topic_text = new_topic_content.getText().toString();

                EditText topic_details_content =  (EditText) findViewById(R.id.TopicDetailsContent);
                NewTopicActivity.this.details_text = topic_details_content.getText().toString();

                // The call runs inside the click handler, so the screen waits until it returns;
                // its boolean alone decides between showing the error and closing.
                if(!NewTopicActivity.this.category.createNewDiscussionTopic(NewTopicActivity.this.topic_text,
                        NewTopicActivity.this.details_text, NewTopicActivity.this.local_context)) {

                    //Show error message
                    float density = SynchronizerService.getAdjustedDensity(local_context.getResources().getDisplayMetrics());
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewTopicActivity.this.local_context);

                    RelativeLayout dialogLayout = new RelativeLayout(local_context);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    params.topMargin = Math.round(30f * density);
                    TextView titleText = new TextView(local_context);
                    titleText.setText("Couldn't create new topic. Please, try again later.");
                    titleText.setTypeface(null, Typeface.BOLD);
                    titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                    dialogLayout.addView(titleText, params);
                    builder.setView(dialogLayout);
                    builder.setCancelable(true);
                    // Closing the dialog leaves both texts in place so the user can submit again.
                    builder.setNeutralButton("Close",  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int id) {
                            di.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    // On success the activity closes without setting a result.
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
