/*
 * Fills a ListView created in code with search results or bookmarked items. handleIntent runs from
 * onCreate and onNewIntent: a VIEW intent opens the detail screen for the item id in its data, and
 * a SEARCH intent turns the query into a case-insensitive pattern, scans every item's names and
 * fields, removes duplicates by id and sorts the results by name. onResume runs after both of
 * these and, when the intent carries the "items-mine" extra, lists every item whose bookmark
 * preference is true under a heading. Both kinds of list use the same item click listener from
 * ItemMergeAdapter.
 */
package com.lanreno.universal.template.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanreno.universal.template.data.SynchronizerService;
import com.lanreno.universal.template.models.raw.Field;
import com.lanreno.universal.template.models.raw.Item;
import com.lanreno.universal.template.views.ItemListAdapter;
import com.lanreno.universal.template.views.ItemMergeAdapter;
import com.lanreno.universal.template.views.ItemRowHeading;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity that handles search intents
 */
public class SearchableActivity extends Activity {

    /**
     * Created lazily so that setContentView in onCreate and the later adapter calls all work on
     * the same instance.
     */
    private ListView mListView;

    protected ListView getListView() {
        if (mListView == null) {
            mListView = new ListView(this);
        }
        return mListView;
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter once headers or footers are added;
     * this returns the inner adapter in that case.
     */
    protected ListAdapter getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
        } else {
            return adapter;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ListView listView = getListView();
        setContentView(listView);

        Log.e("SA", "setting on-click!");
        // Set once here; it covers both the search adapter and the bookmark merge adapter assigned
        // later.
        listView.setOnItemClickListener(ItemMergeAdapter.getOnItemClickListener());

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets onResume, which runs next, see the new action instead
        // of the old one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {

            // The intent's data string is passed on as the item id.
            Intent detailIntent = new Intent(this, ItemDetailActivity.class);
        detailIntent.putExtra("itemId", intent.getDataString());
        startActivity(detailIntent);

        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            ItemListAdapter adapter = new ItemListAdapter(true);

            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.e("SA","query = "+query);

            // The first alternative matches a word not preceded by a quote; the second matches the
            // text right after a quote up to the next quote. Because the query is wrapped in
            // quotes below, an unquoted query such as red car yields the single match red car,
            // while red "big dog" car yields "red ", "big dog" and "car".
            Pattern p = Pattern.compile("(?<!\")\\b\\w+\\b|(?<=\")\\b[^\"]+", Pattern.CASE_INSENSITIVE); // single words, or phrases in quotes
            Matcher matcher = p.matcher("\""+query+"\"");

            List<String> matches = new ArrayList<String>();
            while (matcher.find()) {
                // Pattern.quote makes characters such as ( or * in the query match literally.
                matches.add(Pattern.quote(matcher.group()));
            }

            Collection<Item> all = Item.getAll(this);
            // Keyed by _id, so an item matched by several fields is listed only once.
            HashMap<String, Item> found = new HashMap<String, Item>(); // one entry per item id

            // The alternation matches when any one term appears. An empty query gives no terms,
            // and the empty pattern then matches every text.
            Pattern toker = Pattern.compile(TextUtils.join("|", matches), Pattern.CASE_INSENSITIVE);
            for (Item item : all) {

                // A null category list still passes; only an empty list excludes the item.
                if (item.getCategoryIds() != null && item.getCategoryIds().size() == 0) { // skip items with an empty category list
                    continue;
                }
                if (!item.includeInSearch(this)) {
                    continue;
                }
                // The name, the sortable name and then the fields are checked in order; the first
                // hit records the item and moves on to the next item.
                if (item.name != null && !"".equals(item.name) && toker.matcher(item.name).find()) {
                    found.put(item._id, item);
                    continue;
                }
                if (item.sortableName != null && !"".equals(item.sortableName) && toker.matcher(item.sortableName).find()) {
                    found.put(item._id, item);
                    continue;
                }
                if (item.fields != null) {
                    // Stops at the first field whose name or value matches.
                    for (Field field : item.fields) {
                        if (field.name != null && !"".equals(field.name)&& toker.matcher(field.name).find()) {
                            found.put(item._id, item);
                            break;
                        } else if (field.value != null && !"".equals(field.value)&& toker.matcher(field.value).find()) {
                            // This continue skips only this field; the loop goes on to the item's
                            // remaining fields.
                            if ("url".equals(field.type) && field.value.indexOf("s3.amazonaws.com") > 0) { // don't match on stored file URLs
                                continue;
                            }
                            found.put(item._id, item);
                            break;
                        }
                    }
                }
            }

            // HashMap order is arbitrary, hence the sort by name.
            List<Item> results = new ArrayList<Item>(found.values());
            Collections.sort(results, Item.sortByNameOnly);
            adapter.addItems(results);
            setListAdapter(adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes this screen; other menu items are not handled here.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getActionBar returns null when the theme has no action bar.
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        final Intent intent = getIntent();

        // These actions were already handled in handleIntent before onResume ran.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEARCH.equals(intent.getAction())) { // handled in handleIntent

        } else if ("items-mine".equals(intent.getStringExtra("items-mine"))) { // show the items the user has bookmarked

            // This list is rebuilt on every resume, so bookmarks changed on the detail screen show
            // up when the user comes back.
            SharedPreferences sp = getSharedPreferences("bookmarks", MODE_PRIVATE);

            Iterator<String> keysIt = sp.getAll().keySet().iterator();

            List<Item> bookmarked = new ArrayList<Item>();

            while (keysIt.hasNext()) {
                String key = keysIt.next();
                // Keys stored as false are bookmarks that were removed, so they are skipped.
                boolean value = sp.getBoolean(key, false);
                if (value)
                    bookmarked.add(Item.get(key, this));
            }

            ItemMergeAdapter merge_adap = new ItemMergeAdapter();
            if (bookmarked.size() > 0) {
                // Uses the app style text when present and falls back to "My Bookmarks".
                String bookmarks_title = (String) SynchronizerService.getApp(this).getStyles("Application", "My Bookmarks Title");
                if (bookmarks_title == null)
                    bookmarks_title = "My Bookmarks";

                merge_adap.addView(new ItemRowHeading(this, bookmarks_title));

                Collections.sort(bookmarked, Item.sortByNameOnly);
                ItemListAdapter item_adapter = new ItemListAdapter(true);
                item_adapter.addItems(bookmarked);

                merge_adap.addAdapter(item_adapter);
            } else {
                // With no true bookmarks, a heading alone serves as the empty state.
                merge_adap.addView(new ItemRowHeading(this, "No Bookmarks"));
            }
            setListAdapter(merge_adap);

        }
    }
}
