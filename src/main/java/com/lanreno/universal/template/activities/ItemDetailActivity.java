package com.lanreno.universal.template.activities;

import android.os.Bundle;

import com.lanreno.universal.template.activities.detail.ItemDetailFragment;

/**
 * Shows one item's detail screen, for callers that are not a ParentActivity themselves. The item
 * comes in the extra "itemId".
 */
public class ItemDetailActivity extends ParentActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		switchToFragment(new ItemDetailFragment(getIntent().getStringExtra("itemId")), true);
	}
}
