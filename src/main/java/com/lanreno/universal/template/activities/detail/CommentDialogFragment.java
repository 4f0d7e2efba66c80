/*
 * Builds an alert dialog around one text field and reports OK or Cancel to the listener. The title
 * asks for a comment, or names the post as a reply when the post constructor was used. The
 * listener reads the typed text through getComment and the target through the public item and post
 * fields. Both constructors set those fields before the dialog exists, but the text field exists
 * only after onCreateDialog runs.
 */
package com.lanreno.universal.template.activities.detail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.lanreno.universal.template.models.raw.DiscussionPost;
import com.lanreno.universal.template.models.raw.Item;

/**
 * Asks for the text of a new discussion post on an item, or of a reply to a post, and hands it to
 * the listener.
 */
public class CommentDialogFragment extends DialogFragment {

	public interface Listener {
		void onCommentDialogPositiveClick(CommentDialogFragment dialog);

		void onCommentDialogNegativeClick(CommentDialogFragment dialog);
	}

	private Listener listener;
	private EditText commentText;
	public Item item;
	public DiscussionPost post;

	public CommentDialogFragment(Listener listener, Item item) {
		this.listener = listener;
		this.item = item;
	}

	/**
	 * A reply to the post, on the post's own item.
	 */
	public CommentDialogFragment(Listener listener, DiscussionPost post) {
		// Item.get looks up the item from the post's item value, so a reply carries both the post
		// and the item it belongs to.
		this(listener, Item.get(post.getItem(), null));
		this.post = post;
	}

	public String getComment() {
		// Throws NullPointerException if called before onCreateDialog has created the field, so it
		// is meant for the button callbacks.
		return commentText.getText().toString();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		commentText = new EditText(getActivity());
		commentText.setHint("Comment");
		// Reply wording appears only when post is non-null, which only the post constructor sets.
		return new AlertDialog.Builder(getActivity())
				.setTitle(post == null ? "Leave a Comment" : "Reply to " + post.getName())
				.setView(commentText)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onCommentDialogPositiveClick(CommentDialogFragment.this);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onCommentDialogNegativeClick(CommentDialogFragment.this);
					}
				})
				.create();
	}
}
