/*
 * Shows one text field filled with the item's stored notes and passes Save or Cancel to the
 * listener. The listener reads the edited text through getNotes and the target through the public
 * item field. onCreateDialog creates the field and then fills it through setNotes. Before that,
 * setNotes does nothing because of its null check, and getNotes would throw.
 */
package com.lanreno.universal.template.activities.detail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.lanreno.universal.template.models.raw.Item;

/**
 * Edits the user's notes on an item and hands them to the listener to save.
 */
public class NotesDialogFragment extends DialogFragment {

	public interface Listener {
		void onNotesDialogPositiveClick(NotesDialogFragment dialog);

		void onNotesDialogNegativeClick(NotesDialogFragment dialog);
	}

	private Listener listener;
	private EditText notesText;
	public Item item;

	public NotesDialogFragment(Listener listener, Item item) {
		this.listener = listener;
		this.item = item;
	}

	/**
	 * Fills the field with the item's saved notes; before the dialog has a field, onCreateDialog
	 * does it.
	 */
	public void setNotes() {
		if (notesText != null) {
			notesText.setText(item.getNotes(notesText.getContext()));
		}
	}

	public String getNotes() {
		return notesText.getText().toString();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		notesText = new EditText(getActivity());
		notesText.setHint("Notes");
		// This call must come after notesText is created, because setNotes skips its work while
		// the field is null, which would leave the field empty.
		setNotes();
		return new AlertDialog.Builder(getActivity())
				.setTitle("Notes")
				.setView(notesText)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onNotesDialogPositiveClick(NotesDialogFragment.this);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onNotesDialogNegativeClick(NotesDialogFragment.this);
					}
				})
				.create();
	}
}
