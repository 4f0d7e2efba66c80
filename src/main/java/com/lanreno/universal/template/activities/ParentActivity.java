/*
 * Hosts a fragment-based app shell whose screens are built from the App configuration held by
 * SynchronizerService. onStart starts that service, and onResume either opens a data Uri from the
 * intent or listens for the "app.data.loaded" broadcast and calls setupApp while no fragment is
 * shown. setupApp applies the login and passcode gates, wraps the content with a footer bar, and
 * for the "tabs" style builds a navigation drawer from the initial screen's blocks before
 * launching the first one. All screen changes pass through switchToFragment, which resets the
 * action bar and records currentFragment. Static fields (inBackground, lastLoadedTab,
 * lastLoadedActivity, markerMap, the prompt flags) are shared by every instance and by the static
 * map helpers.
 */
package com.lanreno.universal.template.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanreno.universal.template.R;
import com.lanreno.universal.template.activities.detail.CommentDialogFragment;
import com.lanreno.universal.template.activities.detail.ItemDetailFragment;
import com.lanreno.universal.template.data.MessageReceivingService;
import com.lanreno.universal.template.data.SynchronizerService;
import com.lanreno.universal.template.models.raw.App;
import com.lanreno.universal.template.models.raw.Block;
import com.lanreno.universal.template.models.raw.Category;
import com.lanreno.universal.template.models.raw.CustomScreen;
import com.lanreno.universal.template.models.raw.DiscussionPost;
import com.lanreno.universal.template.models.raw.Item;
import com.lanreno.universal.template.views.FooterBar;
import com.lanreno.universal.template.views.ItemMergeAdapter;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Everything is launched from the ParentActivity. When it's resumed after config data is
 * loaded, the current fragment is added, along with the footer bar (if applicable).
 * 
 *
 */
public class ParentActivity extends Activity implements CommentDialogFragment.Listener {
	/**
	 * Request code handed to GooglePlayServicesUtil.getErrorDialog in checkPlayServices, so the
	 * result of the resolution screen can be told apart from other activity results.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Static, so it is shared across instances: onResume sets it to false and onStop sets it to
	 * true, which means it reflects whichever instance was last resumed or stopped.
	 */
	public static Boolean inBackground = false;
	/**
	 * Title of the last block launched. launchBlock sets it, and so does onResume when the running
	 * class is MapListActivity; the drawer click listener uses it to skip relaunching the same
	 * tab, and onDrawerClosed falls back to it for the title.
	 */
	public static String lastLoadedTab;
	/**
	 * Fully qualified class name recorded on every onResume that does not take the data-Uri
	 * branch.
	 */
	public static String lastLoadedActivity;

	/**
	 * Created lazily by putItemOnMap. Each placed item gets two entries, one for its pin marker
	 * and one for its label marker, so a click on either resolves to the same Item.
	 */
	private static HashMap<Marker, Item> markerMap;
	/**
	 * A new filter is built on each onResume that does not open a Uri, and configReceiver is
	 * registered with it each time.
	 */
	IntentFilter configFilter;
	IntentFilter dataFilter;
	/**
	 * Stays null until checkOrSetupFooter has actually wrapped the content view; once it is
	 * non-null, later calls skip the wrapping so it happens at most once per instance.
	 */
	FooterBar footerBar;
	IconSpinnerAdapter isa;
	/**
	 * Doubles as the "drawer already built" marker: setupApp builds the drawer list and toggle
	 * only while this is null, yet still relaunches the first block on every call.
	 */
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ArrayAdapter mDrawerListAdapter;
	/**
	 * Non-null only after a "tabs" style app has built its drawer, which is why every lifecycle
	 * and menu hook null-checks it before forwarding.
	 */
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Static guard that stops setupApp from opening a second passcode dialog when resume or the
	 * config broadcast calls it while one is already showing.
	 */
	private static boolean isPrompting = false;
	/**
	 * Set only after a correct passcode is entered; because it is static, the prompt is skipped
	 * for the rest of the process even if the activity is recreated.
	 */
	private static boolean hasPrompted = false;
	/**
	 * The fragment most recently passed to switchToFragment. A null value means nothing has been
	 * launched yet, which is the condition configReceiver and onResume use before calling
	 * setupApp.
	 */
	private UTFragment currentFragment;

	/**
	 * The Adapter that holds the icons for the Blocks in the navigation drawer.
	 * 
	 *
	 */
	public class IconSpinnerAdapter extends ArrayAdapter<String> {
		/**
		 * Indexed by the same position as the adapter's strings, so it must hold at least as many
		 * entries as the data array or getCustomView throws ArrayIndexOutOfBoundsException.
		 */
		private Drawable[] mIcons;
		private int mTextColor;
		private App app;

		/*
		 * This works ok so long as the strings and icons all line up.. this should probably
		 * use blocks in the future. Otherwise, the icons could potentially be different
		 * than the block it is associated with.
		 */
		public IconSpinnerAdapter(final Context context, final String[] data, Drawable[] icons, int textColor,
				App app) {
			// The row layout id passed here is not used for rendering, because both view callbacks
			// inflate their own row through getCustomView.
			super(context, R.layout.icon_spinner_row, data);
			mIcons = icons;
			mTextColor = textColor;
			this.app = app;
		}

