/*
 * Adds static click handling for Items to a MergeAdapter. onItemClick decides the action: an item
 * with a "Should Open Website" field and a Website URL opens that URL, PDFs through the Google
 * Docs viewer and "sebc-" schemes first through ParentActivity; any other item shows
 * ItemDetailFragment in a ParentActivity, or ItemDetailActivity elsewhere. The view and list
 * listener factories both delegate to it.
 */
package com.lanreno.universal.template.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lanreno.universal.template.activities.ItemDetailActivity;
import com.lanreno.universal.template.activities.ParentActivity;
import com.lanreno.universal.template.activities.detail.ItemDetailFragment;
import com.lanreno.universal.template.models.raw.Field;
import com.lanreno.universal.template.models.raw.Item;
import com.commonsware.cwac.merge.MergeAdapter;

public class ItemMergeAdapter extends MergeAdapter {

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reports every row as enabled whatever isEnabled says for a single position.
        return true;
    }

    /**
     * Instance access to the static factory; each call returns a new listener.
     */
    public AdapterView.OnItemClickListener getAnOnItemClickListener(){
        return getOnItemClickListener();
    }


    public static View.OnClickListener getOnClickListener(final Item item)
    {
        Log.e("IMA", "Creating OnClickListener for " + item.name);
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("IMA", "onClick " + item.name);
                onItemClick(item, v.getContext());
            }
        };
    }

    public static void onItemClick(Item item, Context context) {
        // Both fields must be present to open a website; the flag field is only checked for
        // presence, not for its value.
        Field openWebsite = item.getRawField("Should Open Website", context);
        String websiteURL = (String)item.getField("Website", context);

        if(openWebsite != null && websiteURL != null)
        {
            Log.e("IMA", "==== ==== URL: " + websiteURL);
            Uri uri;
            if(websiteURL.endsWith(".pdf")) {
                uri = Uri.parse("https://docs.google.com/gview?embedded=true&url=" + websiteURL);
            } else {
                uri = Uri.parse(websiteURL);
            }
            // Exact class equality, so a subclass of ParentActivity does not count as the parent
            // here.
            boolean isParent = context.getClass().equals(ParentActivity.class);
            boolean openInParent = false;

            // Schemes containing "sebc-" go to the ParentActivity first. A false result, or a URL
            // without a scheme, falls back to the chooser.
            if(isParent && uri.getScheme() != null && uri.getScheme().contains("sebc-")){
                openInParent = ((ParentActivity)context).openUri(uri);
            }

            if(!openInParent){
                context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), "Send URL Using:"));
            }
        }
        else {
            Log.e("IMA", "here (onItemClick)? " + context);
            // A context that is not a ParentActivity throws ClassCastException on the cast, and
            // the catch opens ItemDetailActivity with the item id as the "itemId" extra instead.
            try {
                ((ParentActivity)context).switchToFragment(new ItemDetailFragment(item._id), false);
            } catch(ClassCastException e1) {
                Log.e("IMA", "Can't get the fragment manager with this");
                Intent i = new Intent(context, ItemDetailActivity.class);

                i.putExtra("itemId", item._id);

                context.startActivity(i);
            }

        }
    }

    public static AdapterView.OnItemClickListener getOnItemClickListener()
    {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.e("IMA", "onItemClick? " + position);
                // The adapter's item at that position must be an Item, or this cast throws.
                Item item = (Item)parent.getAdapter().getItem(position);
                ItemMergeAdapter.onItemClick(item, parent.getContext());
            }
        };
    }
}
