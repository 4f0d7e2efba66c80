/*
 * Shows a list of content items, with an optional map alternative, for one source picked by the
 * fragment arguments. The source is a custom-screen block, a comma-separated list of category ids,
 * a single category id, or a numbered special mode (notes and bookmarks, settings, push
 * subscriptions, my events, notes only). onCreate reads the arguments, and onCreateView resolves
 * them into the categories list and inflates one of three layouts. onResume or a tab selection
 * then calls setAdapterAtPosition, which builds an ItemMergeAdapter of headings and item lists for
 * the selected category. When there is more than one category, each becomes an action-bar tab with
 * this fragment as listener, and the map, when used, is filled from the selected category's item
 * locations. A receiver registered between onResume and onPause rebuilds the current adapter when
 * data-load broadcasts arrive.
 */
package com.lanreno.universal.template.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.lanreno.universal.template.R;
import com.lanreno.universal.template.activities.detail.ItemDetailFragment;
import com.lanreno.universal.template.data.MessageReceivingService;
import com.lanreno.universal.template.data.SynchronizerService;
import com.lanreno.universal.template.models.raw.App;
import com.lanreno.universal.template.models.raw.Block;
import com.lanreno.universal.template.models.raw.Category;
import com.lanreno.universal.template.models.raw.CustomScreen;
import com.lanreno.universal.template.models.raw.Field;
import com.lanreno.universal.template.models.raw.Item;
import com.lanreno.universal.template.models.raw.Profile;
import com.lanreno.universal.template.models.raw.Topic;
import com.lanreno.universal.template.views.ItemListAdapter;
import com.lanreno.universal.template.views.ItemMergeAdapter;
import com.lanreno.universal.template.views.ItemRow;
import com.lanreno.universal.template.views.ItemRowHeading;
import com.lanreno.universal.template.views.utility.FauxItem;
import com.lanreno.universal.template.views.utility.FauxItemMergeAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MapListActivity extends UTFragment implements ActionBar.TabListener {

	/**
	 * Adapters stored by setAdapterAtPosition, keyed by tab position; the whole array is replaced
	 * with an empty one when a data broadcast arrives.
	 */
	SparseArray<ItemMergeAdapter> adapters;
	/**
	 * Position of the adapter last placed on the list, starting at 0; a repeat call for the same
	 * position keeps the list's scroll offset.
	 */
	int currentPosition;
	
	/**
	 * Only set for the map layout; child 0 shows the map and child 1 the list, as the menu toggle
	 * relies on.
	 */
	ViewFlipper vf;
	MapView mv;
	ListView lv;
	/**
	 * Sub view of the chat layout only; null for the other layouts.
	 */
	LinearLayout sv;
	/**
	 * Root view in the plain and chat layouts, and the list container inside the flipper layout;
	 * onTabSelected compares the flipper's current child with it to tell map from list.
	 */
	RelativeLayout rl;
	/**
	 * Cached by setUpMapIfNeeded; it stays null until a map is first obtained, so the lookup runs
	 * at most once after success.
	 */
	private GoogleMap mMap;
	
	IntentFilter dataFilter;
	
	/**
	 * Default colors are set in onCreateView and then overridden from the app's style values when
	 * present.
	 */
	int dividerColor;
	int backgroundColor;
	
	/**
	 * Set from the SPECIAL_MODE argument, defaulting to -1 when the key is absent and staying 0
	 * when there are no arguments; any value above 0 makes setAdapterAtPosition ignore categories
	 * and build a special-mode adapter.
	 */
	private int specialMode;
	private String customScreenId;
	private String blockId;
	private String categoryId;
	/**
	 * Comma-separated category ids from the CATEGORY_ARRAY argument; onCreateView gives it
	 * priority over block and category id.
	 */
	private String categoriesLine;
	private String itemStyle;
	private String itemTitle;
	/**
	 * Bundle keys shared by the newInstance factories and readArguments.
	 */
	public static final String SPECIAL_MODE = "specialMode";
	public static final String CUSTOM_SCREEN_ID = "customScreenID";
	public static final String BLOCK_ID = "blockID";
	public static final String CATEGORY_ARRAY = "categoryArray";
	public static final String ITEM_STYLE = "itemStyle";
	public static final String ITEM_TITLE = "itemTitle";
	public static final String CATEGORY_ID = "categoryID";
	
	/**
	 * Categories to show; with more than one, checkForTabs makes a tab for each non-null entry,
	 * and tab positions index into this list.
	 */
	List<Category> categories;
	
	/**
	 * Adapter index of the last clicked row; onResume re-renders only that row, then resets it to
	 * -1 so the next resume rebuilds the adapter.
	 */
	int selectedIndex = -1;
	/**
	 * Tab position remembered by onTabSelected so that checkForTabs can reselect it when the tabs
	 * are rebuilt.
	 */
	int selectedTab = -1;
	/**
	 * True only when the item style or block list style is exactly "map"; it selects the flipper
	 * layout, adds the menu toggle and enables the map lifecycle work in onResume.
	 */
	boolean doMapButton = false;
	/**
	 * Only a block can turn this on; it switches createAdapterForCategory to time-bucketed event
	 * sections.
	 */
	boolean upcomingOnly = false;
	
	private static int NEW_TOPIC_ICON_ID = 200;
	
	/**
	 * Builds a fragment for a special mode; modes 1 to 5 have adapters in
	 * createAdapterForSpecialMode.
	 */
	public static MapListActivity newInstance(int mode) {
		MapListActivity mla = new MapListActivity();
		Bundle b = new Bundle();
		b.putInt(SPECIAL_MODE, mode);
		mla.setArguments(b);
		return mla;
	}
	
	/**
	 * Builds a fragment that resolves its categories, title, ad and list style from one block of a
	 * custom screen.
	 */
	public static MapListActivity newInstance(String customScreenId, String blockId) {
		MapListActivity mla = new MapListActivity();
		Bundle b = new Bundle();
		b.putString(CUSTOM_SCREEN_ID, customScreenId);
		b.putString(BLOCK_ID, blockId);
		mla.setArguments(b);
		return mla;
	}
	
	/**
	 * Builds a fragment for several categories given as comma-separated ids; the fixed title is
	 * used as given, and an item style of "map" enables the map.
	 */
	public static MapListActivity newInstance(String categoryArray, String itemTitle, String itemStyle) {
		MapListActivity mla = new MapListActivity();
		Bundle b = new Bundle();
		b.putString(CATEGORY_ARRAY, categoryArray);
		b.putString(ITEM_STYLE, itemStyle);
		b.putString(ITEM_TITLE, itemTitle);
		mla.setArguments(b);
		return mla;
	}
	
	/**
	 * Builds a fragment for one category, shown without tabs or map.
	 */
	public static MapListActivity newInstance(String categoryId) {
		MapListActivity mla = new MapListActivity();
		Bundle b = new Bundle();
		b.putString(CATEGORY_ID, categoryId);
		mla.setArguments(b);
		return mla;
	}
	
	/**
	 * Adds a map/list toggle only when the map layout is in use; the item's title holds the toggle
	 * state.
	 */
	@Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) { 
		if (doMapButton) {
	        MenuItem mapButton = menu.add("List");
	        mapButton.setIcon(R.drawable.ic_list_white_36dp);
	        mapButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        mapButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem menuItem) {
					// A title of "List" means the map is currently showing, so this tap switches
					// to the list and relabels the item to offer the map.
					if (menuItem.getTitle().equals("List")) {
						vf.setDisplayedChild(1);	
						menuItem.setTitle("Map");
				        menuItem.setIcon(R.drawable.ic_place_white_36dp);
						// While the map is showing, onTabSelected only repopulates the map, so the
						// list adapter is rebuilt for the selected tab when switching back to the
						// list.
						if (categories.size() > 1)
							setAdapterAtPosition(getActivity().getActionBar().getSelectedTab().getPosition());
					} else {
						vf.setDisplayedChild(0);
						menuItem.setTitle("List");
				        menuItem.setIcon(R.drawable.ic_list_white_36dp);
					}
					
					// Returning false leaves the click unconsumed, so the normal options-item
					// handling still runs.
					return false;
				}
	        });
		}
	}

	/**
	 * A category counts as chat only when its name is exactly "Chat"; null categories and null
	 * names give false.
	 */
	private boolean isChat(Category cat) {
		return (cat != null && cat.name != null && cat.name.equals("Chat"));
	}
	
	/**
	 * A null category gives an empty adapter. Otherwise it builds either time-bucketed event
	 * sections (upcomingOnly) or the category's own items followed by one headed section per
	 * non-empty subcategory.
	 */
	private ItemMergeAdapter createAdapterForCategory(Category c) {
    	ItemMergeAdapter ima = new ItemMergeAdapter();
    	
    	if (c != null) {
	    	if (upcomingOnly) {
	    		boolean didSection = false;

	    		// Copies the immediate items so that later sorting does not touch the list the
	    		// category returned.
	    		List<Item> itemArr = new ArrayList<Item>(c.getImmediateItems(getActivity()));
	    		List<Item> listEvents = new ArrayList<Item>();
				for (Item item : itemArr) {
					if (item == null) continue;
					
					// An item is treated as an event when it has an "Is Event" raw field, whatever
					// its value, and a non-null "Start Date".
					Field f = item.getRawField("Is Event", getActivity());
					Date d = (Date)item.getField("Start Date", getActivity());

					if (f != null && d != null) {
						listEvents.add(item);
					}
				}
				
				// Window bounds: with now at 12:00, "Currently Happening" needs start before 12:00
				// and end after it, "In The Next Hour" a start between 12:00 and 13:00, and "In
				// Two Hours" a start between 13:00 and 14:00.
				long ts = System.currentTimeMillis();
				Date now = new Date(ts);
				Date nowPlus1 = new Date(ts + 3600000);  // 1 hour
				Date nowPlus2 = new Date(ts + 7200000);   // 2 hours
				
				List<Item> listReal = new ArrayList<Item>();
				for (Item item : listEvents) {
					if (item == null) continue;

					Date startDate = (Date)item.getField("Start Date", getActivity());
					Date endDate = (Date)item.getField("End Date", getActivity());

					// Items without an end date never count as currently happening; the start date
					// is known to be non-null from the event filter.
					if (endDate != null && startDate.before(now) && endDate.after(now)) {
						listReal.add(item);
					}
				}
				
				// Each non-empty bucket adds a heading and then its own sorted adapter, so an
				// event can appear in more than one section only if it meets more than one window.
				if (listReal.size() > 0) {
					didSection = true;
					ima.addView(new ItemRowHeading(getActivity(), "Currently Happening")); 
					Collections.sort(listReal, Item.comparator);
					ItemListAdapter s_ila = new ItemListAdapter();
					s_ila.addItems(listReal);
					ima.addAdapter(s_ila);
				}

				listReal = new ArrayList<Item>();
				for (Item item : listEvents) {
					if (item == null) continue;

					Date startDate = (Date)item.getField("Start Date", getActivity());
					// The comparisons are strict, so an event starting exactly at now or exactly
					// one hour later lands in neither of these two buckets.
					if (startDate.after(now) && startDate.before(nowPlus1)) {
						listReal.add(item);
					}
				}

				if (listReal.size() > 0) {
					didSection = true;
					ima.addView(new ItemRowHeading(getActivity(), "In The Next Hour")); 
					Collections.sort(listReal, Item.comparator);
					ItemListAdapter s_ila = new ItemListAdapter();
					s_ila.addItems(listReal);
					ima.addAdapter(s_ila);
				}

				listReal = new ArrayList<Item>();
				for (Item item : listEvents) {
					if (item == null) continue;

					Date startDate = (Date)item.getField("Start Date", getActivity());
					// Events starting two hours or more ahead are not shown in any section.
					if (startDate.after(nowPlus1) && startDate.before(nowPlus2)) {
						listReal.add(item);
					}
				}

				if (listReal.size() > 0) {
					didSection = true;
					ima.addView(new ItemRowHeading(getActivity(), "In Two Hours")); 
					Collections.sort(listReal, Item.comparator);
					ItemListAdapter s_ila = new ItemListAdapter();
					s_ila.addItems(listReal);
					ima.addAdapter(s_ila);
				}
				
				// didSection will be false, if we don't have any upcoming events...  	
				if (!didSection) {
					// Pick the placeholder image depending on the date
					int theDrawableId;
					// Picks one of two placeholder drawable names by comparing the current epoch
					// seconds with a fixed threshold.
					if ((System.currentTimeMillis() / 1000L) < 1420071000)
						theDrawableId = getResources().getIdentifier("upcoming_before", "drawable", getActivity().getPackageName());
					else
						theDrawableId = getResources().getIdentifier("upcoming_after", "drawable", getActivity().getPackageName());
	
					// getIdentifier returns 0 when the drawable name does not exist, so the list
					// background is cleared instead.
					if (theDrawableId > 0)
						lv.setBackgroundResource(theDrawableId);
					else
						lv.setBackgroundDrawable(null);
					
				} else
					lv.setBackgroundDrawable(null);

	    	} else {
	        	// Logs the category's sort mode at error level on every adapter build.
	        	Log.e("MLA", (c.name + " sortByNameOnly? " + (c.sortByNameOnly ? "YES" : "NO")));
	    		
	    		// Top-level items go into one adapter with no heading; the sort choice is name
	    		// only, then chat order by last update and name, then Item.comparator.
	    		ItemListAdapter ila = new ItemListAdapter(c.sortByNameOnly);
	    		List<Item> itemArr = new ArrayList<Item>(c.getImmediateItems(getActivity()));
	    		if (c.sortByNameOnly) Collections.sort(itemArr, Item.sortByNameOnly);
	    		else if (isChat(c)) Collections.sort(itemArr, Item.sortByLastUpdatedAndName);
	    		else Collections.sort(itemArr, Item.comparator);
	    		// Reversal comes after the sort, so it flips whichever order was chosen.
	    		if (c.reverseSortOrder) Collections.reverse(itemArr);	
	    		
	    		ila.addItems(itemArr);
	    		ima.addAdapter(ila);
	         	
	        	// Show subcategories
	    		List<Category> cArr = null;
	    		// For one specific package and a category named "Latest News", subcategories come
	    		// in the name-and-date sorted order; all others use getSubCategories as returned.
	    		if (getActivity().getPackageName().equals("com.lanreno.kramden") && c.name.equals("Latest News")) {
	    			cArr = c.getSortedSubCategoriesByNameDate(getActivity());
	    		} else {
	    			cArr = c.getSubCategories(getActivity());
	    		}
	    		
	    		// Subcategories with no items are skipped entirely, heading included; a section
	    		// uses getItems, the parent's name-only flag and the subcategory's own reverse
	    		// flag.
	    		for (Category sub_c : cArr) {
	    			List<Item> i_arr = new ArrayList<Item>(sub_c.getItems(getActivity()));
	    			if (i_arr.size() > 0) {
		    			ima.addView(new ItemRowHeading(getActivity(), sub_c.name));
		    			
		    			ItemListAdapter s_ila = new ItemListAdapter(c.sortByNameOnly);
		        		if (c.sortByNameOnly) Collections.sort(i_arr, Item.sortByNameOnly);
		        		else Collections.sort(i_arr, Item.comparator);
		        		if (sub_c.reverseSortOrder) Collections.reverse(i_arr);	
		        		
		    			s_ila.addItems(i_arr);
		    			ima.addAdapter(s_ila);
	    			}
	    		}
	    	}
    	}
    	
    	return ima;
    }
    
    /**
     * Builds the adapter for modes 1 to 5; any other mode returns null.
     */
    private ItemMergeAdapter createAdapterForSpecialMode(int mode) {
    	if (1 == mode) { // Notes & Bookmarks
			ItemMergeAdapter ima = new ItemMergeAdapter();
			
			// Bookmark entries are keyed by item id; only true values count, and ids with no local
			// item are dropped.
			SharedPreferences bookmarks = getActivity().getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
			Map<String, ?> allEntries = bookmarks.getAll();
			List<Item> sortableItems = new ArrayList<Item>();
			for (String s : allEntries.keySet()) {
				boolean b = bookmarks.getBoolean(s, false);
				if (b) {
					Item item = Item.get(s, getActivity());
					
					if (item != null)
						sortableItems.add(item);
				}
			}
			
			// For two package names the bookmark part is left out entirely, including the "No
			// Bookmarks" heading.
			if (getActivity().getPackageName().equals("com.lanreno.kramden") || getActivity().getPackageName().equals("com.lanreno.fidtern")) {
				// no bookmark section
			} else {				
				if (sortableItems.size() > 0) {
					// The section title comes from the app's style values, falling back to "My
					// Bookmarks"; the same pattern is used for the other titles below.
					String theTitle = (String)SynchronizerService.getApp(getActivity()).getStyles("Application", "My Bookmarks Title");
					if (theTitle == null)
						theTitle = "My Bookmarks";
					
					ima.addView(new ItemRowHeading(getActivity(), theTitle));
					// Bookmarks sort by start date and name, while notes below sort by name only.
					Collections.sort(sortableItems, Item.sortByStartDateAndName);
					
	    			ItemListAdapter s_ila = new ItemListAdapter();
	    			s_ila.addItems(sortableItems);
	    			ima.addAdapter(s_ila);
				} else {
					ima.addView(new ItemRowHeading(getActivity(), "No Bookmarks"));
				}
			}
			
			// Note entries map an item id to note text; only non-empty notes count.
			SharedPreferences notes = getActivity().getSharedPreferences("notes", Context.MODE_PRIVATE);
			allEntries = notes.getAll();
			sortableItems = new ArrayList<Item>();
			for (String s : allEntries.keySet()) {
				String check = notes.getString(s, null);
				if (check != null && check.length() > 0) {
					Item item = Item.get(s, getActivity());
					
					if (item != null)
						sortableItems.add(item);
				}
					
			}
			
			if (sortableItems.size() > 0) {
				String theTitle = (String)SynchronizerService.getApp(getActivity()).getStyles("Application", "My Notes Title");
				if (theTitle == null)
					theTitle = "My Notes";
				
				ima.addView(new ItemRowHeading(getActivity(), theTitle));
				Collections.sort(sortableItems, Item.sortByNameOnly);
				
    			ItemListAdapter s_ila = new ItemListAdapter();
    			s_ila.addItems(sortableItems);
    			ima.addAdapter(s_ila);
			} else {
				ima.addView(new ItemRowHeading(getActivity(), "No Notes"));
			}
			
			return ima;
			
		} else if (mode == 2) { // Settings
			// Row order here is what the click listener below decodes by position, so adding or
			// removing a row means changing both.
			FauxItemMergeAdapter fima = new FauxItemMergeAdapter();
			
			ItemListAdapter ila = new ItemListAdapter();
			FauxItem i = new FauxItem();
			i.setName("Refresh Content");
			ila.addItem(i);
			
			// This package list must match the one in the click listener; if they differ, the
			// notes and profile positions lead to the wrong actions.
			if (getActivity().getPackageName().equals("com.lanreno.artsplosure2015") ||
				getActivity().getPackageName().equals("com.lanreno.nccppr2015") ||
				getActivity().getPackageName().equals("com.lanreno.firstnight") ||
				getActivity().getPackageName().equals("com.lanreno.kramden") ||
				getActivity().getPackageName().equals("com.lanreno.fidtern") ||
				getActivity().getPackageName().equals("com.lanreno.franserve") ||
				getActivity().getPackageName().equals("com.teltevex.nci_2011") ||
				getActivity().getPackageName().equals("com.teltevex.nci_fyi_2011") ||
				getActivity().getPackageName().equals("com.lanreno.isbm")) {
				// Don't show the "Push Notification Subscriptions" section for apps that don't have Push Notifications
			} else {
				i = new FauxItem();
				i.setName("Push Notification Subscriptions");
				ila.addItem(i);
			}
			
			// One package labels the row "My Notes" and is also the only one that gets the "My
			// Profile" row.
			i = new FauxItem();
			if (!getActivity().getPackageName().equals("com.lanreno.fidtern")) {
				// NOT Fidtern
				i.setName("My Notes and Bookmarks");
			} else {
				// Fidtern
				i.setName("My Notes");
			}
			ila.addItem(i);
			
			if (getActivity().getPackageName().equals("com.lanreno.fidtern")) {
				i = new FauxItem();
				i.setName("My Profile");
				ila.addItem(i);
			}
			
			fima.addAdapter(ila);
			
			// Positions map as follows: with push rows, 0 is refresh, 1 subscriptions, 2 notes, 3
			// profile; without them, 0 refresh, 1 notes, 2 profile.
			fima.listener = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					boolean hasPushNotifications = false;
					if (getActivity().getPackageName().equals("com.lanreno.artsplosure2015") ||
								getActivity().getPackageName().equals("com.lanreno.nccppr2015") ||
								getActivity().getPackageName().equals("com.lanreno.firstnight") ||
								getActivity().getPackageName().equals("com.lanreno.kramden") ||
								getActivity().getPackageName().equals("com.lanreno.franserve") || 
								getActivity().getPackageName().equals("com.lanreno.fidtern") ||
								getActivity().getPackageName().equals("com.teltevex.nci_2011") ||
								getActivity().getPackageName().equals("com.teltevex.nci_fyi_2011") ||
								getActivity().getPackageName().equals("com.lanreno.isbm")) {
							// Don't show the "Push Notification Subscriptions" section for apps that don't have Push Notifications
						} else {
							hasPushNotifications = true;
						}
					
					if (position == 0) { // Refresh Content
						// Starts SynchronizerService with forceUpdate and relabels the tapped row
						// with the time of the request in "yyyy-MM-dd HH:mm" form, not the time
						// the sync finishes.
						Intent intent = new Intent(parent.getContext(), SynchronizerService.class);
				        intent.putExtra("forceUpdate", true);
				        parent.getContext().startService(intent);
						 
						ItemRow ir = ((ItemRow)view);
						Calendar c = Calendar.getInstance();
						String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime());
						ir.configureWithLabel("Last Loaded: " + dateStr, true);
						
					} else if (position == 1 && hasPushNotifications) { // Push Notification Subscriptions
						Log.e("MLA", "Push Notification Subscriptions!");
						// Opens a new instance in mode 3 to list the push topics.
						MapListActivity mla = MapListActivity.newInstance(3);
						((ParentActivity)getActivity()).switchToFragment(mla, false);
						
					} else if ((position == 2 && hasPushNotifications) || (hasPushNotifications == false && position == 1)) { // My Notes and Bookmarks
						Log.e("MLA", "My Notes!");
						MapListActivity mla = MapListActivity.newInstance(1);
						((ParentActivity)getActivity()).switchToFragment(mla, false);
						
					} else if ((position == 3 && hasPushNotifications) || (hasPushNotifications == false && position == 2)) { // Fidtern My Profile
						// Looks up the profile by the saved user name (empty string when none is
						// saved); nothing opens unless the profile's item id resolves to a local
						// item.
						Log.e("MLA", "My Profile!");
						// Show the correct Profile
						SharedPreferences mPrefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
						
						// Grab the saved username, if there was one
						String userName = mPrefs.getString("user_logged_name", "");
						Profile myProfile = Profile.getOneByName(userName, getActivity());
						String userItem = myProfile.getItem();
						
						if (userItem != null && userItem.length() > 0) {
							Item i = Item.get(userItem, getActivity());
							if (i == null)
								return; // the profile's item is not in the local data
							
							Resources res = getResources();
							// The APP_SLUG string resource is looked up by name at runtime from
							// the app's package.
							String appSlug = res.getString(res.getIdentifier("APP_SLUG", "string", getActivity().getPackageName()));
							
							Intent intent = new Intent(getActivity(), UpdateProfileActivity.class);
							intent.putExtra("USER_NAME", userName);
							intent.putExtra("APP_SLUG", appSlug);
							intent.putExtra("ITEM_ID", i.get_id());
							intent.putExtra("PROFILE_ID", myProfile.get_id());
							startActivity(intent);
						}
					}
				}
				
			};
			
			return fima;
		} else if (3 == mode) { // Push Notification Subscriptions
			// Lists every topic sorted by name, prefixing a check mark when the topic's sns_arn is
			// in the saved "subscriptions" set.
			FauxItemMergeAdapter fima = new FauxItemMergeAdapter();
			
			ItemListAdapter ila = new ItemListAdapter();
			
			HashMap<String, Topic> allTopics = Topic.getTopics(getActivity()); // id -> topic
			// Kept final so the listener can turn a row position into a topic; positions line up
			// because rows are added in this order and the adapter has no headings.
			final List<Topic> allTopicsSorted = new ArrayList<Topic>(allTopics.values());
			Collections.sort(allTopicsSorted, new Comparator<Topic>() {

				@Override
				public int compare(Topic lhs, Topic rhs) {
					return lhs.name.compareTo(rhs.name);
				}
				
			});
			
			SharedPreferences prefs = MessageReceivingService.savedValues;
			HashSet<String> activeSubscriptions = (HashSet<String>)prefs.getStringSet("subscriptions", new HashSet<String>()); 
			
			for (Topic topic : allTopicsSorted) {
				FauxItem i = new FauxItem();
				
				if (activeSubscriptions.contains(topic.sns_arn))
					i.setName("\u2714 " + topic.name);
				else
					i.setName(topic.name);
				
				ila.addItem(i);
			}
			
			fima.addAdapter(ila);
			
			fima.listener = new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id) {
					ItemRow ir = ((ItemRow)view);
					// The check mark on the row is flipped directly so the change shows without
					// rebuilding the adapter, while toggleSubscription flips the stored state.
					if (ir.getCurrentLabel().contains("\u2714")) {
						// Turn off the subscription
						ir.updateLabel(ir.getCurrentLabel().replace("\u2714 ", ""));
					} else {
						// Turn on the subscription
						ir.updateLabel("\u2714 " + ir.getCurrentLabel());
					}
					
					toggleSubscription(allTopicsSorted.get(position).sns_arn);
				}
			};
			
			return fima;
		} else if (4 == mode) { // My Events
			// My Events reads the same bookmark store as mode 1 and sorts by start date; the
			// empty-state heading depends on the package.
			ItemMergeAdapter ima = new ItemMergeAdapter();
			
			SharedPreferences bookmarks = getActivity().getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
			Map<String, ?> allEntries = bookmarks.getAll();
			List<Item> sortableItems = new ArrayList<Item>();
			for (String s : allEntries.keySet()) {
				boolean b = bookmarks.getBoolean(s, false);
				if (b) {
					Item item = Item.get(s, getActivity());
					
					if (item != null)
						sortableItems.add(item);
				}
			}
			
			// See if we should show "No Bookmarks" or "No Events Selected".
			if (sortableItems.size() > 0) {
				String theTitle = (String)SynchronizerService.getApp(getActivity()).getStyles("Application", "My Events Title");
				if (theTitle == null)
					theTitle = "My Events";
			
				ima.addView(new ItemRowHeading(getActivity(), theTitle));
				Collections.sort(sortableItems, Item.sortByStartDateAndName);
				
    			ItemListAdapter s_ila = new ItemListAdapter();
    			s_ila.addItems(sortableItems);
    			ima.addAdapter(s_ila);
			} else {
				if (getActivity().getPackageName().equals("com.lanreno.fidtern")) {
					ima.addView(new ItemRowHeading(getActivity(), "No Registrations"));
				} else if (getActivity().getPackageName().equals("com.lanreno.franserve")) {
					ima.addView(new ItemRowHeading(getActivity(), "No Bookmarks"));
				} else {
					ima.addView(new ItemRowHeading(getActivity(), "No Events Selected"));
				}
			}
			
			return ima;
		} else if (5 == mode) { // Just Notes
			// Same notes section as in mode 1, without the bookmarks part.
			ItemMergeAdapter ima = new ItemMergeAdapter();
			
			SharedPreferences notes = getActivity().getSharedPreferences("notes", Context.MODE_PRIVATE);
			Map<String, ?> allEntries = notes.getAll();
			List<Item> sortableItems = new ArrayList<Item>();
			for (String s : allEntries.keySet()) {
				String check = notes.getString(s, null);
				if (check != null && check.length() > 0) {
					Item item = Item.get(s, getActivity());
							
					if (item != null)
						sortableItems.add(item);
				}
					
			}
			
			if (sortableItems.size() > 0) {
				String theTitle = (String)SynchronizerService.getApp(getActivity()).getStyles("Application", "My Notes Title");
				if (theTitle == null)
					theTitle = "My Notes";
				
				ima.addView(new ItemRowHeading(getActivity(), theTitle));
				Collections.sort(sortableItems, Item.sortByNameOnly);
				
    			ItemListAdapter s_ila = new ItemListAdapter();
    			s_ila.addItems(sortableItems);
    			ima.addAdapter(s_ila);
			} else {
				ima.addView(new ItemRowHeading(getActivity(), "No Notes"));
			}
			
			return ima;
		}
		
		return null;
    }
    
    /**
     * Moves an ARN between the saved subscribe and unsubscribe sets. For example, toggling a
     * subscribed "x" leaves subscriptions without it and unsubscriptions with it, so after a
     * toggle an ARN is in at most one set.
     */
    private void toggleSubscription(String subscriptionArn) {
    	SharedPreferences mPrefs = MessageReceivingService.savedValues;
		
		// Both sets are copied because the set returned by getStringSet must not be modified in
		// place.
		HashSet<String> activeSubscriptions = new HashSet<String>(mPrefs.getStringSet("subscriptions", new HashSet<String>()));

		HashSet<String> activeUnsubscriptions = new HashSet<String>(mPrefs.getStringSet("unsubscriptions", new HashSet<String>()));
		
		if (activeSubscriptions.contains(subscriptionArn)) {
			// Turn off the subscription
			activeSubscriptions.remove(subscriptionArn);
			activeUnsubscriptions.add(subscriptionArn);
		} else {
			// Turn on the subscription
			activeSubscriptions.add(subscriptionArn);
			activeUnsubscriptions.remove(subscriptionArn);
		}
		
		// Save this setting for later
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putStringSet("subscriptions", activeSubscriptions);
		editor.putStringSet("unsubscriptions", activeUnsubscriptions);
		// commit writes synchronously, so the service started next reads the updated sets.
		editor.commit();
		
		// Initiate a sync
		Intent intent = new Intent(getActivity(), MessageReceivingService.class);
		// The doSubscribe extra asks MessageReceivingService to apply the pending subscribe and
		// unsubscribe sets.
		intent.putExtra("doSubscribe", true);
	    getActivity().startService(intent);
    }

	/**
	 * Options-menu participation is requested before super, the adapter store is created, and the
	 * arguments are read so onCreateView can use them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Enable fragment actions
		setHasOptionsMenu(true);
		
		super.onCreate(savedInstanceState);
		
		adapters = new SparseArray<ItemMergeAdapter>();

		readArguments();
	}

	/**
	 * Copies every argument into fields; missing keys give -1 or null, and with no bundle at all
	 * the fields keep their defaults.
	 */
	private void readArguments() {
		if (getArguments() != null) {
			Bundle b = getArguments();
			specialMode = b.getInt(SPECIAL_MODE, -1);
			customScreenId = b.getString(CUSTOM_SCREEN_ID, null);
        	blockId = b.getString(BLOCK_ID, null);
        	categoryId = b.getString(CATEGORY_ID, null);
        	
        	categoriesLine = b.getString(CATEGORY_ARRAY, null);
        	itemStyle = b.getString(ITEM_STYLE, null);
        	itemTitle = b.getString(ITEM_TITLE, null);
		}
	}

	/**
	 * Title priority is "Settings" for mode 2, then the fixed item title, then the block title,
	 * then the category name, otherwise null. It rereads the arguments so the fields are set even
	 * if onCreate has not run, and with a category id it also fills categories.
	 */
	@Override
	public String getTitle(Context context) {
		readArguments();
		CustomScreen cs = CustomScreen.get(customScreenId, context);
        Block block = null;
        if (cs != null) {
	        // The block is found by matching blockId against the screen's blocks; with no screen
	        // or no match it stays null.
	        for (Block b : cs.blocks) {
	        	if (b._id.equals(blockId)) {
	        		block = b;
	        		break;
	        	}
	        }
        }

        // Manage some special MLA navigation
        if (specialMode == 2) {
        	return "Settings";
        }
        if (itemTitle != null)
        	return itemTitle;
		
		// And use the block title, if possible, otherwise, use the category name
		String theTitle = null;
		if (block != null) {
			Log.e("MLA", "Block Id isn't null = " + block.title);
			theTitle = block.title;
		} else {
			if (categoryId != null) {
				Log.e("MLA", "Category Id isn't null = " + categoryId);
				// Set up the categoryArray
	        	Category tempCategory = Category.get(categoryId, context);
	        	if (tempCategory != null) {
		        	theTitle = tempCategory.name; 
	        		Log.e("MLA", "Category Name = " + theTitle);

	            	categories = new ArrayList<Category>();
	            	categories.add(tempCategory);

	            	doMapButton = false;
	    			upcomingOnly = false;
	        	}
			} else {
				Log.e("MLA", "categoryId was nulL!");
			}
				
			if (theTitle == null) {
				Log.e(getClass().getSimpleName(), "WTF are we supposed to be loading?");
			}
		}
		
		return theTitle;
	}
    
    /**
     * The source is resolved in priority order: category id list, then block, then single category
     * id. In special modes none of these apply, so categories stays null and checkForTabs sets the
     * special adapter.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		// Figure out what we're supposed to load, here.
		CustomScreen cs = CustomScreen.get(customScreenId, getActivity());
        Block block = null;
        if (cs != null) {
	        for (Block b : cs.blocks) {
	        	if (b._id.equals(blockId)) {
	        		block = b;
	        		break;
	        	}
	        }
        }
        
		String theTitle = null;
		String theAdString = null;
		String theAdItemGUID = null;
		String theAdURL = null;
		Category tempCategory = null;
		
		// Set up the categoryArray
		if (categoriesLine != null) {
			// A limit of -1 keeps trailing empty strings, so "a,b," yields three ids, the last one
			// empty; the first resolved category serves as the chat and title category.
			String[] categoryIds = categoriesLine.split("\\,", -1);
			categories = new ArrayList<Category>(Category.getAll(Arrays.asList(categoryIds), getActivity()));
			theTitle = itemTitle;
			
			tempCategory = categories.get(0);
			// Comparing from the literal is null-safe: a missing style gives false.
			doMapButton = "map".equals(itemStyle);
    		upcomingOnly = false;
    		
		} else if (block != null) {
        	theTitle = block.title;
    		theAdString = block.ad;
    		theAdItemGUID = block.ad_item;
    		theAdURL = block.ad_url;
    		
        	// Set up the categoryArray
           	categories = new ArrayList<Category>(Category.getAll(block.categories, getActivity()));
        	Log.e("MLA", "block wasn't null!, " + block.categories + " " + block.categories.size());
        	if (block.categories != null) {
        		for (String s : block.categories)
        			Log.e("MLA", "Category: " + s);
        	}
        	
        	// A single category is recorded only when the block has exactly one, and its name then
        	// replaces the block title; the chat layout depends on this.
        	List<Category> tempCategories = Category.getAll(block.categories, getActivity());
           	if (tempCategories.size() == 1) {
           		theTitle = tempCategories.get(0).name;
           		tempCategory = tempCategories.get(0);
           	}
           	
			doMapButton = "map".equals(block.list_style);
    		upcomingOnly = block.upcomingOnly;
    		
        } else {
        	if (categoryId != null) {
	        	// Set up the categoryArray
	        	Category theCategory = Category.get(categoryId, getActivity());
	        	
	        	if (theCategory != null) {
		        	theTitle = theCategory.name; 
	             	categories = new ArrayList<Category>();
	            	categories.add(theCategory);
	            	
	            	doMapButton = false;
	        		upcomingOnly = false;
	            }
	        } else {
	        	Log.e("MLA", "categoryId was nulL!");
	        }
			
	    	if (theTitle == null) {
	    		Log.e(getClass().getSimpleName(), "What are we supposed to be loading?");
	    	}
        }
    	
    	// Repeats the options-menu request made in onCreate when the map toggle is needed.
    	if (doMapButton)
    		setHasOptionsMenu(true);
    	
		if (doMapButton) {
	    	// Flipper layout holding the map and the list; the MapView needs its lifecycle calls
	    	// forwarded, starting with onCreate here.
	    	View v = inflater.inflate(R.layout.map_list_activity_w_flipper, null);
	    	vf = (ViewFlipper)v.findViewById(R.id.Root_View);
	        rl = (RelativeLayout)v.findViewById(R.id.mla_rl);
	    	lv = (ListView)v.findViewById(R.id.mla_list);
	    	mv = (MapView)v.findViewById(R.id.mla_map);
			
	    	mv.onCreate(savedInstanceState);
	    	
		} else if (theTitle != null && theTitle.equals("Chat") && tempCategory != null) {
			View v = inflater.inflate(R.layout.chat_list_activity, null);
			rl = (RelativeLayout)v.findViewById(R.id.Root_View);
			lv = (ListView)v.findViewById(R.id.mla_list);
			sv = (LinearLayout)v.findViewById(R.id.Sub_View);
			sv.setBackgroundColor(0xffd8d8d8);
			
			// Sizes scale with the adjusted density: with dp = 2, the 4, 8 and 16 unit values
			// become 8, 16 and 32 pixels.
			float dp = SynchronizerService.getAdjustedDensity(getActivity().getResources().getDisplayMetrics());

			// Create "+ New Topic"
			Button createButton = (Button)v.findViewById(R.id.btnCreateNewTopic);
			createButton.setTextColor(Color.BLACK);
			createButton.setTypeface(null, Typeface.BOLD);
			createButton.setBackgroundResource(R.drawable.item_detail_button);
			createButton.setGravity(android.view.Gravity.CENTER);
			
			// The plus icon is resolved by name from the app's drawables and placed above the
			// button text.
			int theDrawableId = getResources().getIdentifier("icon_plus", "drawable", getActivity().getPackageName());
			createButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(theDrawableId), null, null);
			
			// Get the paddings set up
			int medPad = (int)(4*dp);
			int doublePad = (int)(8*dp);
			createButton.setPadding(medPad, doublePad, medPad, medPad);
			createButton.setCompoundDrawablePadding(medPad);
			
			// Get the margins set up
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)createButton.getLayoutParams();
			 // Keeps the existing side margins, sets top and bottom to the double pad, then
			 // overrides left and right with 16 units.
			 lp.setMargins(lp.leftMargin, doublePad, lp.rightMargin, doublePad);
			 lp.leftMargin = (int)(16*dp);
			 lp.rightMargin = (int)(16*dp);
			 createButton.setLayoutParams(lp);
			
			// Captured so the click handler can pass the chat category to NewTopicActivity
			// together with the saved user name and app slug.
			final String curCatId = tempCategory.get_id();
			createButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SharedPreferences mPrefs = v.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
					// Grab the saved valued
					String userName = mPrefs.getString("user_logged_name", "");
					
					Resources res = getResources();
					String appSlug = res.getString(res.getIdentifier("APP_SLUG", "string", getActivity().getPackageName()));
					
					Intent intent = new Intent(getActivity(), NewTopicActivity.class);
					intent.putExtra("USER_NAME", userName);
					intent.putExtra("CATEGORY_ID", curCatId);
					intent.putExtra("APP_SLUG", appSlug);
					startActivity(intent);
				}
			});
        } else {
			View v = inflater.inflate(R.layout.map_list_activity, null);
	        rl = (RelativeLayout)v.findViewById(R.id.Root_View);
	        lv = (ListView)v.findViewById(R.id.mla_list);
		}
		
		// Style colors are written like "0xff333333"; replacing "0x" with "#" gives "#ff333333",
		// which Color.parseColor reads as ARGB.
		dividerColor = 0xff333333;
		backgroundColor = 0xff000000;
		App theApp = SynchronizerService.getApp(getActivity());
		if (theApp != null) {
			String theColorString = null;
			theColorString = (String)theApp.getStyles("UTCell", "dividerColor");
			if (theColorString != null)
				dividerColor = Color.parseColor(theColorString.replace("0x", "#"));
			theColorString = (String)theApp.getStyles("UTSplitListViewController", "tableBackground");
			if (theColorString != null)
				backgroundColor = Color.parseColor(theColorString.replace("0x", "#"));
		}

		lv.setDivider(new ColorDrawable(dividerColor));
		lv.setDividerHeight(1);
		lv.setBackgroundColor(backgroundColor);
		
		// Show an Ad if we've got one
		if (theAdString != null) {
			ImageView iv = new ImageView(getActivity());
			// Both views get ids so the list's ABOVE rule can refer to the image.
			lv.setId(1);
			iv.setId(2);
			// addView gives the image default RelativeLayout parameters, so the layout-param casts
			// below succeed even when no drawable loads.
			rl.addView(iv);
			Drawable d = SynchronizerService.getDrawable(theAdString, -1, getActivity());
			if (d != null) {
				iv.setImageDrawable(d);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)iv.getLayoutParams();
				layoutParams.height = d.getIntrinsicHeight();
				layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				iv.setScaleType(ImageView.ScaleType.CENTER);
				iv.setLayoutParams(layoutParams);
			}
			
			// An item id on the ad takes precedence over a URL; with neither, the ad cannot be
			// clicked.
			if (theAdItemGUID != null) {
				final String theAdItem = theAdItemGUID;
				iv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ItemDetailFragment idf = new ItemDetailFragment(theAdItem);
						((ParentActivity)getActivity()).switchToFragment(idf, false);
					}
				});
			} else if (theAdURL != null) {
				final String theAdURL2 = theAdURL;
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Uri webpage = Uri.parse(theAdURL2);
						Intent i = new Intent(Intent.ACTION_VIEW, webpage);
						startActivity(Intent.createChooser(i, "Open URL Using:"));
					}
					
				});
			}

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)iv.getLayoutParams();
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			iv.setLayoutParams(layoutParams);
			
			layoutParams = (RelativeLayout.LayoutParams)lv.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ABOVE, iv.getId());
			lv.setLayoutParams(layoutParams);
		
		} else if (theTitle != null && theTitle.equals("Chat")) {
			// There's space at the bottom of the "Sub_View" for our "Create" button.
		} else {
			// Without an ad, the list stretches to the bottom of the root layout.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)lv.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lv.setLayoutParams(layoutParams);
		}
		// Builds the tabs, or for special modes sets the adapter, before the view is returned.
		checkForTabs();
		
		// The flipper is the root when the map layout is used; otherwise the relative layout is.
		if (vf != null)
			return vf;
		else
			return rl;
	}
    
    /**
     * With several categories it rebuilds all tabs and reselects the remembered one; null entries
     * get no tab and do not advance the counter. A single category is left for onResume, and null
     * categories (special modes) get the adapter immediately.
     */
    public void checkForTabs() {
    	int curTab = selectedTab;
		if (categories != null && categories.size() > 1) {
			ActionBar ab = getActivity().getActionBar();
			ab.removeAllTabs();
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			int i = 0;
			ActionBar.Tab theTab = null;
			for (Category c : categories) {
				if (c != null) {
					theTab = ab.newTab().setText(c.name).setTabListener(this);
					ab.addTab(theTab);
					if (i == curTab)
						theTab.select();
					i++;
				}
			}
		} else if (categories != null && categories.size() == 1) {
			
		} else if (categories == null) {
			setAdapterAtPosition(0);
		}
	}
    
	IntentFilter configFilter;
	private BroadcastReceiver configReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
		}
		
	};
    
	/**
	 * Forwards resume to the map and wires it up, then refreshes the list, then registers the data
	 * receiver, which onPause unregisters.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (doMapButton) {
			// A null map from the MapView is treated as Play services being unavailable, and the
			// error dialog path below runs instead.
			if (mv != null && mv.getMap() != null) {
				mv.onResume();
				setUpMapIfNeeded();
				
				if (mv != null && mv.getMap() != null) {
					// Tapping a marker's info window maps the marker back to its item through
					// ParentActivity and opens that item's detail.
					mv.getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

						@Override
						public void onInfoWindowClick(Marker m) {
							final Item i = ((ParentActivity)getActivity()).getItemForMarker(m);
							if (i != null) {
								ItemDetailFragment idf = new ItemDetailFragment(i._id);
								((ParentActivity)getActivity()).switchToFragment(idf, false);
							} else {
								Log.e("MLA", "Item was null :(");
							}
						}
						
					});
				
				
					// Waits for a layout pass where the map child is showing and has nonzero
					// width, because a bounds camera update needs a laid-out map; the listener
					// removes itself after the first fill.
					mv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							if (vf.getDisplayedChild() == 0 && mv.getWidth() > 0) {
								if (categories.size() > 1)
									populateMapWithPosition(getActivity().getActionBar().getSelectedTab().getPosition());
								else
									populateMapWithPosition(0);
								
								mv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
						}
						
					});
				}
				
			} else {
				int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
				if (errorCode != ConnectionResult.SUCCESS) {
					// Shows Play services' own resolution dialog, with -1 as the request code, or
					// a generic alert when none is available.
					Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), -1);
					if (errorDialog != null) {
						errorDialog.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage("Something went wrong. Please make sure that you have the Play Store installed and that you are connected to the internet.");
						builder.setCancelable(true);
				        builder.setPositiveButton("OK", null);
						builder.create().show();
					}
					
				}
			}
		}
		
		// After a row click the rest of the adapter is unchanged, so only that row is redrawn
		// through getView; its child index is the adapter index minus the first visible position.
		if (selectedIndex != -1) {
			View selectedRow = lv.getChildAt(selectedIndex - lv.getFirstVisiblePosition()); 
			lv.getAdapter().getView(selectedIndex, selectedRow, lv);
			selectedIndex = -1;
		} else {
			// The selected tab is used only when there are several categories and a tab is
			// selected; otherwise position 0.
			if (categories != null && categories.size() > 1 && getActivity().getActionBar() != null && getActivity().getActionBar().getSelectedTab() != null)
				setAdapterAtPosition(getActivity().getActionBar().getSelectedTab().getPosition());
			else if (categories != null && categories.size() > 0)
				setAdapterAtPosition(0);
		}

		// Reloads on either data action; registration happens on every resume and is paired with
		// the unregister in onPause.
		dataFilter = new IntentFilter();
		dataFilter.addAction("app.data.loaded");
		dataFilter.addAction("items.reloaded");
		getActivity().registerReceiver(dataReceiver, dataFilter);
	}
	
	/**
	 * New data makes stored adapters stale, so the store is emptied and the current position is
	 * rebuilt.
	 */
	private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Probably a good idea to clear our adapter cache here, since we have new data!
			adapters = new SparseArray<ItemMergeAdapter>();

			if (categories != null && categories.size() > 1 && getActivity().getActionBar() != null && getActivity().getActionBar().getSelectedTab() != null)
				setAdapterAtPosition(getActivity().getActionBar().getSelectedTab().getPosition());
			else if (categories != null && categories.size() > 0)
				setAdapterAtPosition(0);
			
		}
	};
	
	/**
	 * Obtains the map if it has not been obtained yet and sets it up. If Google Maps
	 * is not installed, asks the user to install it.
	 */
	private void setUpMapIfNeeded() {
	    // Do a null check to confirm that we have not already instantiated the map.
	    if (mMap == null) {
	        // The map is looked up through the activity's view tree by id. When the maps app is
	        // missing, a non-cancelable install prompt is shown instead of calling setUpMap.
	        mMap = ((MapView) getActivity().findViewById(R.id.mla_map)).getMap();
	        // Check if we were successful in obtaining the map.
	        if (isGoogleMapsInstalled()) {
	            if (mMap != null) {
	                setUpMap();
	            }
	        } else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.installGoogleMaps));
				builder.setCancelable(false);
				DialogInterface.OnClickListener listener = getGoogleMapsListener();
				builder.setPositiveButton(getString(R.string.install), listener);
				builder.setNegativeButton(getString(R.string.cancel), listener);
				builder.create().show();
	        }
	    }
	}

	/**
	 * Checks by package name whether the maps app is installed; a missing package throws
	 * NameNotFoundException, which maps to false.
	 */
	public boolean isGoogleMapsInstalled() {
		try {
			getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The install button opens the app store page; both buttons then pop the back stack, leaving
	 * this screen.
	 */
	public DialogInterface.OnClickListener getGoogleMapsListener() {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
					startActivity(intent);
				}
				getActivity().getFragmentManager().popBackStack();
			}
		};
	}
	
    @Override
    public void onPause() {
    	// MapView lifecycle calls are forwarded only when the map layout created one.
    	if (mv != null)
    		mv.onPause();
		super.onPause();
		
		// Pairs with the registration in onResume; each resume registers again.
		getActivity().unregisterReceiver(dataReceiver);
    }

    @Override
	public void onDestroy() {
    	// Lets the MapView release its resources before the fragment is destroyed.
    	if (mv != null)
    		mv.onDestroy();
		super.onDestroy();		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the MapView save its camera state into the same bundle that onCreateView later
		// passes to mv.onCreate.
		if (mv != null)
			mv.onSaveInstanceState(outState);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mv != null)
			mv.onLowMemory();
	}
	
	/**
	 * Rebuilds and sets the adapter for a tab position. Scroll is kept only for the same position:
	 * at position 0 scrolled to row 12 with top -30, a refresh returns to row 12 at -30, while a
	 * new position starts at 0 and 0.
	 */
	private void setAdapterAtPosition(int position) {
		int firstVisible = 0;
		int top = 0;
		if (position == currentPosition) {
			firstVisible = lv.getFirstVisiblePosition();
			View v = lv.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();	
		}
		currentPosition = position;

		ItemMergeAdapter ima = null;
		// Special modes ignore the position and the category list.
		if (specialMode > 0) {
			ima = createAdapterForSpecialMode(specialMode);
		} else {
			ima = adapters.get(position, null);
			ima = createAdapterForCategory(categories.get(position));
			adapters.put(position, ima);
		}

        lv.setAdapter(ima);
        lv.setSelectionFromTop(firstVisible, top);
        
        // Wraps the adapter's own click listener to record the clicked index for onResume before
        // delegating.
        final AdapterView.OnItemClickListener olcl = ima.getAnOnItemClickListener();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				Item i = (Item)adapterView.getAdapter().getItem(index);
		
				selectedIndex = index;
				
				olcl.onItemClick(adapterView, view, index, id);
			}
		});	  
	}
	
	/**
	 * Clears the map, then places each item and every related item in its "Location" and
	 * "Locations" relationship fields, growing the bounds with each placed point.
	 */
	private void populateMapWithPosition(int position) {
		if (mv != null && mv.getMap() != null) {
			
			mv.getMap().clear();
			
			Category c = categories.get(position);
	
			boolean bPutOneItemOnMap = false;
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for(Item item : c.getItems(getActivity())){
				if(item == null) continue;
				
				LatLng ll = ParentActivity.putItemOnMap(item, item, mv, getActivity());		
				if(ll != null) {
					builder.include(ll);
					bPutOneItemOnMap = true;
				}
				
				Field locationField = item.getRawField("Location", getActivity());
				// Only relationship-typed fields are followed; other location field types are not
				// placed from here.
				if(locationField != null && locationField.type.equals("relationship"))
					for (Item loc : locationField.getRelated())
					{
						ll = ParentActivity.putItemOnMap(item, loc, mv, getActivity());		
						if(ll != null)
						{
							builder.include(ll);
							bPutOneItemOnMap = true;
						}
					}
				
				locationField = item.getRawField("Locations", getActivity());
				if(locationField != null && locationField.type.equals("relationship"))
					for (Item loc : locationField.getRelated())
					{
						ll = ParentActivity.putItemOnMap(item, loc, mv, getActivity());		
						if(ll != null)
						{
							builder.include(ll);
							bPutOneItemOnMap = true;
						}
					}
			}
			
			// LatLngBounds.Builder.build throws when no point was included, so the camera moves
			// only after at least one marker is placed.
			if(bPutOneItemOnMap)  // only if we put at least one item on map
	        {
				if (mv != null && mv.getMap() != null) {
	    			try {
	    				MapsInitializer.initialize(getActivity());
			            // The camera fits all placed markers with 60 pixels of padding; any
			            // failure is only logged.
			            mv.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 60));
	    			} catch (Exception e) {
	    				Log.e(getClass().getSimpleName(), "Got an exception while initializing maps");
	    				e.printStackTrace();
	    			}
				}
	        }
		}
	}
	
	@Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Remembered so that rebuilt tabs reselect it; if the flipper shows something other than
		// the list container, the map is refreshed instead of the list.
		selectedTab = tab.getPosition();
		
		if (vf != null && !vf.getCurrentView().equals(rl))
			populateMapWithPosition(selectedTab);
		else 
			setAdapterAtPosition(selectedTab);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
    
    private void setUpMap() {}
}