		@Override
		public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
			// The dropdown and the collapsed view share one builder, so the two states render
			// identically.
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		/**
		 * This gets an individual item from the spinner adapter.
		 */
		public View getCustomView(final int position, final View convertView, final ViewGroup parent) {
			// The parent is passed only so the row gets proper layout params; it is not attached
			// here because the list adds the returned view itself.
			LayoutInflater inflater = getLayoutInflater();
			View mySpinner = inflater.inflate(R.layout.icon_spinner_row, parent, false);

			TextView main_text = (TextView) mySpinner.findViewById(R.id.spinner_row_text);
			main_text.setText(this.getItem(position));
			main_text.setTextColor(mTextColor);

			ImageView left_icon = (ImageView) mySpinner.findViewById(R.id.spinner_row_icon);
			left_icon.setImageDrawable(mIcons[position]);

			// The background is a state list built from two entries. Pressed rows use the
			// highlight colour and all other rows use the background colour, each stacked over the
			// border colour, and every colour falls back to 0xFF333333 when app is null or the
			// style is missing.
			StateListDrawable draw = new StateListDrawable();
			{
				int borderColor = 0xFF333333;
				if (app != null) {
					Object colorString = app.getStyles("Navigation Bar", "navigationDrawerBorder");
					if (colorString != null) {
						// Style colours are stored as "0x..." strings and rewritten to "#..." for
						// Color.parseColor, so "0xff112233" becomes "#ff112233"; any string that
						// is not a valid colour makes parseColor throw IllegalArgumentException.
						borderColor = Color.parseColor(((String) colorString).replace("0x", "#"));
					}
				}
				// Eight zero radii give square corners, and the null inset arguments make a solid
				// rectangle with no hole.
				float[] innerRadii = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
				RoundRectShape rr1 = new RoundRectShape(innerRadii, null, null);
				ShapeDrawable sd1 = new ShapeDrawable(rr1);
				sd1.getPaint().setColor(borderColor);
				int highlightColor = 0xFF333333;
				if (app != null) {
					Object colorString = app.getStyles("Navigation Bar", "navigationDrawerHighlight");
					if (colorString != null) {
						highlightColor = Color.parseColor(((String) colorString).replace("0x", "#"));
					}
				}
				float[] innerRadii1 = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
				RoundRectShape rr2 = new RoundRectShape(innerRadii1, null, null);
				ShapeDrawable sd2 = new ShapeDrawable(rr2);
				sd2.getPaint().setColor(highlightColor);

				Drawable[] layers1 = new Drawable[2];
				layers1[0] = sd1;
				layers1[1] = sd2;
				LayerDrawable layerDrawable1 = new LayerDrawable(layers1);
				// Insetting the top layer 2 pixels from the bottom leaves a 2-pixel strip of the
				// border-coloured layer visible as a divider under each row.
				layerDrawable1.setLayerInset(1, 0, 0, 0, 2);

				// StateListDrawable uses the first entry whose states match, so the pressed entry
				// has to be added before the catch-all entry below.
				draw.addState(new int[] { android.R.attr.state_pressed }, layerDrawable1);
			}
			{
				int borderColor = 0xFF333333;
				if (app != null) {
					Object colorString = app.getStyles("Navigation Bar", "navigationDrawerBorder");
					if (colorString != null) {
						borderColor = Color.parseColor(((String) colorString).replace("0x", "#"));
					}
				}
				float[] innerRadii = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
				RoundRectShape rr1 = new RoundRectShape(innerRadii, null, null);
				ShapeDrawable sd1 = new ShapeDrawable(rr1);
				sd1.getPaint().setColor(borderColor);
				int backgroundColor = 0xFF333333;
				if (app != null) {
					Object colorString = app.getStyles("Navigation Bar", "navigationDrawerBackground");
					if (colorString != null) {
						backgroundColor = Color.parseColor(((String) colorString).replace("0x", "#"));
					}
				}
				float[] innerRadii1 = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
				RoundRectShape rr2 = new RoundRectShape(innerRadii1, null, null);
				ShapeDrawable sd2 = new ShapeDrawable(rr2);
				sd2.getPaint().setColor(backgroundColor);

				Drawable[] layers1 = new Drawable[2];
				layers1[0] = sd1;
				layers1[1] = sd2;
				LayerDrawable layerDrawable1 = new LayerDrawable(layers1);
				layerDrawable1.setLayerInset(1, 0, 0, 0, 2);
				// An empty state set matches every state, which makes this the default whenever
				// the row is not pressed.
				draw.addState(new int[] {}, layerDrawable1);

			}
			mySpinner.setBackground(draw);

			return mySpinner;
		}
	}

