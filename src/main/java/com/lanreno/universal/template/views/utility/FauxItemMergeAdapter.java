/*
 * An ItemMergeAdapter whose click listener comes from a public field, which callers assign
 * directly; it stays null until set.
 */
package com.lanreno.universal.template.views.utility;

import android.widget.AdapterView;

import com.lanreno.universal.template.views.ItemMergeAdapter;

public class FauxItemMergeAdapter extends ItemMergeAdapter {
	
	public AdapterView.OnItemClickListener listener;
	
	@Override
	public AdapterView.OnItemClickListener getAnOnItemClickListener() {
		return listener;
	}

}
