package com.lanreno.universal.template.activities.detail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.lanreno.universal.template.models.raw.Item;

/**
 * Asks for a rating of one to five stars and written feedback on an item, and hands them to the
 * listener to save.
 */
public class FeedbackDialogFragment extends DialogFragment {

	public interface Listener {
		void onFeedbackDialogPositiveClick(FeedbackDialogFragment dialog);

		void onFeedbackDialogNegativeClick(FeedbackDialogFragment dialog);
	}

	private Listener listener;
	private RatingBar ratingBar;
	private EditText feedbackText;
	public Item item;

	public FeedbackDialogFragment(Listener listener, Item item) {
		this.listener = listener;
		this.item = item;
	}

	/**
	 * Fills the fields with the item's saved feedback and rating; before the dialog has fields,
	 * onCreateDialog does it.
	 */
	public void setFeedback() {
		if (feedbackText != null) {
			feedbackText.setText(item.getFeedback(feedbackText.getContext()));
			ratingBar.setRating(item.getRating(ratingBar.getContext()));
		}
	}

	public String getFeedback() {
		return feedbackText.getText().toString();
	}

	/**
	 * The stars given, or 0 when none are.
	 */
	public int getRating() {
		return (int) ratingBar.getRating();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		ratingBar = new RatingBar(getActivity());
		ratingBar.setNumStars(5);
		ratingBar.setStepSize(1);
		layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		feedbackText = new EditText(getActivity());
		feedbackText.setHint("Feedback");
		layout.addView(feedbackText);
		setFeedback();
		return new AlertDialog.Builder(getActivity())
				.setTitle("Feedback")
				.setView(layout)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onFeedbackDialogPositiveClick(FeedbackDialogFragment.this);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onFeedbackDialogNegativeClick(FeedbackDialogFragment.this);
					}
				})
				.create();
	}
}