	/**
	 * Shows a notification message from the Intent's extras in a dialog, with an option
	 * to view the referenced item.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		// setIntent replaces the stored intent so that the next onResume reads this intent's data
		// Uri through getIntent().
		super.onNewIntent(intent);
		setIntent(intent);

		// A dialog is shown only when the extras carry a "message" string; any other new intent is
		// stored and nothing more happens here.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			final String msg = bundle.getString("message");
			if (msg != null) {
				// we got a message, do the popup
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle("Notification").setMessage(msg);

				// With an "item_id" extra the dialog gains a View button that opens
				// ItemDetailFragment via switchToFragment(…, false), which puts it on the back
				// stack whenever a fragment is already current.
				if (bundle != null && bundle.containsKey("item_id")) {
					final String itemID = bundle.getString("item_id");
					builder.setPositiveButton("View", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Log.e("PBR", "Open Item? " + itemID);
							ItemDetailFragment idf = new ItemDetailFragment(itemID);
							switchToFragment(idf, false);
						}
					});
				}
				builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.e("PBR", "Close dialog?");
					}
				});
				AlertDialog d = builder.create();
				d.show();

				// The message TextView exists only once the dialog has been shown, so the padding
				// is applied after show(). At a density of 2.0 the padding comes to 20 px
				// horizontally and 10 px vertically.
				float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());
				TextView textView = ((TextView) d.findViewById(android.R.id.message));
				int pl = Math.round(10f * density);
				int pt = Math.round(5f * density);
				int pr = Math.round(10f * density);
				int pb = Math.round(5f * density);
				textView.setPadding(pl, pt, pr, pb);

			}
		}
	}

	private BroadcastReceiver configReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Setup runs only while no fragment is current, so later data-loaded broadcasts do not
			// replace the screen the user is on.
			if (currentFragment == null) {
				setupApp();
			}
		}
	};
	
	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.e("PAB", "Got Push! " +intent.getStringExtra("alert"));
			// abortBroadcast affects ordered broadcasts only, stopping receivers of lower priority
			// from also getting this push.
			abortBroadcast();
		}
	};

	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Action items are keyed by their title text, and onOptionsItemSelected matches on those
		// exact strings, so a title changed here must also be changed there.
		App app = SynchronizerService.getApp(this);

		Resources resources = getResources();
		ImageView menuIcon = new ImageView(this);
		// Converts 10 dp to pixels; at a density of 3.0 the padding is 30 px.
		final float scale = getResources().getDisplayMetrics().density;
		int icon_padding = (int) (10 * scale);
		// The extra shortcut items below are added only for specific package names. Each drawable
		// is looked up by name, and getIdentifier returns 0 for a missing name, which makes
		// getDrawable throw Resources.NotFoundException.
		if (getPackageName().equals("com.lanreno.firstnight") || getPackageName().equals("com.lanreno.artsplosure2015")) {
			MenuItem toggleFavsItem = menu.add("Events");
			toggleFavsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			int iconID;
			if (getPackageName().equals("com.lanreno.firstnight")) {
				iconID = resources.getIdentifier("ic_acorn_border_white_36dp", "drawable",
						getPackageName());
				menuIcon.setImageDrawable(resources.getDrawable(iconID));
			} else {
				iconID = resources.getIdentifier("ic_favorite_border_white_36dp", "drawable",
						getPackageName());
				menuIcon.setImageDrawable(resources.getDrawable(iconID));
			}
			
			menuIcon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
			if (app != null) {
				Object colorString = app.getStyles("UTRootViewController", "searchColor");
				if (colorString != null) {
					menuIcon.setBackgroundColor(Color.parseColor(((String) colorString).replace("0x", "#")));
				}
			}
			if (getPackageName().equals("com.lanreno.firstnight")) {
				toggleFavsItem.setIcon(resources.getDrawable(iconID));
			} else {
				toggleFavsItem.setIcon(resources.getDrawable(iconID));
			}
		}
		if (getPackageName().equals("com.lanreno.fidtern")) {
			MenuItem myRegistrationsItem = menu.add("My Registrations");
			myRegistrationsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			int iconID = resources.getIdentifier("icon_my_registrations_36dp", "drawable",
					getPackageName());
			menuIcon.setImageDrawable(resources.getDrawable(iconID));
			menuIcon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
			if (app != null) {
				Object colorString = app.getStyles("UTRootViewController", "searchColor");
				if (colorString != null) {
					menuIcon.setBackgroundColor(Color.parseColor(((String) colorString).replace("0x", "#")));
				}
			}
			myRegistrationsItem.setIcon(resources.getDrawable(iconID));
		}
		if (getPackageName().equals("com.lanreno.franserve")) {
			MenuItem myBookmarksItem = menu.add("My Bookmarks");
			myBookmarksItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			int iconID = resources.getIdentifier("ic_bookmark_border_white_36dp", "drawable",
					getPackageName());
			menuIcon.setImageDrawable(resources.getDrawable(iconID));
			menuIcon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
			if (app != null) {
				Object colorString = app.getStyles("UTRootViewController", "searchColor");
				if (colorString != null) {
					menuIcon.setBackgroundColor(Color.parseColor(((String) colorString).replace("0x", "#")));
				}
			}
			myBookmarksItem.setIcon(resources.getDrawable(iconID));
		}
		if (getPackageName().equals("com.teltevex.nci_2011")
	            || getPackageName().equals("com.teltevex.nci_fyi_2011")) {
			MenuItem myNotesItem = menu.add("Notes");
			myNotesItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			int iconID = resources.getIdentifier("ic_note_white_36dp", "drawable",
					getPackageName());
			menuIcon.setImageDrawable(resources.getDrawable(iconID));
			menuIcon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
			if (app != null) {
				Object colorString = app.getStyles("UTRootViewController", "searchColor");
				if (colorString != null) {
					menuIcon.setBackgroundColor(Color.parseColor(((String) colorString).replace("0x", "#")));
				}
			}
			myNotesItem.setIcon(resources.getDrawable(iconID));
		}
		

		// Search and Settings are added for every package, after any package-specific item, so
		// they appear last.
		MenuItem searchItem = menu.add("Search");
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		int searchID = resources.getIdentifier("ic_search_white_36dp", "drawable", getPackageName());
		menuIcon.setImageDrawable(resources.getDrawable(searchID));
		menuIcon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
		if (app != null) {
			Object colorString = app.getStyles("UTRootViewController", "searchColor");
			if (colorString != null) {
				menuIcon.setBackgroundColor(Color.parseColor(((String) colorString).replace("0x", "#")));
			}
		}
		searchItem.setIcon(resources.getDrawable(searchID));
		
		MenuItem settingsItem = menu.add("Settings");
		settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		ImageView settingsIcon = new ImageView(this);

		int settingsID = resources.getIdentifier("ic_settings_white_36dp", "drawable",
				getPackageName());
		settingsIcon.setImageDrawable(resources.getDrawable(settingsID));
		settingsIcon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
		if (app != null) {
			Object colorString = app.getStyles("UTRootViewController", "searchColor");
			if (colorString != null) {
				settingsIcon.setBackgroundColor(Color.parseColor(((String) colorString).replace("0x", "#")));
			}
		}
		settingsItem.setIcon(resources.getDrawable(settingsID));
		
		// The base implementation returns true, which is what keeps the menu displayed.
		return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Toggle the drawer, if it was clicked
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}


		// Dispatch is by title text. Each list shortcut clears the tabs, switches to standard
		// navigation, sets its own title and then pushes a MapListActivity built from a number,
		// for example 4 for the three favourites-style items, 5 for Notes and 2 for Settings.
		if ("Search".equals(item.getTitle())) {
			onSearchRequested();
			return true;
		}
		
		if ("Events".equals(item.getTitle())) {
			// Launch Favorite items list
			
			MapListActivity mapFragment = MapListActivity.newInstance(4);
	
			ActionBar actionBar = getActionBar();
			actionBar.removeAllTabs();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setTitle("My Events");
	
			switchToFragment(mapFragment, false);
			return true;
		}
		if ("My Registrations".equals(item.getTitle())) {
			// Launch Registered items list
			MapListActivity mapFragment = MapListActivity.newInstance(4);
			
			ActionBar actionBar = getActionBar();
			actionBar.removeAllTabs();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setTitle("My Registrations");
			
			switchToFragment(mapFragment, false);
			return true;
		}
		if ("My Bookmarks".equals(item.getTitle())) {
			// Launch Bookmarked items list
			MapListActivity mapFragment = MapListActivity.newInstance(4);
			
			ActionBar actionBar = getActionBar();
			actionBar.removeAllTabs();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setTitle("My Bookmarks");
			
			switchToFragment(mapFragment, false);
			return true;
		}
		
		if ("Notes".equals(item.getTitle())) {
			// Launch Notes items list
			MapListActivity mapFragment = MapListActivity.newInstance(5);
			
			ActionBar actionBar = getActionBar();
			actionBar.removeAllTabs();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setTitle("My Notes");
			
			switchToFragment(mapFragment, false);
			return true;
		}
		
		if ("Settings".equals(item.getTitle())) {
			// Launch Settings items list
			MapListActivity mapFragment = MapListActivity.newInstance(2);
			
			ActionBar actionBar = getActionBar();
			actionBar.removeAllTabs();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setTitle("Settings");
			
			switchToFragment(mapFragment, false);
			return true;
		}
		
		// Reached only when no drawer toggle handled the event, so here the home button behaves
		// like Back.
		if (item.getItemId() == android.R.id.home) {
			Log.e("PBR", "Go HOME");
			onBackPressed();
		    return true;
		}

		// Returning false lets the framework continue dispatching the item.
		return false;
	}
	
	/**
	 * The dialog cannot be cancelled, so OK is the only exit and it reopens the prompt; together
	 * with showPromptDialog this loops until the correct passcode is entered.
	 */
	private void showFailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Passcode Incorrect");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				showPromptDialog();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	private void showPromptDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Assumes a loaded App and a non-null passcode; setupApp, the only caller here, checks
		// both before prompting.
		App app = SynchronizerService.getApp(ParentActivity.this);
		final String passcode = (String) app.getStyles("Application", "Passcode");
		String passcodeTitle = (String) app.getStyles("Application", "Passcode Title");
		String passcodeMessage = (String) app.getStyles("Application", "Passcode Message");
		builder.setTitle(passcodeTitle);
		builder.setMessage(passcodeMessage);
		final EditText input = new EditText(this);
		builder.setView(input);
		builder.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// open the page if the password is right
				Log.e("PA", "comparing entered passcode");
				// The comparison is exact and case-sensitive. On a match, hasPrompted is set
				// before setupApp runs again, so that second pass skips the passcode branch and
				// continues on to building the screens.
				if (passcode.equals(input.getText().toString())) {
					hasPrompted = true;
					dialog.dismiss();
					setupApp();
				} else {
					// display the error dialog
					showFailDialog();
				}
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/*
	 * Checks for a valid app in memory and loads basic view frame work
	 */
	private void setupApp() {
		// overlay the app panes elements if we have them
		App app = SynchronizerService.getApp(this);
		// With no App yet, nothing is built; configReceiver calls this method again once the
		// "app.data.loaded" broadcast arrives.
		if (app != null) {
			// check for login
			String userRegistration = (String) app.getStyles("Application", "Uses Login");
			// "Uses Login" matches "yes" in any letter case. A stored password shorter than 6
			// characters, including the "" default for a missing one, shows LoginActivity and
			// returns before the footer, drawer or first screen is built.
			if (userRegistration != null && userRegistration.equalsIgnoreCase("yes")) {
				SharedPreferences user = getSharedPreferences("user", Activity.MODE_PRIVATE);
				if (user.getString("user_logged_pwd", "").length() < 6) {
					LoginActivity login = new LoginActivity();
					switchToFragment(login, true);
					return;
				}
			}

			// create the footer if we have necessary information
			checkOrSetupFooter(app);

			// check for passcodes...
			final String passcode = (String) app.getStyles("Application", "Passcode");
			String passcodeTitle = (String) app.getStyles("Application", "Passcode Title");
			String passcodeMessage = (String) app.getStyles("Application", "Passcode Message");
			// The passcode gate applies to one specific package and only when both passcode and
			// title are configured. While the dialog is open, repeated calls return at once.
			if (getPackageName().equals("com.lanreno.sas_spring_2014") && passcode != null && passcodeTitle != null && !hasPrompted) {
				if (isPrompting) {
					return;
				}
				isPrompting = true;
				showPromptDialog();
			} else {
				// everything passed, lock the Nav Drawer against swipe gestures
				DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				// The "tabs" style uses the initial screen's blocks as drawer entries, while
				// "homescreen" and "blocks" show the icon home screen; any other style value
				// launches nothing.
				if ("tabs".equals(app.style)) {
					if (mDrawerLayout == null) {
						CustomScreen root = CustomScreen.get(app.initial_screen, this);
						final List<Block> theBlocks = root.blocks;
						ArrayList<Drawable> icons = new ArrayList<>();

						ArrayList<String> fragment_titles = new ArrayList<>();
						// Sorts the screen's block list in place. Titles, icons and click
						// positions all follow this sorted order, so list position n always maps
						// to theBlocks.get(n).
						Collections.sort(theBlocks);
						Resources res = getResources();

						for (Block block : theBlocks) {
							fragment_titles.add(block.title);

							// a block without an image keeps its place with no icon
							icons.add(SynchronizerService.getDrawable(block.image_portrait, -1, this));
						}

						mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

						// set up the drawer's list view with items and click listener
						mDrawerList = (ListView) findViewById(R.id.left_drawer);
						// The string defaults are never parsed. When a style is missing, the int
						// defaults of 0xFF333333 are what get applied.
						String navigationBarBackground = "0xffffffff";
						int navigationBarBackgroundColor = 0xFF333333;
						Object colorString = app.getStyles("Navigation Bar", "backgroundColor");
						if (colorString != null) {
							navigationBarBackground = (String) colorString;
							navigationBarBackgroundColor = Color.parseColor(navigationBarBackground.replace("0x", "#"));
						}
						mDrawerList.setBackgroundColor(navigationBarBackgroundColor);
						String navigationBarTextColor = "0xffffffff";
						int navigationBarTextColorValue = 0xFF333333;
						colorString = app.getStyles("Navigation Bar", "textColor");
						if (colorString != null) {
							navigationBarTextColor = (String) colorString;
							navigationBarTextColorValue = Color.parseColor(navigationBarTextColor.replace("0x", "#"));
						}
						mDrawerListAdapter = new IconSpinnerAdapter(this, fragment_titles.toArray(new String[0]), icons
								.toArray(new Drawable[0]), navigationBarTextColorValue, app);
						mDrawerList.setAdapter(mDrawerListAdapter);
						// The root screen id is captured for the click listener, which passes it
						// to launchBlock together with the tapped block.
						final String customScreenId = root._id;
						mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
							@Override
							public void onItemClick(final AdapterView<?> parent, final View view,
									final int position, final long id) {
								mDrawerList.clearChoices();
								Block block = theBlocks.get(position);
								// The block is relaunched unless its title equals lastLoadedTab
								// and lastLoadedActivity is MapListActivity's class name; the
								// drawer closes only when a launch happens.
								if (!block.title.equals(lastLoadedTab) || lastLoadedActivity != MapListActivity.class.getName()) {
								launchBlock(customScreenId, theBlocks.get(position), ParentActivity.this);
								mDrawerLayout.closeDrawers();
								}

							}
						});

						// Hide the action bar content view and enable the drawer
						mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
								R.string.drawer_open, R.string.drawer_close) {

							/*
							 * Called when a drawer has settled in a completely closed state.
							 */
							@Override
							public void onDrawerClosed(final View view) {
								super.onDrawerClosed(view);
								// The title after closing comes from the current fragment, then
								// the last tab title, then an empty string.
								if (currentFragment != null) {
									getActionBar().setTitle(currentFragment.getTitle(ParentActivity.this));
								} else if (lastLoadedTab != null) {
									getActionBar().setTitle(lastLoadedTab);
								} else {
									getActionBar().setTitle("");
								}

							}

							/*
							 * Called when a drawer has settled in a completely open state.
							 */
							@Override
							public void onDrawerOpened(final View drawerView) {
								super.onDrawerOpened(drawerView);
								getActionBar().setTitle("Menu");
							}
						};
						mDrawerLayout.setDrawerListener(mDrawerToggle);
						// syncState makes the drawer indicator match the drawer's present open or
						// closed state right after the listener is attached.
						mDrawerToggle.syncState();
					}

					// launch the first screen
					Block firstBlock = null;
					// The screen is fetched and sorted again here because the drawer block above
					// runs only on the first call, while the first block is launched on every
					// call.
					CustomScreen root = CustomScreen.get(app.initial_screen, this);
					final List<Block> theBlocks = root.blocks;
					Collections.sort(theBlocks);
					if (theBlocks.size() > 0) {
						firstBlock = theBlocks.get(0);
					}
					// The configured start tab is a zero-based index into the sorted blocks and
					// overrides index 0; for example "2" launches the third block. A non-numeric
					// value throws NumberFormatException, and an index out of range throws
					// IndexOutOfBoundsException.
					String firstTabNumber = (String) app.getStyles("Application", "Tab Bar - Start Tab Number");
					if (firstTabNumber != null) {
						firstBlock = theBlocks.get(Integer.parseInt(firstTabNumber));
					}
					if (firstBlock != null) {
						launchBlock(root._id, firstBlock, this);
					}

				} else if ("homescreen".equals(app.style) || "blocks".equals(app.style)) {
					// isAnimated is true, so this home screen is never put on the back stack.
					HomescreenAppIconActivity detailFragment = new HomescreenAppIconActivity();
					switchToFragment(detailFragment, true);
				}

			}
		} else {
			Log.e("PA", "No app :(");
		}
	}

	/*
	 * Checks for proper configuration and then shows the footer bar
	 */
	private void checkOrSetupFooter(App app) {
		// if the app should have a footer bar and doesn't already have it, add it
		boolean hasFooterBar = app.hasStylesForDomain("UTFooterBar");
		Log.e("PA", "UTFooterBar? " + (hasFooterBar ? "YES" : "NO"));
		// A footer is added only when the UTFooterBar domain exists and its "buttons" list is
		// non-empty; the list is cast without checking its element types.
		if (hasFooterBar) {
			ArrayList<HashMap<String, Object>> buttons = (ArrayList<HashMap<String, Object>>) app.getStyles(
					"UTFooterBar", "buttons");
			Log.e("PA", "Buttons? " + buttons);
			if (buttons != null) {
				if (buttons.size() > 0) {
					if (footerBar == null) {
						LinearLayout parentLayout = new LinearLayout(this);
						parentLayout.setOrientation(LinearLayout.VERTICAL);

						// since we're overlapping the main content, find it and it's parent
						View parentView = getWindow().getDecorView().findViewById(R.id.parent_view_group);
						Log.e("PA", "View? " + parentView);
						if (parentView != null) {

							ViewGroup container = (ViewGroup) parentView.getParent();
							container.removeView(parentView);

							footerBar = new FooterBar(this);
							Resources res = getResources();
							parentLayout.setId(R.id.Root_View);
							container.addView(parentLayout);

							parentLayout.addView(parentView);
							parentLayout.addView(footerBar);

							// These casts rely on both views having just been added to a
							// LinearLayout, which assigns them LinearLayout.LayoutParams, so they
							// must stay after the addView calls.
							LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) footerBar.getLayoutParams();
							params1.width = LinearLayout.LayoutParams.MATCH_PARENT;
							final float scale = res.getDisplayMetrics().density;
							// The footer is fixed at 45 dp, for example 90 px at a density of 2.0.
							params1.height = (int) (45 * scale);
							footerBar.setLayoutParams(params1);
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parentView.getLayoutParams();
							params.width = LinearLayout.LayoutParams.MATCH_PARENT;
							// Zero height with weight 1 makes the content take all vertical space
							// left over after the fixed-height footer.
							params.height = 0;
							params.weight = 1.0f;
							parentView.setLayoutParams(params);

						}
					}
				}
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fmg = getFragmentManager();
		// The back-stack listener only logs and has no effect on navigation.
		fmg.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Log.e("PA", "onBackStackChanged!");
			}
		});

		Resources resources = getResources();
		// Play Services checks and push messaging start only for an exact ParentActivity instance,
		// not for subclasses.
		if (this.getClass().equals(ParentActivity.class)) {
			resources.getAssets();
			if (checkPlayServices()) {
				/* Device can support Google Play Services */
				// start push messaging only if the app has an SNS ARN
				int arnResource = resources.getIdentifier("SNS_ARN", "string", getPackageName());
				if (arnResource > 0 && resources.getString(arnResource) != null) {
					Intent messageReceivingIntent = new Intent(this, MessageReceivingService.class);
					startService(messageReceivingIntent);
				}

				Log.e("PA", "has play services!");
			} else {
				Log.e("PA", "==== ==== No play services");
			}
		}

		Log.e("PA", "Setting Theme: " + R.style.Theme_universaltemplate);
		// The theme is set before setContentView so the layout inflates with it.
		setTheme(R.style.Theme_universaltemplate);
		setContentView(R.layout.parent_activity);

		App app = SynchronizerService.getApp(this);
		if (app != null) {
			// If the App is already cached at creation, the footer goes in now; otherwise setupApp
			// adds it once the data arrives.
			checkOrSetupFooter(app);
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Started on every onStart; calling startService on a running service just delivers
		// another start command to it.
		Intent intent = new Intent(getBaseContext(), SynchronizerService.class);
		startService(intent);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		inBackground = false;

		// Called on every resume, so the Play Services error dialog can reappear, and an
		// unrecoverable result finishes the activity.
		checkPlayServices();

		if (currentFragment != null) {
			getActionBar().setTitle(currentFragment.getTitle());
		}

		// When the intent carries a data Uri, the receiver is not registered on this resume, which
		// is why onPause wraps unregisterReceiver in a catch for IllegalArgumentException.
		if (getIntent().getData() != null) {
			openUri(getIntent().getData());
			getIntent().setData(null); // opened once, not again at the next resume
		}

		else {
			// Registered on each resume and unregistered in onPause, so each registration has one
			// matching removal.
			configFilter = new IntentFilter();
			configFilter.addAction("app.data.loaded");
			registerReceiver(configReceiver, configFilter);


			// Initial setup runs only in an exact ParentActivity and only while no fragment has
			// been launched.
			if (this.getClass().equals(ParentActivity.class)  && currentFragment == null) {
				setupApp();
			}
			
			lastLoadedActivity = getClass().getName();
			// For MapListActivity the window title becomes lastLoadedTab, and the options menu is
			// rebuilt through onCreateOptionsMenu.
			if (getClass().getName().equals(MapListActivity.class.getName())) {
				lastLoadedTab = (String) getTitle();
				invalidateOptionsMenu();
			}

			ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.show();

			// not hooked to any sort of menubar for navigation, this is the main nav in a fragment app
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);

			// set the home icon image
			if (getClass().equals(HomescreenAppIconActivity.class)) {
				App app = SynchronizerService.getApp(this);
				if (app != null) {
					String background = (String) app.getStyles("UTNavigationBar", "background");
					if (background != null && !"".equals(background)) {
						// The drawable is cast to BitmapDrawable, so getDrawable must return a
						// bitmap-based drawable for this style; the 400 argument is passed through
						// unchanged.
						BitmapDrawable d = (BitmapDrawable) SynchronizerService.getDrawable(background, 400, this);
						if (d != null) {
							actionBar.setLogo(d);
							actionBar.setDisplayUseLogoEnabled(true);
						}
					}
				}
			}

			// We really don't want to allow stepping backward, we want to exit. What this
			// should really have is EXIT
			if (getPackageName().equals("com.teltevex.BTIS")) {
				actionBar.setHomeButtonEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		}
		}

	}


	/**
	 * Performs an action based on the Uri provided, such as launching a reply dialog fragment, liking
	 * a post, or showing items, categories or screens.
	 * 
	 * @param uri The Uri to open.
	 * @return true if a switch to a fragment occurred.
	 */
	public boolean openUri(final Uri uri) {
		// individual strings
		final List<String> paths = uri.getPathSegments();
		// Dispatch uses the first path segment, and each case requires an exact segment count. For
		// "/items/42" the segments are ["items","42"], which opens ItemDetailFragment("42") and
		// returns true.
		if (paths.size() > 0) {
			if ("discussionpostreply".equals(paths.get(0))) {
				if (paths.size() == 2) {
					// The reply dialog is shown without a null check on the post. This branch, the
					// like and unlike branches, and any unmatched path all return false even when
					// an action was taken.
					DiscussionPost parentPost = DiscussionPost.get(paths.get(1), this);
					// show a reply dialog box over everything
					new CommentDialogFragment(this, parentPost).show(getFragmentManager(), "CommentDialog");
				}
			} else if ("discussionpostunlike".equals(paths.get(0))) {
				// Like and unlike require exactly four segments, but only segment 1, the post id,
				// is read.
				if (paths.size() == 4) {
					DiscussionPost parentPost = DiscussionPost.get(paths.get(1), this);
					if (parentPost != null) {
						parentPost.postUnlike(this);
					}
				}
			} else if ("discussionpostlike".equals(paths.get(0))) {
				if (paths.size() == 4) {
					DiscussionPost parentPost = DiscussionPost.get(paths.get(1), this);
					if (parentPost != null) {
						parentPost.postLike(this);
					}
				}
			} else if ("items".equals(paths.get(0))) {
				if (paths.size() == 2) {
					if ("mine".equals(paths.get(1))) {
						Log.e("PA", "THIS SHOULD NEVER APPEAR?!");
						UTFragment ipf = MapListActivity.newInstance(1);
						switchToFragment(ipf, false);
						return true;
					} else {
						String id = paths.get(1);
						ItemDetailFragment detailFragment = new ItemDetailFragment(id);
						switchToFragment(detailFragment, false);
						return true;
					}
				}
			} else if ("categories".equals(paths.get(0))) {
				if (paths.size() == 2) {
					UTFragment ipf = MapListActivity.newInstance(paths.get(1));
					switchToFragment(ipf, false);
					return true;
				}
			} else if ("mul-categories".equals(paths.get(0))) {
				// Segments 1 and 2 are passed to MapListActivity, and the optional segment 3 sets
				// the item style, which defaults to "list".
				if (paths.size() >= 3) {
					String itemStyle = "list";
					if (paths.size() >= 4) {
						itemStyle = paths.get(3);
					}
					UTFragment ipf = MapListActivity.newInstance(paths.get(1), paths.get(2), itemStyle);
					switchToFragment(ipf, false);
					return true;
				}
			} else if ("screen".equals(paths.get(0))) {
				if (paths.size() == 2) {
					UTFragment ipf = HomescreenAppIconActivity.newInstance(paths.get(1));
					switchToFragment(ipf, false);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (this.getClass().equals(ParentActivity.class)) {
			// The receiver may not be registered, because onResume skips registration when it
			// opens a data Uri, and unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			try {
				unregisterReceiver(configReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		inBackground = true;

		if (this.getClass().equals(ParentActivity.class)) {
			Resources resources = getResources();
			// The analytics session is ended only when a FLURRY_KEY string resource exists,
			// matching the check used for push messaging.
			int keyResource = resources.getIdentifier("FLURRY_KEY", "string", getPackageName());

			// only use analytics if the app has a key
			if (keyResource > 0 && resources.getString(keyResource) != null) {
				FlurryAgent.onEndSession(this);
			}

		}

	}

	
	@Override
	protected void onDestroy() {
        super.onDestroy();
        // Root_View exists only after checkOrSetupFooter has wrapped the content; otherwise
        // findViewById returns null and unbindDrawables returns at once. The gc calls only request
        // a collection.
        unbindDrawables(findViewById(R.id.Root_View));
        System.gc();
        Runtime.getRuntime().gc();
	}
	
	/**
	 * Walks the view tree depth-first, clearing drawable callbacks so drawables no longer
	 * reference their views. AdapterView is skipped because its removeAllViews throws
	 * UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
	    if(view==null) {
	        return;
	    }
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null); 
	    }
	    if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
	        ((ImageView) view).getDrawable().setCallback(null); 
	    }
	    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	        // Children are visited before removeAllViews, which would otherwise empty the list
	        // being iterated.
	        for(int i=0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}

	/**
	 * Writes text on a marker of the Google map.
	 * @param gText the text to write on the marker.
	 * @return a bitmap of the icon with text.
	 */
	public static Bitmap writeTextOnLabelMarker(final String gText, final Context context) {

	    // Padding is in dp and multiplied by density wherever it is used.
	    int xpadding = 10;
	    
	    float density = context.getResources().getDisplayMetrics().density;
	    int textSize = (int) (11  * density);


	    // The label bitmap is 200×40 dp; at a density of 2.0 it is 400×80 px, with text at 22 px.
	    Bitmap bm = Bitmap.createBitmap((int)(200*density),(int)(40*density), Bitmap.Config.ARGB_8888);

	    // new antialised Paint
	    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    // text color - #3D3D3D
	    paint.setColor(Color.rgb(61, 61, 61));
	    // text size in pixels
	    paint.setTextSize(textSize);
	    // text shadow
	    paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

	    Canvas canvas = new Canvas(bm);
	    
	    // At a density of 2.0, width is 400−32=368 and the wrap width is 368−40=328 px; the text
	    // starts at x=(400−368)/2+20=36 and is centred vertically. Text taller than the bitmap
	    // yields a negative y and is clipped.
	    int width = canvas.getWidth() - (int) (16 * density);
	    int textWidth = width -  (int) (2*xpadding*density);
	    
	    // StaticLayout wraps the text to textWidth, with a spacing multiplier of 1 and no extra
	    // spacing.
	    StaticLayout staticLayout = new StaticLayout(gText, paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
	    int txtHeight = staticLayout.getHeight();
	    
	    int x = (bm.getWidth() - width) / 2 + (int) (xpadding*density);
	    int y = (bm.getHeight() - txtHeight) / 2;
	    
	    // save and restore keep the translation confined to this draw call.
	    canvas.save();
	    canvas.translate(x, y);
	    staticLayout.draw(canvas);
	    canvas.restore();

	    return bm;
	}
	
	/**
	 * Adds an item to the Google MapView.
	 * @param item the item that was clicked on (the detail item)
	 * @param itemLoc the location specific to the item that will be put on the map.
	 * @param mapView the MapView
	 * @param context the current view context.
	 * @return the LatLng used for putting this marker on the map, in order to allow zooming.
	 */
	public static LatLng putItemOnMap(final Item item, final Item itemLoc, final MapView mapView,
			final Context context) {
		// The outer test accepts either an "Is Location" raw field or both coordinates, but the
		// inner check still needs Latitude and Longitude, so a location without coordinates
		// returns null. Non-numeric coordinates make parseDouble throw NumberFormatException.
		if (itemLoc != null && ((itemLoc.getRawField("Is Location", context) != null)
				|| itemLoc.getField("Latitude", context) != null && itemLoc.getField("Longitude", context) != null)) {
			String latStr = (String) itemLoc.getField("Latitude", context);
			String lonStr = (String) itemLoc.getField("Longitude", context);
			if (latStr != null && lonStr != null) {
				double lat = Double.parseDouble(latStr);
				double lon = Double.parseDouble(lonStr);
				LatLng ll = new LatLng(lat, lon);
	
				// Two markers share one position: a titled pin whose snippet is the address, and a
				// text-label bitmap anchored at its bottom-left corner (0,1) so the label extends
				// up and to the right of the point.
				MarkerOptions markerOpt = new MarkerOptions().position(ll).title(itemLoc.name).visible(true).draggable(false);
				MarkerOptions markerOpt2 = new MarkerOptions().position(ll).anchor(0.0f, 1.0f).icon(BitmapDescriptorFactory.fromBitmap(writeTextOnLabelMarker(itemLoc.name, context)));
	
				String address = (String) itemLoc.getField("Address", context);
				if (address != null) {
					markerOpt.snippet(address);
				}
					
				Marker marker = mapView.getMap().addMarker(markerOpt);
				Marker marker2 = mapView.getMap().addMarker(markerOpt2);
				if (markerMap == null) {
					markerMap = new HashMap<>();
				}
				// Both markers map to item, the item that was clicked, rather than to itemLoc,
				// which only supplies the position and the label.
				markerMap.put(marker, item);
				markerMap.put(marker2, item);
				return ll;
	
			}
		}
		return null;
	}

	/**
	 * Gets the item associated with this marker
	 */
	protected Item getItemForMarker(final Marker marker) {
		// Returns null until any marker has been placed, and also for markers that putItemOnMap
		// did not create.
		if (markerMap == null) {
			return null;
		}
		return markerMap.get(marker);
	}

	/*
	 * Blocks have three default states: 
	 * Open URL
	 * Open List
	 * Open Single Item
	 * 
	 */
	/**
	 * Launches the block of information through various means.
	 * 
	 * 
	 * @param customScreenID The id of the custom screen that is going to be swapped to.
	 * @param theBlock The block to launch.
	 * @param activity The activity that the block was launched from. Often this is the ParentActivity, but some blocks (non UT items)
	 * have their own activity. This is where it gets launched from.
	 */
	public void launchBlock(final String customScreenID, final Block theBlock, final Activity activity) {
		// The tab title is recorded before dispatch, so URL blocks and single-item shortcuts also
		// update lastLoadedTab.
		lastLoadedTab = theBlock.title;
		if (theBlock.url != null && !"".equals(theBlock.url)) {
			// Open the URL
			final Uri uri = Uri.parse(theBlock.url);
			// "/items/mine" opens the user's item list with isAnimated true, so it is not added to
			// the back stack.
			if (uri.getPath().equals("/items/mine")) {
				// load the user's own items
				UTFragment ipf = MapListActivity.newInstance(1);
				switchToFragment(ipf, true);
			} else if (uri.getPath().equals("/launch-calculator")) {
				try {
					// The calculator activity is loaded by name, and a missing class is logged as
					// a warning instead of failing.
					Class<?> calculator = Class.forName("com.lanreno.usda_dri.CalculatorActivity");
					Intent calculatorActivity = new Intent(activity, calculator);
					activity.startActivity(calculatorActivity);
				} catch (ClassNotFoundException e) {
					Log.w("PA", "Failed to find class (possibly expected) for /launch-calculator");
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			} else {
				// Any URL without "http" anywhere in it, https included, is routed through openUri
				// as an in-app path; the rest go to an external app chooser.
				if (uri.toString().indexOf("http") < 0) {
					// this is a special URL scheme.
					openUri(uri);
				} else {
					activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), "Open URL Using:"));
				}

			}
		} else {
			// A block with exactly one category whose category holds exactly one item opens that
			// item directly and returns; every other case falls through to the list fragment.
			if (theBlock.categories.size() == 1) {
				// load the list of items, currently has to load a category, and thus will only show items with
				//......only one category associated.
				Log.e("PA", "Only one item in the list");
				Category theCategory = Category.get(theBlock.categories.get(0), this);
				Collection<Item> listItems = theCategory.getItems(this);
				
				if (listItems.size() == 1) {
					ItemMergeAdapter.onItemClick(listItems.iterator().next(), activity);
					return;
				}
			}
			Log.e("PA", "More than one item in the list");
			// the list activity handles looking up the block ID and finding the categories
			UTFragment ipf = MapListActivity.newInstance(customScreenID, theBlock._id);
			switchToFragment(ipf, false);
		}
	}

	/**
	 * Performs the actual swapping to another Fragment.
	 * 
	 * @param nextFragment The next fragment to load up.
	 * @param isAnimated If true, the transaction is not added to the back stack.
	 */
	public void switchToFragment(final UTFragment nextFragment, final boolean isAnimated) {
		// A call from a background thread is re-posted to the UI thread and returns, and the
		// posted call then runs the rest of this method on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				public void run() {
					switchToFragment(nextFragment, isAnimated);
				}
			});
			return;
		}
		// when opening a different fragment, we sort of create a new instance (?) of this activity
		// ..... by resetting its UI elements
		ActionBar bar = getActionBar();
		// Every switch clears tabs and restores standard navigation, so fragments that use tabs
		// have to set them up again.
		bar.removeAllTabs();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setTitle(nextFragment.getTitle(this));

		FragmentManager fmanager = getFragmentManager();
		FragmentTransaction transaction = fmanager.beginTransaction();
		// add keeps earlier fragments in the container underneath, and popping the back stack
		// removes the added fragment again.
		transaction.add(R.id.parent_view_group, nextFragment);
		// The first fragment ever shown is never placed on the back stack, because currentFragment
		// is still null when it is added.
		if (!isAnimated) {
			if (currentFragment != null) {
				Log.e("PA", "Adding to back stack");
				transaction.addToBackStack("UTRoot");
			}
		}

		// Commit the transaction - this can be done while the app is in the background
		// !!!: not sure if this can be an issue? should the app be resumed before the commit is called?
		Log.e("PA", "Committing the transaction");
		// commit only schedules the transaction; it runs later on the main thread.
		transaction.commit();
		// The field is updated at once, before the transaction has run; onBackPressed reads the
		// container instead of this field.
		currentFragment = nextFragment;
	}

	@Override
	public void onBackPressed() {
		Log.e("PA", "onBackPressed");
		// The base implementation pops the back stack immediately, or finishes the activity when
		// the stack is empty, so the container lookup below already sees the result of the pop.
		super.onBackPressed();
		ActionBar bar = getActionBar();
		bar.removeAllTabs();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// This is a local variable; the field of the same name is not changed here.
		UTFragment currentFragment = (UTFragment) getFragmentManager().findFragmentById(R.id.parent_view_group);
		if (currentFragment != null) {
			bar.setTitle(currentFragment.getTitle());
		}
		// Only an exact MapListActivity fragment gets its tabs rebuilt, since the code compares
		// classes with equals.
		if (currentFragment != null && currentFragment.getClass().equals(MapListActivity.class)) {
			((MapListActivity) currentFragment).checkForTabs();
		}
	}

	@Override
	public void onCommentDialogPositiveClick(final CommentDialogFragment dialog) {
		// references is the id of the post being replied to, and stays null for a top-level
		// comment. dialog.item must be non-null.
		final Item item = dialog.item;
		
		String references = null;
		if (dialog.post != null) {
			references = dialog.post.get_id();
		}
		
		boolean success = item.addDiscussionPost(dialog.getComment(), null, references, this);
		// Only failure gives feedback, as a cancellable dialog; a successful post shows nothing
		// here.
		if (!success) {
			float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			RelativeLayout layout = new RelativeLayout(this);
			RelativeLayout.LayoutParams layoutParams = 
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			// The message sits 30 dp from the top, for example 90 px at an adjusted density of
			// 3.0.
			layoutParams.topMargin = Math.round(30f * density);
			
			TextView textView = new TextView(this);
			textView.setText("Couldn't post the message. Please, try again later.");
			textView.setTypeface(null, Typeface.BOLD);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			
			layout.addView(textView, layoutParams);
			
			builder.setView(layout);
			builder.setCancelable(true);
			builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			
			return;
		}
	}

	@Override
	public void onCommentDialogNegativeClick(final CommentDialogFragment dialog) {
		Log.e("PA", "Don't save...");

	}

	private boolean checkPlayServices() {
		// Returns true only on SUCCESS. A user-recoverable error shows the resolution dialog and
		// returns false, while any other error logs, finishes the activity and also returns false.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("PA", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	
}
