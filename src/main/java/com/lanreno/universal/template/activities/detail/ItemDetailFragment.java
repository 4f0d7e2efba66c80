/*
 * Builds the detail screen for one item, looked up by id through Item.get: a bare MapView when the
 * item has an "Is Location" field, otherwise a ScrollView of views stacked with RelativeLayout
 * BELOW rules. onCreateView carries a running base_id, so each optional section is anchored under
 * whichever section was added last. The notes, comment and feedback dialogs call back into this
 * fragment, and the registration requests run on worker threads that report through
 * notificationHandler. Receivers registered in onCreate, onResume and onCreateView are
 * unregistered in onDestroy, onPause and onDestroyView. Static helpers wrap HTML with bundled
 * asset styles and scripts and turn video embeds and phone numbers into links.
 */
package com.lanreno.universal.template.activities.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanreno.universal.template.R;
import com.lanreno.universal.template.activities.CommentWithImageActivity;
import com.lanreno.universal.template.activities.ParentActivity;
import com.lanreno.universal.template.activities.UTFragment;
import com.lanreno.universal.template.data.SynchronizerService;
import com.lanreno.universal.template.models.raw.App;
import com.lanreno.universal.template.models.raw.DiscussionPost;
import com.lanreno.universal.template.models.raw.Field;
import com.lanreno.universal.template.models.raw.Item;
import com.lanreno.universal.template.models.raw.Profile;
import com.lanreno.universal.template.views.FieldView;
import com.lanreno.universal.template.views.utility.SebcWebViewClient;
import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONObjectException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements the three dialog listener interfaces so the notes, feedback and comment dialogs
 * created here, each given this fragment as listener, report positive and negative clicks back to
 * the methods near the end of the class.
 */
public class ItemDetailFragment extends UTFragment implements NotesDialogFragment.Listener, FeedbackDialogFragment.Listener, CommentDialogFragment.Listener {
	/**
	 * Ids 101 to 121 are set on views built in code, so RelativeLayout rules such as BELOW and
	 * LEFT_OF, and findViewById calls in the posted runnable and in configReceiver, can refer to
	 * them; extra field views get ids derived from base_id instead.
	 */
	private static int EXTRA_HEADING_ID = 101;
	private static int NAME_ID = 102;
	private static int SUBHEADING_ID = 103;
	private static int FEATURE_IMAGE_ID = 104;
	private static int HR_ID = 105;
	private static int SUMMARY_ID = 106;
	private static int SIDEBAR_ID = 107;
	private static int CONTENT_ID = 108;
	private static int BOOKMARK_ICON_ID = 109;
	private static int BUTTON_CONTAINER_ID = 110;
	private static int EXTRA_HEADING_FIELD_ID = 111;
	private static int EXTRA_HEADING_IMG_ID = 112;
	private static int COMMENT_ICON_ID = 113;
	private static int NOTES_ICON_ID = 114;
	private static int FEEDBACK_ICON_ID = 115;
	private static int CALENDAR_ICON_ID = 116;
	private static int REGISTER_ICON_ID = 117;
	private static int CHECKIN_ICON_ID = 118;
	private static int DISCUSSION_ID = 119;
	private static int PROFILE_VW_ID = 120;
	private static int IMAGE_VW_ID = 121;
	/**
	 * Item id given to the constructor; every handler re-reads the item with Item.get(itemId, ...)
	 * instead of holding one instance, so each sees the current stored state.
	 */
	private String itemId;
	/**
	 * Set in onCreateView only when the item has an "Is Location" field; onResume checks it to
	 * decide whether map lifecycle calls and the Play Services check apply.
	 */
	private boolean doMap = false;
	
	/**
	 * Receives String messages from the worker threads in sendMailInvite and checkWaitlistForItem
	 * and shows each one in a dialog. A Handler built with the no-argument constructor binds to
	 * the looper of the thread that creates the fragment, so handleMessage runs there and may
	 * touch views, which the worker threads must not.
	 */
	Handler notificationHandler = new Handler() {
	  public void handleMessage(Message msg) {
		  // A message can arrive after the fragment has been detached; without this check
		  // getResources and getActivity would fail.
		  if (!isAdded()) return;
		  // Adjusted density converts the 30 dp top margin into pixels; with density 2.0 the
		  // margin becomes Math.round(60.0) = 60 px.
		  float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());

            ParentActivity parent = (ParentActivity) getActivity();
    		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
            RelativeLayout relLay = new RelativeLayout(parent);
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            relParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            relParams.topMargin = Math.round(density*30f);
            // msg.obj must be a String; both senders set a fixed message text before sendToTarget.
            String msgString = (String) msg.obj;
            TextView tw = new TextView(parent);
            tw.setText(msgString);
            tw.setTypeface(null, Typeface.BOLD);
            tw.setGravity(Gravity.CENTER);
            tw.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            relLay.addView(tw, relParams);
            builder.setView(relLay);
            builder.setCancelable(true);
            // The single neutral button only cancels; the dialog is informational and changes no
            // state.
            builder.setNeutralButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
      }
	};
	/**
	 * Pushes the item's local state to the server. onCreateView registers it with
	 * LocalBroadcastManager for the actions "item-bookmark-<id>" and "item-updates-<id>", so each
	 * local bookmark or update broadcast for this item triggers one POST carrying bookmark,
	 * check-in, notes, feedback and rating.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Both guards return early when the fragment is detached, because the handler below
	    	// needs the activity for preferences and resources.
	    	if (getActivity() == null) return;
	    	if (!isAdded()) return;
			// The item is re-read here so the POST carries the values saved just before the
			// broadcast.
			Item item = Item.get(itemId, getActivity());
	    	Resources resources = getResources();
	    	// Two reads of the same "app_tokens" preferences: above API 9 MODE_MULTI_PROCESS
	    	// replaces the first handle so that the registration token written by another process
	    	// is reloaded.
	    	SharedPreferences tokensSharedPrefs = getActivity().getSharedPreferences("app_tokens", Context.MODE_PRIVATE);
	    	if (Build.VERSION.SDK_INT > 9) {
	    		tokensSharedPrefs = getActivity().getSharedPreferences("app_tokens", Context.MODE_MULTI_PROCESS);
	    	}
	    	// A null token means no registration token is stored, and then the request further
	    	// down is not started at all.
	    	String token = tokensSharedPrefs.getString("registration_token", null);

			// Resource ids are looked up by name, so each app build supplies its own slug and
			// credentials; getIdentifier returns 0 when a name is absent.
			int APP_SLUG_id = resources.getIdentifier("APP_SLUG","string",getActivity().getPackageName());
			int API_CI_id = resources.getIdentifier("API_CLIENT_ID","string",getActivity().getPackageName());
			int API_CS_id = resources.getIdentifier("API_CLIENT_PW","string",getActivity().getPackageName());
	    	String appSlug = resources.getString(APP_SLUG_id);

			SharedPreferences user = context.getSharedPreferences("user", Context.MODE_PRIVATE);
			String loggedName = user.getString("user_logged_name","");
	    	// The URL path carries the item id and the token; when a user name is stored, a
	    	// "/profile/<name>" segment is appended. For example, with item id "abc" and token
	    	// "t", the path ends ".../item/abc/user/t", or ".../item/abc/user/t/profile/jo" when
	    	// the stored name is "jo".
	    	String URL = "https://"+appSlug+".e.example/api/1.1/item/"+item.get_id()+"/user/"+token;
	    	if (!loggedName.equals(""))
	    		URL = "https://"+appSlug+".e.example/api/1.1/item/"+item.get_id()+"/user/"+token+"/profile/"+loggedName;
	    	String API_CI = resources.getString(API_CI_id);
	    	String API_CS = resources.getString(API_CS_id);
	    	
	    	// The POST is sent only when both credential resources resolved to non-zero ids and a
	    	// token exists; otherwise the broadcast is ignored.
	    	if (API_CI_id > 0 && API_CS_id > 0 && token != null) {
		    	final String finalURL = URL;
				// The request runs on a new thread because Android rejects network calls on the
				// main thread; the thread's results never reach the UI.
				new Thread() {
					@Override
					public void run() {
						BufferedReader reader = null;
						StringBuilder builder = new StringBuilder();
				        DefaultHttpClient client = new DefaultHttpClient();
				        HttpPost post = new HttpPost(finalURL);
			        	// Basic authentication header built from "clientId:clientPassword" encoded
			        	// as Base64; NO_WRAP keeps the encoded value on one line, since a line
			        	// break would corrupt the header.
			        	post.setHeader("Authorization", "Basic " + Base64.encodeToString((resources.getString(API_CI_id) + ":" + resources.getString(API_CS_id)).getBytes(), Base64.NO_WRAP));
				        try {
					        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				        	// "code" is the current time in milliseconds and "hash" is the
				        	// lowercase hex MD5 of that number followed by a fixed suffix. For
				        	// example, code "1000" is paired with the 32-character hex digest of
				        	// "1000" plus the suffix.
				        	long ts = (new Date()).getTime();
				            params.add(new BasicNameValuePair("code", ""+ts));
				            params.add(new BasicNameValuePair("hash", new String(Hex.encodeHex(DigestUtils.md5(ts+"SALT_PLACEHOLDER")))));
				            // Boolean states are sent as "1" or "0" form values.
				            String bm = item.isBookmarked(context) ? "1" : "0";
				            params.add(new BasicNameValuePair("bookmarked", bm));
				            String ci = item.isCheckedin(context) ? "1" : "0";
				            params.add(new BasicNameValuePair("checkedin", ci));
				            // Notes and feedback are added only when non-null, so an unset value
				            // is left out of the form rather than sent as empty.
				            String notes = item.getNotes(context);
				            if (notes != null)
				            	params.add(new BasicNameValuePair("notes", notes));
				            String feedback = item.getFeedback(context);
				            if (feedback != null)
				            	params.add(new BasicNameValuePair("feedback", feedback));
				            // Only a positive rating is sent; 0 leaves the rating out of the form.
				            int rating = item.getRating(context);
				            if (rating > 0)
				            	params.add(new BasicNameValuePair("rating", new Integer(rating).toString()));
				            
							// UrlEncodedFormEntity encodes the pairs as an
							// application/x-www-form-urlencoded body.
							post.setEntity(new UrlEncodedFormEntity(params));
							HttpResponse response = client.execute(post);
							int statusCode = response.getStatusLine().getStatusCode();
							Header contentType = response.getFirstHeader("Content-Type");
							InputStream contentStream = response.getEntity().getContent();
							reader = new BufferedReader(new InputStreamReader(contentStream));
						    String line;

						    // Lines are joined without separators, which still parses as JSON.
						    while ((line = reader.readLine()) != null) {
						        builder.append(line);
						    }
						} catch (ClientProtocolException e) {
							// On a protocol or I/O failure the stack trace is printed and the
							// thread ends; nothing is retried or shown to the user.
							e.printStackTrace();
							return;
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}

				        // Only a non-empty body is parsed into a map; parse failures are printed
				        // and otherwise ignored.
				        if (builder.length() > 0) {
				            try {
								Map<String, Object> data = JSON.std.mapFrom(builder.toString());
							} catch (JSONObjectException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
				        }
					}
				}.start();
	    	}
	    }
	};

    /**
     * Filter for the "discussionposts.reloaded" action; onCreate builds it and registers
     * configReceiver with it.
     */
    IntentFilter configFilter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Event to catch to reload discussion posts dynamically.
		configFilter = new IntentFilter();
	    // configReceiver is registered with the activity here and unregistered in onDestroy, so it
	    // stays active across view recreation for the whole fragment lifetime.
	    configFilter.addAction("discussionposts.reloaded");

		getActivity().registerReceiver(configReceiver, configFilter);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Re-renders the discussion list when a "discussionposts.reloaded" broadcast arrives,
	 * replacing the HTML in the web view whose id is DISCUSSION_ID.
	 */
	private BroadcastReceiver configReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// The receiver is registered on the activity, but the context is checked before the
	    	// cast so any other context is ignored.
	    	if (!(context instanceof Activity))
	    		return;
	    	// findViewById returns null when the item is not a discussion or the view is not built
	    	// yet; in that case there is nothing to refresh.
	    	WebView discussionWebView = (WebView)((Activity)(context)).findViewById(DISCUSSION_ID);
	    	if (discussionWebView == null)
	    		return;
			Item item = Item.get(itemId, context);
			// The HTML is rebuilt from the stored posts, starting from an empty prefix, and loaded
			// with the simplified loader used when the view was first built.
			String discussionHTML = addDiscussionPosts("", item, context);
			loadHTMLIntoWebViewSimplified(discussionHTML, discussionWebView, false);
	    }
	};

	/**
	 * Set only on the location path of onCreateView; the lifecycle overrides forward calls to it
	 * only when it is non-null.
	 */
	private MapView mapView;

	/**
	 * Tints a bookmark icon by filling a bitmap the size of the icon with the colour, then masking
	 * it with the icon's alpha using DST_IN, so only the icon's opaque shape keeps the colour.
	 * Callers pass highlightColor for the bookmarked state and baseColor otherwise.
	 */
	public void setBookmarkIconColor(ImageButton bookmarkButton, int color) {
        Log.e("IDF", "Setting icon "+bookmarkButton+" to color "+color);
		Item item = Item.get(itemId, getActivity());
        // When the item cannot be loaded the button keeps its current image.
        if (item == null) return;
		int resourceId = R.drawable.icon_bookmark;
        int toColor = color;
		// For three specific package names a filled and outlined icon pair is used: highlightColor
		// selects the filled variant, and any other colour selects the outline variant, which is
		// still tinted with highlightColor, so the state shows through shape instead of colour.
		if (getActivity().getPackageName().equals("com.lanreno.artsplosure2015")) {
            if (toColor == highlightColor) {
                resourceId = R.drawable.icon_heart_selected;
            } else {
                resourceId = R.drawable.icon_heart;
                toColor = highlightColor;
            }
        }
		if (getActivity().getPackageName().equals("com.lanreno.firstnight")) {
            if (toColor == highlightColor) {
                resourceId = R.drawable.icon_acorn_selected;
            } else {
                resourceId = R.drawable.icon_acorn;
                toColor = highlightColor;
            }
		}
        if (getActivity().getPackageName().equals("com.lanreno.franserve")) {
            if (toColor == highlightColor) {
                resourceId = R.drawable.icon_bookmark_sm;
            } else {
                resourceId = R.drawable.icon_bookmark_sm_border;
                toColor = highlightColor;
            }
        }
		Canvas canvas = new Canvas();
		// The mask is the chosen drawable decoded at its resource size; the result bitmap uses
		// ARGB_8888 so the alpha channel the mask produces is kept.
		Bitmap maskImage = BitmapFactory.decodeResource(getResources(), resourceId);
		Bitmap resultImage = Bitmap.createBitmap(maskImage.getWidth(), maskImage.getHeight(), Bitmap.Config.ARGB_8888);
        Log.e("IDF", "Got mask "+maskImage+" "+maskImage.getWidth()+"x"+maskImage.getHeight()+" and" +
                " result "+resultImage+" "+resultImage.getWidth()+"x"+resultImage.getHeight());

	    canvas.setBitmap(resultImage);
	    Paint paint = new Paint();
	    paint.setFilterBitmap(false);
	    // Every pixel is first filled with toColor, which becomes the destination for the DST_IN
	    // draw.
	    canvas.drawColor(toColor);
	    // DST_IN keeps the destination colour scaled by the source alpha: mask pixels with alpha 0
	    // turn transparent, alpha 255 keeps full toColor, and alpha 128 keeps about half.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        Log.e("IDF", "Got paint? "+paint);
	    canvas.drawBitmap(maskImage, 0f, 0f, paint);
	    // The transfer mode is cleared once the mask is drawn.
	    paint.setXfermode(null);
	    // invalidate forces a redraw, so a colour change from the click handler shows at once.
	    bookmarkButton.setImageBitmap(resultImage);
	    bookmarkButton.invalidate();
	}
	
	/**
	 * Colours start from built-in defaults in onCreateView and can be overridden by app styles;
	 * baseColor marks the unbookmarked icon and highlightColor the bookmarked one.
	 */
	private int backgroundColor;
	private int titleColor;
	private int extraHeadingColor;
	private int subheadingColor;
	private int hrColor;
    private int baseColor;
    private int highlightColor;
	/**
	 * Holds the extra field views created for this view; it is rebuilt on each onCreateView.
	 */
	private ArrayList<FieldView> fields;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Every dp size in this method is multiplied by this adjusted density.
	    float density = SynchronizerService.getAdjustedDensity(getActivity().getResources().getDisplayMetrics());
		Item item = Item.get(itemId, getActivity());
        	// With no stored item the fragment shows no view.
        	if (item == null) return null;
		// A "Notable" field suppresses the event date heading in favour of the byline branch.
		boolean isNotable = item.getRawField("Notable", getActivity()) != null;
        // Items with an "Is Location" field get only a map: the MapView is returned and none of
        // the detail layout below is built.
        if (item.getRawField("Is Location", getActivity()) != null) {
            doMap = true;
            getActivity().setTitle(item.name);
            // The MapView is taken out of the inflated layout and returned on its own; onCreate
            // must be forwarded to a MapView before it can be used.
            ViewGroup mapLayout = (ViewGroup) inflater.inflate(R.layout.simple_map_layout, null);
            mapView = (MapView) mapLayout.findViewById(R.id.map);
            mapView.onCreate(savedInstanceState);
            setUpMapIfNeeded();
            
            mapView.setClickable(true);
    	    if (mapView.getMap() == null) {
    	    	Log.e(getClass().getSimpleName(), "MAP IS NULL :( :( :(");
    	    }

    	    Drawable markerDrawable;
    			Resources resources = getResources();
    	    int identifier = resources.getIdentifier("marker", "drawable", getActivity().getPackageName());
    	    if (identifier > 0) {
    	    	markerDrawable = resources.getDrawable(identifier);
    	    }
    	    // putItemOnMap returns the item's position, or null when it has none; the camera moves
    	    // only when both a position and a map exist.
    	    LatLng cllng = ParentActivity.putItemOnMap(item, item, mapView, getActivity());
    	    if (cllng != null) {
	    	    GoogleMap map = mapView.getMap();
	    	    if (map != null) {
	    	    	try {
						// MapsInitializer must run before CameraUpdateFactory is used; zoom 17
						// centres tightly on the item, and any failure is only logged, leaving the
						// default camera.
						MapsInitializer.initialize(getActivity());
		    	    	map.moveCamera(CameraUpdateFactory.newLatLngZoom(cllng, 17));
					} catch (Exception e) {
						Log.e(this.getClass().getSimpleName(), "Got an exception while initializing maps");
						e.printStackTrace();
					}
	    	    }
    	    }

            // The MapView is returned without its inflated parent layout.
            return mapView;
        }

		Resources resources = getResources();
		String packageName = getActivity().getPackageName();
		// Defaults are opaque ARGB values; highlightColor starts equal to the extra heading
		// colour.
		backgroundColor = 0xffE1E1E1;
		titleColor = 0xff333333;
		extraHeadingColor = 0xffCA5D0E;
		subheadingColor = 0xff666666;
		hrColor = 0xff7D7D7D;
        baseColor = 0xff95999A;
        highlightColor = extraHeadingColor;

		// Each style string may use a "0x" prefix, which is replaced with "#" so Color.parseColor
		// accepts it; "0xff336699" becomes "#ff336699", read as alpha ff, red 33, green 66, blue
		// 99.
		App app = SynchronizerService.getApp(getActivity());
		if (app != null) {
			String colorStr = (String) app.getStyles("UTItemDetailViewController", "backgroundColor");
			if (colorStr != null) {
				backgroundColor = Color.parseColor(colorStr.replace("0x", "#"));
			}
			colorStr = (String) app.getStyles("UTItemDetailViewController", "titleColor");
			if (colorStr != null) {
				titleColor = Color.parseColor(colorStr.replace("0x", "#"));
			}
			colorStr = (String) app.getStyles("UTItemDetailViewController", "extraHeadingColor");
			if (colorStr != null) {
				extraHeadingColor = Color.parseColor(colorStr.replace("0x", "#"));
                // highlightColor follows a styled extra heading colour, but an Application-level
                // "highlightColor" read later replaces it, since that assignment comes last.
                highlightColor = extraHeadingColor;
			}
			colorStr = (String) app.getStyles("UTItemDetailViewController", "subheadingColor");
			if (colorStr != null) {
				subheadingColor = Color.parseColor(colorStr.replace("0x", "#"));
			}
			colorStr = (String) app.getStyles("UTItemDetailViewController", "hrColor");
			if (colorStr != null) {
				hrColor = Color.parseColor(colorStr.replace("0x", "#"));
			}
			colorStr = (String) app.getStyles("Application", "baseColor");
			if (colorStr != null) {
				colorStr = colorStr.replace("0x", "#");
				baseColor = Color.parseColor(colorStr);
			}
            Log.e("IDF", "baseColor? " + colorStr + " : " + baseColor);
			colorStr = (String) app.getStyles("Application", "highlightColor");
			if (colorStr != null) {
				highlightColor = Color.parseColor(colorStr.replace("0x", "#"));
			}
		}
		// The returned root is a ScrollView with a single RelativeLayout child, into which every
		// section below is added.
		ScrollView sv = new ScrollView(getActivity());
		sv.setId(R.id.Root_View);
		sv.setBackgroundColor(backgroundColor);
		
		RelativeLayout contentView = new RelativeLayout(getActivity());
		sv.addView(contentView);
	    // 15 dp of padding on all sides; at density 2.0 that is 30 px.
	    int paddingX = (int) (15 * density);
	    int paddingY = (int) (15 * density);
	    contentView.setPadding(paddingX, paddingY, paddingX, paddingY);
	    // Child views are kept from taking focus, so content such as web views and field views
	    // cannot claim it inside the scroll view.
	    contentView.setDescendantFocusability(RelativeLayout.FOCUS_BLOCK_DESCENDANTS);
		
		ImageButton bookmarkIcon = null;
		/* Figure out if I need to show bookmark icon first */
	    String bookmarkTxt = item.bookmark_button_text(getActivity());
	    // The bookmark icon appears when the item supplies bookmark button text, except in one
	    // package where only events get it.
	    String bookmarkedTxt = item.bookmarked_button_text(getActivity());
        Log.e("IDF", "bookmarkText? " + bookmarkTxt);
	    if (bookmarkTxt != null && !(getActivity().getPackageName().equals("com.lanreno.firstnight") && !item.isEvent())) {
	        bookmarkIcon = new ImageButton(getActivity());
	    	bookmarkIcon.setBackgroundColor(0x00000000);
	    	// The starting tint reflects the saved bookmark state.
	    	if (item.isBookmarked(getActivity())) {
	            setBookmarkIconColor(bookmarkIcon, highlightColor);
			} else {
	            setBookmarkIconColor(bookmarkIcon, baseColor);
			}
	    	bookmarkIcon.setOnClickListener(new View.OnClickListener() {
	    	    @Override
	    	    public void onClick(View v) {
	    	    	/* Check if bookmarked first */
	    	    	boolean isBookmarked = item.isBookmarked(getActivity());
	    	    	/* Toggle bookmarked status */
	    	    	setBookmarkIconColor((ImageButton)v, (isBookmarked) ? baseColor:highlightColor);
	    	    	// The click handler reads the current state, tints the icon for the opposite
	    	    	// state, then saves the toggled value, so the icon shows the new state before
	    	    	// it is stored.
	    	    	item.bookmark(!isBookmarked, getActivity());
	    	    }
	    	});
	        // The view is added before getLayoutParams: RelativeLayout.addView assigns default
	        // RelativeLayout.LayoutParams, which makes the cast and addRule calls possible.
	        contentView.addView(bookmarkIcon);
	        bookmarkIcon.setId(BOOKMARK_ICON_ID);
	        RelativeLayout.LayoutParams bookmarkIconParams = (RelativeLayout.LayoutParams) bookmarkIcon.getLayoutParams();
	        // The icon is pinned to the top right; headings placed later stop LEFT_OF it so text
	        // does not run under it.
	        bookmarkIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        bookmarkIconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        bookmarkIconParams.bottomMargin = (int)(density * 4);
	        bookmarkIcon.setLayoutParams(bookmarkIconParams);
	        /* Keep nice padding */
	        bookmarkIcon.setPadding((int) (density * 3), 0, 0, (int)(density * 6));
	    }
        // Start and end come from typed fields cast to Date; endDate may be null and is handled
        // separately below.
        Date startDate = (Date)item.getField("Start Date", getActivity());
        Date endDate = (Date)item.getField("End Date", getActivity());
        Field isEventField = item.getRawField("Is Event", getActivity());
		TextView extraHeadingTW = null;
        // A date heading is built only for non-notable items that have an "Is Event" field and a
        // start date; otherwise the Byline is tried.
        if (!isNotable && isEventField != null && startDate != null) {
	        String endDateString = "";
            StringBuilder dateBuilder = new StringBuilder();
            // Trace for a start of Mar 05 7:00 pm and an end of Mar 05 9:00 pm: the builder starts
            // "Mar 05", the same-day branch appends ", <year>", then the shared pm suffix gives
            // "Mar 05, <year> | 7:00 - 9:00 PM".
            dateBuilder.append(android.text.format.DateFormat.format("MMM dd", startDate));
	        // A time of exactly 12:00 am counts as "no time given", and the time parts are then
	        // left out of the heading.
	        boolean isStartMidnight = android.text.format.DateFormat.format("h:mm", startDate).equals("12:00");
	        isStartMidnight = isStartMidnight && android.text.format.DateFormat.format("aa", startDate).equals("am");
	        if (endDate != null) {
		        boolean isEndMidnight = android.text.format.DateFormat.format("h:mm", endDate).equals("12:00");
		        isEndMidnight = isEndMidnight && android.text.format.DateFormat.format("aa", endDate).equals("am");
		        // The month names are compared first; within the same month, equal day numbers
		        // mean the same day and no separate end date text is needed.
		        if (android.text.format.DateFormat.format("MMM", endDate).equals(android.text.format.DateFormat.format("MMM", startDate))) {
		        	Log.e(this.getClass().getSimpleName(), "Months are equal!");
		        	if (android.text.format.DateFormat.format("dd", endDate).equals(android.text.format.DateFormat.format("dd", startDate))) {
		        		// If start and end dates are same day
						Log.e(this.getClass().getSimpleName(), "Days are equal!");
		        		endDateString = "";
                        dateBuilder.append(android.text.format.DateFormat.format(", yyyy", startDate));
		        	} else {
		        		// If start and end dates are same month but different days
						Log.e(this.getClass().getSimpleName(), "Days are NOT equal!");
		        		// Same month, different days: only the end day and year are kept, for
		        		// example "07, <year>", since the month is already shown at the start.
		        		endDateString = ""+android.text.format.DateFormat.format("dd, yyyy", endDate);
		        	}
		        } else {
		        	// If start and end dates are different months
					Log.e(this.getClass().getSimpleName(), "Months are NOT equal!");
                    dateBuilder.append(android.text.format.DateFormat.format(", yyyy", startDate));
		        	// Different months: the year is added to the start and the end gets the full
		        	// "MMM dd, yyyy" form.
		        	endDateString = (String)android.text.format.DateFormat.format("MMM dd, yyyy", endDate);
		        }
		        // A second same-day test decides between showing only times and showing the end
		        // date as well.
		        if (android.text.format.DateFormat.format("MMM dd", endDate).equals(android.text.format.DateFormat.format("MMM dd", startDate))) {
		        	/* Same day: show start and end times */ 
		        	if (android.text.format.DateFormat.format("aa", startDate).equals(android.text.format.DateFormat.format("aa", endDate))) {
		        		// With matching am/pm markers the heading shows one shared suffix, as in
		        		// "| 7:00 - 9:00 PM"; with different markers, as in the else branch, each
		        		// time carries its own, as in "| 11:00 AM - 2:00 PM".
		        		if (!(isStartMidnight && isEndMidnight))
                            dateBuilder.append(" | "+android.text.format.DateFormat.format("h:mm", startDate));
                        if (!(isStartMidnight && isEndMidnight))
                            dateBuilder.append(" - ");
                        if (!(isEndMidnight))
                            dateBuilder.append(android.text.format.DateFormat.format("h:mm", endDate));
                        if (!(isStartMidnight && isEndMidnight))
                            dateBuilder.append(" "+((String)android.text.format.DateFormat.format("AA", startDate)).toUpperCase());
		        	} else {
                        if (!(isStartMidnight))
                            dateBuilder.append(" | "+((String)android.text.format.DateFormat.format("h:mm AA", startDate)).toUpperCase());
                        if (!(isEndMidnight))
                            dateBuilder.append(" - "+((String)android.text.format.DateFormat.format("h:mm AA", endDate)).toUpperCase());
		        	}
		        } else {
		        	/* Different days: start time, then end date and end time */
                    if (!isStartMidnight)
                        dateBuilder.append(" | "+((String)android.text.format.DateFormat.format("h:mm AA", startDate)).toUpperCase());
                    // Across days, for example Mar 05 7:00 pm to Mar 07 10:00 pm: "Mar 05 | 7:00
                    // PM - 07, <year> 10:00 PM", with each time left out if it is midnight.
                    dateBuilder.append(" - "+endDateString);
                    if (!isEndMidnight)
                        dateBuilder.append(" "+((String)android.text.format.DateFormat.format("h:mm AA", endDate)).toUpperCase());
		        }	
	        } else {
                // Without an end date only the start year and, unless it is midnight, the start
                // time are appended.
                dateBuilder.append(android.text.format.DateFormat.format(", yyyy", startDate));
		        if (!isStartMidnight) {
                    dateBuilder.append(" | " + android.text.format.DateFormat.format("h:mm AA", startDate));
		        }
	        }
		    extraHeadingTW = new TextView(getActivity());
		    contentView.addView(extraHeadingTW);
		    extraHeadingTW.setText(dateBuilder.toString());
		    extraHeadingTW.setTextSize(17f);
		    extraHeadingTW.setTextColor(extraHeadingColor);
        } else {
        	// When no date heading applies, a "Byline" field fills the same top slot with the same
        	// size and colour.
        	String byString = (String)item.getField("Byline", getActivity());
			if (byString != null) {
			    extraHeadingTW = new TextView(getActivity());
			    contentView.addView(extraHeadingTW);
			    extraHeadingTW.setText(byString);
			    extraHeadingTW.setTextSize(17f);
			    extraHeadingTW.setTextColor(extraHeadingColor);
			}
	    }
	    // The heading is pinned top left and stops either at the bookmark icon or at the right
	    // edge.
	    if (extraHeadingTW != null) {
	    	extraHeadingTW.setId(EXTRA_HEADING_ID);
		    RelativeLayout.LayoutParams extraHeadingTWParams = (RelativeLayout.LayoutParams) extraHeadingTW.getLayoutParams();
        	extraHeadingTWParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        	if (bookmarkIcon != null)
		    	extraHeadingTWParams.addRule(RelativeLayout.LEFT_OF, BOOKMARK_ICON_ID);
        	else
        		extraHeadingTWParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	extraHeadingTWParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        extraHeadingTW.setLayoutParams(extraHeadingTWParams);
	        extraHeadingTW.setPadding(0, 0, 0, (int) (density * 3f));
	    }
	    /* Identify if there is an extra heading image to retrieve */
		String xtraImg = (String)item.getField("Extra Heading Image", getActivity());
	    // An "Extra Heading Image" is fetched at 60 dp; if SynchronizerService returns no
	    // drawable, no view is added.
	    ImageView xtraImgW = null;
		if (xtraImg != null) {
			Log.e(this.getClass().getSimpleName(), "Got extra heading image: "+xtraImg);
	    	Drawable d = SynchronizerService.getDrawable(xtraImg, (int)(60 * density), getActivity());
			Log.e(this.getClass().getSimpleName(), "Got d: "+d);
	    	if (d != null) {
	            xtraImgW = new ImageView(getActivity());
			    contentView.addView(xtraImgW);
			    xtraImgW.setImageDrawable(d);
			    xtraImgW.setId(EXTRA_HEADING_IMG_ID);
		        RelativeLayout.LayoutParams xtraImgWParams = (RelativeLayout.LayoutParams) xtraImgW.getLayoutParams();
		        xtraImgWParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		        xtraImgWParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				int base_id = EXTRA_HEADING_IMG_ID;
			    xtraImgW.setLayoutParams(xtraImgWParams);
			    xtraImgW.setPadding(0, 0, 0, 0);
	    	}
		}
        // An "Extra Heading" text field is shown in the subheading colour.
        String xtraHeadField = (String)item.getField("Extra Heading", getActivity());
	    TextView xtraHeadingFW = null;
        if (xtraHeadField != null) {
            xtraHeadingFW = new TextView(getActivity());
            RelativeLayout.LayoutParams xtraHeadingFWParams = (RelativeLayout.LayoutParams) xtraHeadingFW.getLayoutParams();
            contentView.addView(xtraHeadingFW);
            xtraHeadingFW.setText(xtraHeadField);
            xtraHeadingFW.setTextColor(subheadingColor);
            xtraHeadingFW.setTextSize(17f);
        }
	    if (xtraHeadingFW != null) {
	    	xtraHeadingFW.setId(EXTRA_HEADING_FIELD_ID);
		    RelativeLayout.LayoutParams xtraFparams = (RelativeLayout.LayoutParams) xtraHeadingFW.getLayoutParams();
		    // The extra heading text sits below the heading image when one exists; otherwise it
		    // shares the top row and stops at the bookmark icon or the right edge.
		    if (xtraImgW != null)
		    	xtraFparams.addRule(RelativeLayout.BELOW, EXTRA_HEADING_IMG_ID);
		    else
		    	if (bookmarkIcon != null)
		    		xtraFparams.addRule(RelativeLayout.LEFT_OF, BOOKMARK_ICON_ID);
		    	else
		    		xtraFparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    xtraFparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    xtraHeadingFW.setLayoutParams(xtraFparams);
		    xtraHeadingFW.setPadding(0, 0, 0, (int) (density * 3f));
		    int base_id = EXTRA_HEADING_FIELD_ID;
	    }
	    // The item name is always shown, trimmed, at 24 sp.
	    TextView nameTW = new TextView(getActivity());
	    contentView.addView(nameTW);
	    nameTW.setText(item.name.trim());
	    nameTW.setTextColor(titleColor);
	    nameTW.setTextSize(24f);
	    
	    nameTW.setId(NAME_ID);
        RelativeLayout.LayoutParams nameTWParams = (RelativeLayout.LayoutParams) nameTW.getLayoutParams();
        nameTWParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The name sits beside the bookmark icon and below the date or byline heading if present,
        // else below the extra heading text, else at the top.
        if (bookmarkIcon != null)
        	nameTWParams.addRule(RelativeLayout.LEFT_OF, BOOKMARK_ICON_ID);
        else
        	nameTWParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (extraHeadingTW != null) {
        	nameTWParams.addRule(RelativeLayout.BELOW, EXTRA_HEADING_ID);
        } else {
        	if (xtraHeadingFW != null) {
        		nameTWParams.addRule(RelativeLayout.BELOW, EXTRA_HEADING_FIELD_ID);
        	} else
        		nameTWParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
	    nameTW.setLayoutParams(nameTWParams);
        // base_id is the running anchor: each later section adds BELOW base_id and then sets
        // base_id to its own id, so sections stack in code order and a skipped section leaves the
        // anchor on the one before it.
        int base_id = NAME_ID;
	    nameTW.setPadding(0, 0, 0, (int)(density * 3f));

	    /* Subheading, falling back to the address */
	    String subheadingField = (String)item.getField("Subheading", getActivity());
	    // When there is no "Subheading" field the "Address" field is shown in its place.
	    if (subheadingField == null)
	    	subheadingField = (String)item.getField("Address", getActivity());
	    TextView subheadingTW = null;
	    if (subheadingField != null) {
	    	subheadingTW = new TextView(getActivity());
	    	contentView.addView(subheadingTW);
	    	subheadingTW.setText(subheadingField);
	    	subheadingTW.setTextColor(subheadingColor);
	    	subheadingTW.setTextSize(17f);
	    }
	    if (subheadingTW != null) {
	    	subheadingTW.setId(SUBHEADING_ID);
	    	RelativeLayout.LayoutParams subheadingTWParams = (RelativeLayout.LayoutParams) subheadingTW.getLayoutParams();
	    	subheadingTWParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    	subheadingTWParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    	subheadingTWParams.addRule(RelativeLayout.BELOW, base_id);
	    	subheadingTW.setLayoutParams(subheadingTWParams);
	    	subheadingTW.setPadding(0, 0, 0, (int)(density * 3f));
	    	base_id = SUBHEADING_ID;
	    }

	    /* Horizontal rule under the heading */
	    if (!packageName.equals("com.teltevex.BTIS")) {
	    	// A one-pixel-high rule in hrColor separates the heading from the body, except in one
	    	// package, which skips it.
	    	View hrView = new View(getActivity());
	    	contentView.addView(hrView);
	    	hrView.setBackgroundColor(hrColor);
	    	hrView.setId(HR_ID);
	    	RelativeLayout.LayoutParams hrParams = (RelativeLayout.LayoutParams) hrView.getLayoutParams();
	    	hrParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    	hrParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    	// post runs the check after layout, so measured heights are known. When the name is
	    	// the only heading text and measures under 36 dp, the rule's BELOW anchor is replaced
	    	// with the bookmark icon so the rule clears the icon.
	    	if (bookmarkIcon != null) {
	    		contentView.post(new Runnable() {
	    			@Override
	    			public void run() {
	    				TextView nameView = (TextView) getView().findViewById(NAME_ID);
	    				TextView subheadingView = (TextView) getView().findViewById(SUBHEADING_ID);
	    				TextView extraHeadingView = (TextView) getView().findViewById(EXTRA_HEADING_ID);
	    				TextView extraHeadingFieldView = (TextView) getView().findViewById(EXTRA_HEADING_FIELD_ID);
	    				/* A lone one-line title: keep the rule below the bookmark icon */
	    				if (subheadingView == null && extraHeadingView == null && extraHeadingFieldView == null
	    						&& nameView.getMeasuredHeight() < density * 36) {
	    					// addRule with BELOW again replaces the earlier anchor instead of
	    					// adding a second one.
	    					View hr = getView().findViewById(HR_ID);
	    					RelativeLayout.LayoutParams hrLayoutParams = (RelativeLayout.LayoutParams) hr.getLayoutParams();
	    					hrLayoutParams.addRule(RelativeLayout.BELOW, BOOKMARK_ICON_ID);
	    					hr.setLayoutParams(hrLayoutParams);
	    				}
	    			}
	    		});
	    	}
	    	hrParams.addRule(RelativeLayout.BELOW, base_id);
	    	// A height of density pixels is 1 dp; at density 2.0 the rule is 2 px tall.
	    	hrParams.height = (int) density;
	    	hrParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
	    	hrView.setLayoutParams(hrParams);
	    	int hrPadding = (int)(density * 10);
	    	hrView.setPadding(0, hrPadding, 0, hrPadding);
	    	base_id = HR_ID;
	    }
	    
	    /* Identify if there is an preview image to retrieve */
		String featureImg = "";
        // In one package the profile image takes the feature slot when the profile has a non-empty
        // image URL; otherwise the "Feature Image" field is used.
        if (packageName.equals("com.lanreno.fidtern")) {
            Profile profile = item.getProfile(getActivity());
			if (profile != null && profile.getImage_url() != null && profile.getImage_url().length() > 0)
				featureImg = profile.getImage_url();
        }
		if (featureImg.length() == 0) {
			if (item.getField("Feature Image", getActivity()) != null)
				featureImg = (String)item.getField("Feature Image", getActivity());
		}
	    if (featureImg != null && featureImg.length() > 0) {
			Log.e(this.getClass().getSimpleName(), "Got feature image: "+subheadingField+" gonna scale to "+contentView.getWidth()+" or "+contentView.getMeasuredWidth()+" or maybe "+sv.getWidth()+" or "+sv.getMeasuredWidth());
	    	// The image is requested at 320 dp wide; when no drawable comes back, a WebView loads
	    	// the URL instead, scaled to 100% of its width.
	    	Drawable d = SynchronizerService.getDrawable(featureImg, (int)(320*density), getActivity());

	    	if (d == null) {
	    		Log.e(this.getClass().getSimpleName(), "No d: "+d);
	            WebView imgView = new WebView(getActivity());
	            final Context context = imgView.getContext();
	            String mime = "text/html";
	            String encoding = "UTF-8";
	            // The WebView branch wraps the image URL in a minimal HTML page and resolves it
	            // against the asset base URL.
	            String data = "<html><body><img style='width:100%' src=\""+featureImg+"\"></></body><html>";
	            String baseUrl = "file:///android_asset";
	            imgView.loadDataWithBaseURL(baseUrl, data, mime, encoding, null);
	        	imgView.setBackgroundColor(0x00000000);
	            imgView.setWebViewClient(new SebcWebViewClient(context));
				contentView.addView(imgView);
				imgView.setId(IMAGE_VW_ID);
		        RelativeLayout.LayoutParams imgViewParams = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
		        imgViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		        imgViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		        imgViewParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		        imgViewParams.addRule(RelativeLayout.BELOW, base_id);
				base_id = IMAGE_VW_ID;
		        imgView.setLayoutParams(imgViewParams);
	    	} else {
	    		Log.e(this.getClass().getSimpleName(), "Got d: "+d);
		        ImageView imgView = new ImageView(getActivity());
			    contentView.addView(imgView);
			    imgView.setImageDrawable(d);
				Log.e(this.getClass().getSimpleName(), "ok, set the drawable!?");

			    // adjustViewBounds lets the ImageView resize to the drawable's aspect ratio
			    // instead of keeping the drawable's own size.
			    imgView.setId(FEATURE_IMAGE_ID);
			    imgView.setAdjustViewBounds(true);

		        RelativeLayout.LayoutParams imgViewParams = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
		        imgViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		        imgViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		        imgViewParams.addRule(RelativeLayout.BELOW, base_id);
				base_id = FEATURE_IMAGE_ID;
			    imgView.setLayoutParams(imgViewParams);
			    imgView.setPadding(0, (int) (density * 10), 0, 0);
	    	}
	    }
	    // The summary and sidebar FieldViews are added only when their fields have values; each
	    // receives its raw Field and fixed id.
	    String summaryField = (String)item.getField("Summary", getActivity());
		if (summaryField != null) {
		    FieldView summaryFW = new FieldView(item.getRawField("Summary", getActivity()), getActivity(), SUMMARY_ID, true);
		    contentView.addView(summaryFW);
		    
		    summaryFW.setId(SUMMARY_ID);
		    RelativeLayout.LayoutParams summaryFWParams = (RelativeLayout.LayoutParams) summaryFW.getLayoutParams();
		    summaryFWParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    summaryFWParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    summaryFWParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			summaryFWParams.addRule(RelativeLayout.BELOW, base_id);
			base_id = SUMMARY_ID;
			summaryFW.setLayoutParams(summaryFWParams);
		}
	    
	    String sidebarField = (String)item.getField("Sidebar", getActivity());
		if (sidebarField != null) {
		    FieldView sideBarFW = new FieldView(item.getRawField("Sidebar", getActivity()), getActivity(), SIDEBAR_ID, true);
		    contentView.addView(sideBarFW);
		    sideBarFW.setId(SIDEBAR_ID);
		    RelativeLayout.LayoutParams siderFWParams = (RelativeLayout.LayoutParams) sideBarFW.getLayoutParams();
		    siderFWParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    siderFWParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    siderFWParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			siderFWParams.addRule(RelativeLayout.BELOW, base_id);
			base_id = SIDEBAR_ID;
		    sideBarFW.setLayoutParams(siderFWParams);
		}
		
		// Discussion items get a "Leave a Comment" button right under the body sections; its icon
		// is resolved by name so each build supplies its own drawable.
		if (item.isDiscussion()) {
	        Button commentIcon = new Button(getActivity());
	        commentIcon.setId(COMMENT_ICON_ID);
	        commentIcon.setText("Leave a Comment");
	        commentIcon.setTextColor(0xff000000);
	        commentIcon.setTypeface(null, Typeface.BOLD);
	        commentIcon.setBackgroundResource(R.drawable.item_detail_button);
	        commentIcon.setGravity(Gravity.CENTER);
		    int iconId = resources.getIdentifier("icon_comment", "drawable", getActivity().getPackageName());
	        Drawable iconD = resources.getDrawable(iconId);
	        commentIcon.setCompoundDrawablesWithIntrinsicBounds(null, iconD, null, null);
	        int iconPadding = (int) (density * 4);
	        int topPadding = (int) (density * 8);
	        commentIcon.setPadding(iconPadding, topPadding, iconPadding, iconPadding);
	        commentIcon.setCompoundDrawablePadding(iconPadding);
	
	        contentView.addView(commentIcon);
	        /* Keep nice padding */
	        RelativeLayout.LayoutParams commentIconParams = (RelativeLayout.LayoutParams) commentIcon.getLayoutParams();
	    	commentIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			commentIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			commentIconParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			commentIconParams.topMargin = topPadding;
			commentIconParams.addRule(RelativeLayout.BELOW, base_id);
			// The comment button's id becomes the anchor for the next section.
			base_id = commentIcon.getId();
			commentIcon.setLayoutParams(commentIconParams);
	
			/* Set the onclick */
			if (item.isDiscussionWithImages()) {
				// For discussions with images, the tap opens CommentWithImageActivity, passing the
				// stored user name, item id and app slug as extras.
				commentIcon.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						Context context = v.getContext();
						SharedPreferences user = context.getSharedPreferences("user", Context.MODE_PRIVATE);
						String loggedName = user.getString("user_logged_name","");
				    	Resources res = getResources();
						int APP_SLUG_id = res.getIdentifier("APP_SLUG","string",getActivity().getPackageName());
						String appSlug = res.getString(APP_SLUG_id);
						Intent intent = new Intent(getActivity(), CommentWithImageActivity.class);
						intent.putExtra("USER_NAME", loggedName);
						intent.putExtra("ITEM_ID", item.get_id());
						intent.putExtra("APP_SLUG", appSlug);
						startActivity(intent);
					}
	
				});
			} else {
				// For text-only discussions, the tap opens a CommentDialogFragment whose positive
				// click calls onCommentDialogPositiveClick.
				commentIcon.setOnClickListener(new View.OnClickListener() {
	
					CommentDialogFragment dialog = null;
	
					@Override
					public void onClick(View v) {
						// The dialog is created on first tap and kept in the listener's field, so
						// later taps reuse the same instance.
						if (dialog == null)
							dialog = new CommentDialogFragment(ItemDetailFragment.this, item);
						dialog.show(getFragmentManager(), "CommentDialog");
					}
	
				});
			}
		}

	    // A reload of the discussion posts is requested; the list rendered below uses the posts
	    // already stored, and configReceiver re-renders it when a "discussionposts.reloaded"
	    // broadcast arrives.
	    if (item.isDiscussion()) {
			SynchronizerService.reloadDiscussionPosts(getActivity(), false);
	    }
	    String contentField = (String)item.getField("Content", getActivity());
		// The content FieldView is built when either the "Content" field or at least one accordion
		// field exists; the accordion fields and the item are passed along with it.
		List<Field> accordionFields = item.getAllFieldsOfType("accordion", getActivity());
		if (contentField != null || accordionFields.size() > 0) {
		    FieldView contentFW = new FieldView(item.getRawField("Content", getActivity()), getActivity(), CONTENT_ID, true, accordionFields, item);
		    contentView.addView(contentFW);
		    
		    /* Render the scroll view with a software layer */
		    sv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		    // The scroll view has just been switched to a software layer before this content view
		    // is positioned.
		    contentFW.setId(CONTENT_ID);
		    RelativeLayout.LayoutParams wvParams = (RelativeLayout.LayoutParams) contentFW.getLayoutParams();
		    wvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    wvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    wvParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			wvParams.addRule(RelativeLayout.BELOW, base_id);
			base_id = CONTENT_ID;
			contentFW.setLayoutParams(wvParams);
		}
		// In one package a WebView of profile details is added after the content section.
		if (packageName.equals("com.lanreno.fidtern")) {
	        Profile profile = item.getProfile(getActivity());

			if (profile != null) {
				WebView profField = new WebView(getActivity());
				String profHTML = addProfileInfo("", profile, getActivity());
				ItemDetailFragment.loadHTMLIntoWebViewSimplified(profHTML, profField, false);
				contentView.addView(profField);
				profField.setId(PROFILE_VW_ID);
				RelativeLayout.LayoutParams profParams = (RelativeLayout.LayoutParams) profField.getLayoutParams();
				profParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				profParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				profParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				profParams.addRule(RelativeLayout.BELOW, base_id);
				base_id = PROFILE_VW_ID;
				profField.setLayoutParams(profParams);
			}
		}

		// The discussion WebView gets DISCUSSION_ID, which configReceiver uses to find and refresh
		// it.
		if (item.isDiscussion()) {
			WebView discussionField = new WebView(getActivity());
			String discussionHTML = addDiscussionPosts("", item, getActivity());
			ItemDetailFragment.loadHTMLIntoWebViewSimplified(discussionHTML, discussionField, false);
			contentView.addView(discussionField);
			discussionField.setId(DISCUSSION_ID);
			RelativeLayout.LayoutParams discussionParams = (RelativeLayout.LayoutParams) discussionField.getLayoutParams();
			discussionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			discussionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			discussionParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			discussionParams.addRule(RelativeLayout.BELOW, base_id);
			base_id = DISCUSSION_ID;
			discussionField.setLayoutParams(discussionParams);

		}

		// Extra fields with a null value are skipped. Each one passes base_id+10 as its id
		// argument and the next is anchored under fw.getId(); for example, after DISCUSSION_ID
		// (119) the first extra field is given 129.
		fields = new ArrayList<FieldView>();
		List<Field> rawFields = item.getExtraFields(getActivity());
		for (Field rawField : rawFields) {
			if (rawField.value() == null)
				continue;
        	FieldView fw = new FieldView(rawField, getActivity(), base_id+10, false);
        	contentView.addView(fw);
        	fields.add(fw);
	        RelativeLayout.LayoutParams fwParams = (RelativeLayout.LayoutParams) fw.getLayoutParams();
	        fwParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        fwParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        fwParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			fwParams.addRule(RelativeLayout.BELOW, base_id);
			fwParams.topMargin = (int)(density * 10);
			base_id = fw.getId();
	        fw.setLayoutParams(fwParams);
		}

		// Every action button goes into one vertical LinearLayout placed below all sections.
		LinearLayout buttonContainer = new LinearLayout(getActivity());
		buttonContainer.setOrientation(LinearLayout.VERTICAL);
		contentView.addView(buttonContainer);
		buttonContainer.setId(BUTTON_CONTAINER_ID);
		RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) buttonContainer.getLayoutParams();
		containerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		containerParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		// 5 dp serves both as the container's top margin and as each button's top and bottom
		// margin.
		int topPadding = (int)(density * 5);
		containerParams.topMargin = topPadding;
		containerParams.addRule(RelativeLayout.BELOW, base_id);
		base_id = BUTTON_CONTAINER_ID;
		buttonContainer.setLayoutParams(containerParams);


        // Notes are shown by default; one package hides them for items in one category, and
        // another package hides them always.
        Boolean showNotes = true;
		if (packageName.equals("com.teltevex.nci_fyi_2011")) {
			showNotes = !item.getCategoryIds().contains("5c5dc2d84d074b0400cc590f");
		}
		if (packageName.equals("com.lanreno.fidtern")) {
			showNotes = false;
		}
        if (showNotes) {
	        Button notesIcon = new Button(getActivity());
	        notesIcon.setId(NOTES_ICON_ID);
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    params.setMargins(0, topPadding, 0, topPadding);
		    params.weight = 1;
	        notesIcon.setLayoutParams(params);

	        buttonContainer.addView(notesIcon);
	        notesIcon.setText("Notes");
	        notesIcon.setTextColor(0xff000000);
	        notesIcon.setTypeface(null, Typeface.BOLD);
	        notesIcon.setBackgroundResource(R.drawable.item_detail_button);
	        notesIcon.setGravity(Gravity.CENTER);
	
		    int iconId = resources.getIdentifier("icon_notepad", "drawable", getActivity().getPackageName());
	        Drawable iconD = resources.getDrawable(iconId);
	        notesIcon.setCompoundDrawablesWithIntrinsicBounds(null, iconD, null, null);
	
	        int iconPadding = (int) (density * 4);
	        int buttonTopPadding = (int) (density * 8);
	        notesIcon.setPadding(iconPadding, buttonTopPadding, iconPadding, iconPadding);
	        notesIcon.setCompoundDrawablePadding(iconPadding);
	
	        notesIcon.setOnClickListener(new View.OnClickListener() {
	
				NotesDialogFragment dialog = null;

				@Override
				public void onClick(View v) {
					// setNotes runs before every show, so the reused dialog is refreshed on each
					// open.
					if (dialog == null)
						dialog = new NotesDialogFragment(ItemDetailFragment.this, item);
					dialog.setNotes();
					dialog.show(getFragmentManager(), "NotesDialog");
				}
	        	
	        });
        }
        // Event items get an "Add to Calendar" button.
        if (item.isEvent()) {
	        Button calendarIcon = new Button(getActivity());
	        calendarIcon.setId(CALENDAR_ICON_ID);
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    params.setMargins(0, topPadding, 0, topPadding);
		    params.weight = 1;
	        calendarIcon.setLayoutParams(params);

	        buttonContainer.addView(calendarIcon);
	        calendarIcon.setText("Add to Calendar");
	        calendarIcon.setTextColor(0xff000000);
	        calendarIcon.setTypeface(null, Typeface.BOLD);
	        calendarIcon.setBackgroundResource(R.drawable.item_detail_button);
	        calendarIcon.setGravity(Gravity.CENTER);
	
		    int iconId = resources.getIdentifier("icon_calendar", "drawable", getActivity().getPackageName());
	        Drawable iconD = resources.getDrawable(iconId);
	        calendarIcon.setCompoundDrawablesWithIntrinsicBounds(null, iconD, null, null);
	
	        int iconPadding = (int) (density * 4);
	        int buttonTopPadding = (int) (density * 8);
	        calendarIcon.setPadding(iconPadding, buttonTopPadding, iconPadding, iconPadding);
	        calendarIcon.setCompoundDrawablePadding(iconPadding);
	
	        calendarIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With no end date the tap does nothing; start and end are converted to epoch
					// milliseconds for the calendar extras.
					if (endDate == null)
						return;
					long startMillis = startDate.getTime();
					long endMillis = endDate.getTime();
					// The description is the summary when present, else the content, else empty,
					// because the summary assignment replaces the content.
					String eDesc = "";
					if (contentField != null)
						eDesc += contentField;
					if (summaryField != null)
						eDesc = summaryField;
					// ACTION_INSERT on the Events content URI opens a calendar app's new-event
					// screen prefilled with the title, times and description; the user still
					// confirms there.
					Intent calIntent = new Intent(Intent.ACTION_INSERT)
							.setData(CalendarContract.Events.CONTENT_URI)
							.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
							.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis)
							.putExtra(CalendarContract.Events.TITLE, item.name)
							.putExtra(CalendarContract.Events.DESCRIPTION, eDesc);
					startActivity(calIntent);
				}
	        	
	        });
        }
		if (packageName.equals("com.lanreno.fidtern") && item.isEvent()) {
	        // The button is kept in a field so toggleRegButtonReceiver can update its text after a
	        // server response.
	        registrationButton = new Button(getActivity());
	        registrationButton.setId(REGISTER_ICON_ID);
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    params.setMargins(0, topPadding, 0, topPadding);
		    params.weight = 1;
		    registrationButton.setLayoutParams(params);

	        buttonContainer.addView(registrationButton);
	        // Items with a limit below 1000 use Register/Unregister wording; all others use My
	        // Events wording. toggleRegButtonReceiver applies the same rule.
	        if (item.getLimit() < 1000) {
		        if (item.isBookmarked(contentView.getContext())) {
			        registrationButton.setText("Unregister");
		        } else {
			        registrationButton.setText("Register");
		        }
	        } else {
		        if (item.isBookmarked(contentView.getContext())) {
			        registrationButton.setText("Remove from My Events");
		        } else {
			        registrationButton.setText("Add to My Events & Outlook");
		        }
	        }
	        registrationButton.setTextColor(0xff000000);
	        registrationButton.setTypeface(null, Typeface.BOLD);
	        registrationButton.setBackgroundResource(R.drawable.item_detail_button);
	        registrationButton.setGravity(Gravity.CENTER);
	
		    int iconId = resources.getIdentifier("icon_register", "drawable", getActivity().getPackageName());
	        Drawable iconD = resources.getDrawable(iconId);
	        registrationButton.setCompoundDrawablesWithIntrinsicBounds(null, iconD, null, null);
	
	        int iconPadding = (int) (density * 4);
	        int buttonTopPadding = (int) (density * 8);
	        registrationButton.setPadding(iconPadding, buttonTopPadding, iconPadding, iconPadding);
	        registrationButton.setCompoundDrawablePadding(iconPadding);
	
	        registrationButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

	        		// If the item is bookmarked, the tap asks for confirmation before removing it;
	        		// otherwise it starts the server workflow, which bookmarks the item only after
	        		// the server answers without an error.
	        		float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());

	        		ParentActivity parent = (ParentActivity) getActivity();
	        		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
	                RelativeLayout relLay = new RelativeLayout(parent);
	                RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
	                        RelativeLayout.LayoutParams.WRAP_CONTENT,
	                        RelativeLayout.LayoutParams.WRAP_CONTENT);
	                relParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	                relParams.topMargin = Math.round(density*30f);
                    TextView tw = new TextView(parent);
                    tw.setTypeface(null, Typeface.BOLD);
                    tw.setGravity(Gravity.CENTER);
                    tw.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                    relLay.addView(tw, relParams);
                    builder.setView(relLay);
                    builder.setCancelable(true);
                    AlertDialog alert;
                    // The dialog text depends on the same limit rule as the button text.
                    if (item.isBookmarked(v.getContext())) {
                        if (item.getLimit() < 1000) {
	                        tw.setText("Are you sure, you want to unregister from the event?");
                        } else {
	                        tw.setText("Are you sure, you want to remove this event from My Events?");
                        }
                        builder.setPositiveButton(
                        		"Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                						// Confirming clears the bookmark and resets the button
                						// text to the unregistered wording for that limit.
                						item.bookmark(false, registrationButton.getContext());
                		        		if (item.getLimit() < 1000) {
                    				        registrationButton.setText("Register");
                		        		} else {
                    				        registrationButton.setText("Add to My Events & Outlook");
                		        		}
                                        dialog.cancel();
                                    }
                                });
                        builder.setNegativeButton(
                        		"No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        alert = builder.create();
                        alert.show();
                    } else {
                        // A limited item goes through checkWaitlistForItem and an unlimited one
                        // through sendMailInvite; both return at once and report later through
                        // notificationHandler.
                        if (item.getLimit() < 1000) {
                        	checkWaitlistForItem(registrationButton.getContext(), item);
                        } else {
                        	sendMailInvite(registrationButton.getContext(), item);
                        }
					}
	        	}
	        	
	        });
	        // The check-in button appears only when the event starts strictly between 24 hours ago
	        // and 24 hours from now; with now Tuesday 10:00, a Monday 11:00 start qualifies but
	        // Monday 09:00 does not.
	        Date eventStart = (Date)item.getField("Start Date", getActivity());
	        long now = System.currentTimeMillis();
	        Date nowDate = new Date(now);
	        Calendar calendar = Calendar.getInstance();
	        calendar.setTime(nowDate);
	        calendar.add(Calendar.DATE, -1);
			Date oneDayAgo = calendar.getTime();
	        calendar = Calendar.getInstance();
	        calendar.setTime(nowDate);
	        calendar.add(Calendar.DATE, 1);
			Date tomorrow = calendar.getTime();
	        if (eventStart.after(oneDayAgo) && eventStart.before(tomorrow)) {
		        Button checkinButton = new Button(getActivity());
		        checkinButton.setId(CHECKIN_ICON_ID);
			    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
			            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			    params1.setMargins(0, topPadding, 0, topPadding);
			    params1.weight = 1;
			    checkinButton.setLayoutParams(params1);
		
		        buttonContainer.addView(checkinButton);
		        if (item.isCheckedin(contentView.getContext())) {
			        checkinButton.setText("Checked In");
		        } else {
			        checkinButton.setText("Check In");
		        }
		        checkinButton.setTextColor(0xff000000);
		        checkinButton.setTypeface(null, Typeface.BOLD);
		        checkinButton.setBackgroundResource(R.drawable.item_detail_button);
		        checkinButton.setGravity(Gravity.CENTER);
		
			    int iconId1 = resources.getIdentifier("icon_check_in", "drawable", getActivity().getPackageName());
		        Drawable iconD1 = resources.getDrawable(iconId1);
		        checkinButton.setCompoundDrawablesWithIntrinsicBounds(null, iconD1, null, null);
		
		        // The icon and top paddings computed for the registration button are reused here.
		        checkinButton.setPadding(iconPadding, buttonTopPadding, iconPadding, iconPadding);
		        checkinButton.setCompoundDrawablePadding(iconPadding);
		
		        checkinButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

		        		float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());

		        		ParentActivity parent = (ParentActivity) getActivity();
		        		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		                RelativeLayout relLay = new RelativeLayout(parent);
		                RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
		                        RelativeLayout.LayoutParams.WRAP_CONTENT,
		                        RelativeLayout.LayoutParams.WRAP_CONTENT);
		                relParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		                relParams.topMargin = Math.round(density*30f);
                        TextView tw = new TextView(parent);
                        // If the item is already checked in, the dialog asks before removing the
                        // check-in; otherwise it announces success and records the check-in in the
                        // Close handler.
                        if (item.isCheckedin(v.getContext())) {
			                tw.setText("You name will be removed from the list of attendees. Are you sure?");
                        } else {
			                tw.setText("You successfully checked into the event!");
                        }
		                tw.setTypeface(null, Typeface.BOLD);
                        tw.setGravity(Gravity.CENTER);
                        tw.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                        relLay.addView(tw, relParams);
                        builder.setView(relLay);
	                    builder.setCancelable(true);
	                    AlertDialog alert;
                        // The Yes handler clears the check-in and restores the "Check In" text; No
                        // only closes the dialog.
                        if (item.isCheckedin(v.getContext())) {
	                        builder.setPositiveButton(
	                        		"Yes",
	                                new DialogInterface.OnClickListener() {
	                                    public void onClick(DialogInterface dialog, int id) {
	                                    	/* Update the checkin status */
	                                    	item.checkin(false, checkinButton.getContext());
	                    			        checkinButton.setText("Check In");
	                                        dialog.cancel();
	                                    }
	                                });
	                        builder.setNegativeButton(
	                        		"No",
	                                new DialogInterface.OnClickListener() {
	                                    public void onClick(DialogInterface dialog, int id) {
	                                        dialog.cancel();
	                                    }
	                                });
	                        alert = builder.create();
	                        alert.show();
                        } else {
	                        // The check-in is written only when Close is tapped; dismissing the
	                        // cancelable dialog another way leaves the state unchanged.
	                        builder.setNeutralButton(
	                        		"Close",
	                                new DialogInterface.OnClickListener() {
	                                    public void onClick(DialogInterface dialog, int id) {
	                                    	/* Update the checkin status */
	                                    	item.checkin(true, checkinButton.getContext());
	                    			        checkinButton.setText("Checked In");
	                                        dialog.cancel();
	                                    }
	                                });
	                        alert = builder.create();
	                        alert.show();
                        }
					}
		        	
		        });
	        }
        }
        // Items with feedback enabled get a button that opens a reused FeedbackDialogFragment;
        // setFeedback runs before each show.
        if (item.feedbackEnabled()) {
	        Button feedbackIcon = new Button(getActivity());
	        feedbackIcon.setId(FEEDBACK_ICON_ID);
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    params.setMargins(0, topPadding, 0, topPadding);
		    params.weight = 1;
		    feedbackIcon.setLayoutParams(params);

	        buttonContainer.addView(feedbackIcon);
	        feedbackIcon.setText("Feedback");
	        feedbackIcon.setTextColor(0xff000000);
	        feedbackIcon.setTypeface(null, Typeface.BOLD);
	        feedbackIcon.setBackgroundResource(R.drawable.item_detail_button);
	        feedbackIcon.setGravity(Gravity.CENTER);
	
		    int iconId = resources.getIdentifier("icon_star", "drawable", getActivity().getPackageName());
	        Drawable iconD = resources.getDrawable(iconId);
	        feedbackIcon.setCompoundDrawablesWithIntrinsicBounds(null, iconD, null, null);
	
	        int iconPadding = (int) (density * 4);
	        int buttonTopPadding = (int) (density * 8);
	        feedbackIcon.setPadding(iconPadding, buttonTopPadding, iconPadding, iconPadding);
	        feedbackIcon.setCompoundDrawablePadding(iconPadding);
	
	        feedbackIcon.setOnClickListener(new View.OnClickListener() {

				FeedbackDialogFragment dialog = null;

				@Override
				public void onClick(View v) {
					if (dialog == null)
						dialog = new FeedbackDialogFragment(ItemDetailFragment.this, item);
					dialog.setFeedback();
					dialog.show(getFragmentManager(), "FeedbackDialog");
				}
	        	
	        });
        }
    	// Both actions are bound to the same receiver; LocalBroadcastManager's unregisterReceiver
    	// in onDestroyView removes every registration of that receiver at once.
    	LocalBroadcastManager.getInstance(contentView.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("item-bookmark-"+item._id));
    	LocalBroadcastManager.getInstance(contentView.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("item-updates-"+item._id));
        return sv;
	}
	
	/**
	 * Appends labelled sections for the profile's non-empty bio, business unit, location, school
	 * and LinkedIn handle, escaping each value. From the second section on, br adds a blank line
	 * first; a bio "Hi" and school "X" give "<b>Bio</b><br>Hi<br><br><b>School</b><br>X<br>".
	 */
	private String addProfileInfo(String htmlIn, Profile profile, Context context) {
		String workingHTML = htmlIn;
		String br = "";
		if (profile.getBio() != null && profile.getBio().length() > 0) {
			workingHTML += "<b>Bio</b><br>"+htmlText(profile.getBio())+"<br>";
			br = "<br>";
		}
		if (profile.getBunit_small() != null && profile.getBunit_small().length() > 0) {
			workingHTML += br+"<b>Business Unit</b><br>"+htmlText(profile.getBunit_small())+"<br>";
			br = "<br>";
		}
		if (profile.getLocation() != null && profile.getLocation().length() > 0) {
			workingHTML += br+"<b>Location</b><br>"+htmlText(profile.getLocation())+"<br>";
			br = "<br>";
		}
		if (profile.getSchool() != null && profile.getSchool().length() > 0) {
			workingHTML += br+"<b>School</b><br>"+htmlText(profile.getSchool())+"<br>";
			br = "<br>";
		}
		if (profile.getLinkedin() != null && profile.getLinkedin().length() > 0) {
			// The handle is escaped both in the link target and in the visible text.
			workingHTML += br+"<b>LinkedIn</b><br><a href=\"http://linkedin.com/in/"+htmlText(profile.getLinkedin())+"\">"+htmlText(profile.getLinkedin())+"</a><br>";
		}
		return workingHTML;
	}
	
	/**
	 * Returns false only when no user name is stored or no profile matches it, and true otherwise,
	 * before the request has run; the outcome reaches the user later through notificationHandler.
	 */
	public boolean sendMailInvite(Context context, Item item) {
        /* If user is not logged in, skip this workflow */
		SharedPreferences user = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		String loggedName = user.getString("user_logged_name","");
		if (loggedName.equals(""))
			return false;
    	Resources resources = context.getResources();
    	int APP_SLUG_id = resources.getIdentifier("APP_SLUG", "string", context.getPackageName());
    	int API_CI_id = resources.getIdentifier("API_CLIENT_ID", "string", context.getPackageName());
    	int API_CS_id = resources.getIdentifier("API_CLIENT_PW", "string", context.getPackageName());
    	String appSlug = resources.getString(APP_SLUG_id);
		Profile profile = Profile.getOneByName(loggedName, context);
		if (profile == null)
			return false;
    	// The path carries the profile name and this fragment's itemId field, not the item
    	// argument's id.
    	String URL = "https://"+appSlug+".e.example/api/1.2/"
    			+ "mailinvite/"+profile.getName()+"/event/"+itemId;

    	// The request starts only when both credential resources resolved; otherwise the method
    	// still returns true.
    	if (API_CI_id > 0 && API_CS_id > 0) {
	    	final String finalURL = URL;
			new Thread() {
				@Override
				public void run() {
					BufferedReader reader = null;
					StringBuilder builder = new StringBuilder();
			        DefaultHttpClient client = new DefaultHttpClient();
			        HttpPost post = new HttpPost(finalURL);
		        	// The authentication header and the code/hash pair are built as in
		        	// mMessageReceiver.
		        	post.setHeader("Authorization", "Basic " + Base64.encodeToString((resources.getString(API_CI_id) + ":" + resources.getString(API_CS_id)).getBytes(), Base64.NO_WRAP));
			        try {
				        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			        	long ts = (new Date()).getTime();
			            params.add(new BasicNameValuePair("code", ""+ts));
			            params.add(new BasicNameValuePair("hash", new String(Hex.encodeHex(DigestUtils.md5(ts+"SALT_PLACEHOLDER")))));
			            
						post.setEntity(new UrlEncodedFormEntity(params));
						HttpResponse response = client.execute(post);
						int statusCode = response.getStatusLine().getStatusCode();
						Header contentType = response.getFirstHeader("Content-Type");
						InputStream contentStream = response.getEntity().getContent();
						reader = new BufferedReader(new InputStreamReader(contentStream));
					    String line;

					    while ((line = reader.readLine()) != null) {
					        builder.append(line);
					    }
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}

			        // An empty body shows nothing. A body without an "error" key counts as
			        // success: the item is bookmarked and "toggle.registration.button" is
			        // broadcast so the button text updates.
			        if (builder.length() > 0) {
			        	try {
				            Map<String, Object> data = JSON.std.mapFrom(builder.toString());
							Object error = data.get("error");
							if (error == null) {
					    	    item.bookmark(true, context);
						        Intent intent = new Intent();
						        intent.setAction("toggle.registration.button");
						        context.sendBroadcast(intent);
		                        // Message.obtain reuses a pooled message; setTarget plus
		                        // sendToTarget queues it on notificationHandler's thread, which
		                        // shows the text in a dialog.
		                        Message msg = Message.obtain();
		                        msg.obj = "Check your Acme email for an invitation to the event!";
		                        msg.setTarget(notificationHandler);
		                        msg.sendToTarget();
			        		} else {
		                        Message msg = Message.obtain();
		                        msg.obj = "Email sending failed. Please, try again later.";
		                        msg.setTarget(notificationHandler);
		                        msg.sendToTarget();
			        		}
			            } catch (Exception e) {
	                        // Any exception while parsing or handling the response shows the same
	                        // failure text as an explicit error.
	                        Message msg = Message.obtain();
	                        msg.obj = "Email sending failed. Please, try again later.";
	                        msg.setTarget(notificationHandler);
	                        msg.sendToTarget();
			            }
			        }
				}
			}.start();
    	}
    	return true;
	}
	
	/**
	 * Follows the same flow as sendMailInvite against a wait-list endpoint, differing only in the
	 * URL path and the messages shown.
	 */
	public boolean checkWaitlistForItem(Context context, Item item) {
        /* If user is not logged in, skip this workflow */
		SharedPreferences user = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		String loggedName = user.getString("user_logged_name","");
		if (loggedName.equals(""))
			return false;
    	Resources resources = context.getResources();
    	int APP_SLUG_id = resources.getIdentifier("APP_SLUG", "string", context.getPackageName());
    	int API_CI_id = resources.getIdentifier("API_CLIENT_ID", "string", context.getPackageName());
    	int API_CS_id = resources.getIdentifier("API_CLIENT_PW", "string", context.getPackageName());
    	String appSlug = resources.getString(APP_SLUG_id);
		Profile profile = Profile.getOneByName(loggedName, context);
		if (profile == null)
			return false;
    	// Here the item id comes before the profile name in the path.
    	String URL = "https://"+appSlug+".e.example/api/1.2/"
    			+ "checkwaitlistforitem/"+itemId+"/profile/"+profile.getName();

    	if (API_CI_id > 0 && API_CS_id > 0) {
	    	final String finalURL = URL;
			new Thread() {
				@Override
				public void run() {
					BufferedReader reader = null;
					StringBuilder builder = new StringBuilder();
			        DefaultHttpClient client = new DefaultHttpClient();
			        HttpPost post = new HttpPost(finalURL);
		        	post.setHeader("Authorization", "Basic " + Base64.encodeToString((resources.getString(API_CI_id) + ":" + resources.getString(API_CS_id)).getBytes(), Base64.NO_WRAP));
			        try {
				        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			        	long ts = (new Date()).getTime();
			            params.add(new BasicNameValuePair("code", ""+ts));
			            params.add(new BasicNameValuePair("hash", new String(Hex.encodeHex(DigestUtils.md5(ts+"SALT_PLACEHOLDER")))));
			            
						post.setEntity(new UrlEncodedFormEntity(params));
						HttpResponse response = client.execute(post);
						int statusCode = response.getStatusLine().getStatusCode();
						Header contentType = response.getFirstHeader("Content-Type");
						InputStream contentStream = response.getEntity().getContent();
						reader = new BufferedReader(new InputStreamReader(contentStream));
					    String line;

					    while ((line = reader.readLine()) != null) {
					        builder.append(line);
					    }
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}

			        if (builder.length() > 0) {
			        	try {
				            Map<String, Object> data = JSON.std.mapFrom(builder.toString());
							Object error = data.get("error");
							if (error == null) {
					    	    item.bookmark(true, context);
						        Intent intent = new Intent();
						        intent.setAction("toggle.registration.button");
						        context.sendBroadcast(intent);
		                        Message msg = Message.obtain();
		                        msg.obj = "You are now registered. Thank you!";
		                        msg.setTarget(notificationHandler);
		                        msg.sendToTarget();
			        		} else {
			        			String errorMsg = "Error during the registration. Please, try again later.";
			        			// An error whose text contains "waitlisted" means the user was put
			        			// on the wait list, and the longer wait-list message replaces the
			        			// generic one.
			        			if (error.toString().indexOf("waitlisted") >= 0)
			        				errorMsg = "Thank you for your interest. Registration for this event is full. You have been added to a waitlist for this event. Should space become available, we will notify you via email.";
		                        Message msg = Message.obtain();
		                        msg.obj = errorMsg;
		                        msg.setTarget(notificationHandler);
		                        msg.sendToTarget();
			        		}
			            } catch (Exception e) {
	                        Message msg = Message.obtain();
	                        msg.obj = "Error during the registration. Please, try again later.";
	                        msg.setTarget(notificationHandler);
	                        msg.sendToTarget();
			            }
			        }
				}
			}.start();
    	}
    	return true;
	}

	private String addDiscussionPosts(String html, Item item, Context context) {
		// At most 200 posts are rendered unless the app style "discussionPostsToShow" supplies
		// another Integer.
		Integer maxPosts = 200;
		App app = SynchronizerService.getApp(context);
		if (app != null) {
	    	Integer posts = (Integer) app.getStyles("UTItemDetailViewController", "discussionPostsToShow");
	    	if (posts != null)
	    		maxPosts = posts;
		}
		boolean showImages = item.isDiscussionWithImages();
    	Resources resources = getResources();
		int APP_SLUG_id = resources.getIdentifier("APP_SLUG","string",getActivity().getPackageName());
    	String appSlug = resources.getString(APP_SLUG_id);
		SharedPreferences user = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		String loggedName = user.getString("user_logged_name","");
		// The logged-in profile may be null; like links are then left out and only reply links
		// remain.
		Profile loggedProfile = Profile.getOneByName(loggedName, context);
		List<DiscussionPost> posts = item.getDiscussion(context);
		String workingHTML = html;
		int postCounter = 0;
		// Post times use the device's default time zone; created is in seconds and is multiplied
		// by 1000, so created 60 becomes 60000 ms.
		SimpleDateFormat formatter = new SimpleDateFormat("M/d/yy h:mm a");
		formatter.setTimeZone(TimeZone.getDefault());
		for (DiscussionPost post : posts) {
			postCounter++;
			Long timestamp = post.getCreated().longValue() * 1000;
			String discussionDate = formatter.format(new Date(timestamp));
			String discussionName = htmlText(post.getName());
			Profile discussionProfile = Profile.get(post.getProfile(), context);
			// When the author's profile has a non-empty item id, the name becomes a link through
			// the app scheme to that item; otherwise it is plain escaped text.
			if (discussionProfile != null) {
				if (discussionProfile.getItem() != null) {
					if (discussionProfile.getItem().length() > 0)
						discussionName = "<a href=\"sebc-"+appSlug+":///items/"+htmlText(discussionProfile.getItem())+"\">"+htmlText(post.getName())+"</a>";
				}
			}
			// The like count is the number of liking profiles, and their ids are collected to test
			// whether the current user has liked the post.
			List<Profile> likes = post.getLikes();
			ArrayList<String> likeIds = new ArrayList<String>();
			for (Profile likeProfile : likes) {
				likeIds.add(likeProfile.get_id());
			}
			// Element ids derived from the post id ("sp" for the count, the bare id for the image,
			// "gl" for the link) keep each post's elements distinct on the page.
			String likeCount = "<span id=\"sp"+post.get_id()+"\" class=\"discussion-post-likes\">"+likeIds.size()+"</span>";
			String likeURL = "discussionpostlike";
			String likeImgName = "<img id=\""+post.get_id()+"\" src=\"file:///android_asset/icon-like.png\">";
			// When the current user already likes the post, the link switches to the unlike action
			// and the selected icon.
			if (loggedProfile != null && likeIds.contains(loggedProfile.get_id())) {
				likeURL = "discussionpostunlike";
				likeImgName = "<img id=\""+post.get_id()+"\" src=\"file:///android_asset/icon-like-selected.png\">";
			}
			String replyButton = "";
			// Only top-level posts, with a null or empty parent, get an action line: like, count
			// and reply when images are enabled and a user is logged in, otherwise reply alone.
			if (post.getParent() == null || post.getParent().length() == 0) {
				if (!showImages || loggedProfile == null) {
					replyButton = "<div class='discussion-post-likes-line'>"
							+ "<a href=\"sebc-"+appSlug+":///discussionpostreply/"+post.get_id()+"\"><img src=\"file:///android_asset/icon-reply.png\"></a>"
							+ "</div>";
				} else {
					replyButton = "<div class='discussion-post-likes-line'>"
							+ "<a id=\"gl"+post.get_id()+"\" href=\"sebc-"+appSlug+":///"+likeURL+"/"+post.get_id()+"/profile/"+loggedProfile.get_id()+"\" onclick=\"toggleLike('"+post.get_id()+"')\">"+likeImgName+"</a>"
							+ likeCount
							+ "<a href=\"sebc-"+appSlug+":///discussionpostreply/"+post.get_id()+"\"><img src=\"file:///android_asset/icon-reply.png\"></a>"
							+ "</div>";
				}
			}
			// Replies get an extra class on their wrapper; the image-post branch does not apply
			// it.
			String discussionShift = "";
			if (post.getParent() != null) {
				if (post.getParent().length() > 0)
					discussionShift = "discussion-post-child";
			}
			// For image posts the thumbnail URL drops the "full/" segment of the full-size URL, so
			// ".../full/a.jpg" gives ".../a.jpg", and the image links to the full-size version.
			if (post.img_url != null && post.img_url.length() > 0) {
				int smallBegin = post.img_url.indexOf("full/");
				String smallURL = post.img_url.substring(0, smallBegin) + post.img_url.substring(smallBegin+5);
				workingHTML += "<div class='discussion-post'><p align='center'>"
						+ "<a href='"+htmlText(post.img_url)+"'><img style='width:200px;height:auto;' src='"+htmlText(smallURL)+"'></a>"
						+ "</p>"
						+ "<p class='discussion-post-text'>"+htmlText(post.getText())+"</p>"
						+ "<p class='discussion-post-title'><span class='discussion-post-name'>"+discussionName+"</span>, "+discussionDate+"</p>"
						+ replyButton
						+ "</div>";
			} else {
				workingHTML += "<div class='discussion-post "+discussionShift+"'><p class='discussion-post-text'>"+htmlText(post.getText())+"</p>"
						+ "<p class='discussion-post-title'><span class='discussion-post-name'>"+discussionName+"</span>, "+discussionDate+"</p>"
						+ replyButton
						+ "</div>";
			}
			// Returns as soon as maxPosts posts have been appended; with maxPosts 3, the fourth
			// post is never rendered.
			if (postCounter >= maxPosts)
				return workingHTML;
		}
        return workingHTML;
	}

	/**
	 * String.valueOf turns null into the text "null", so the escaping never fails;
	 * TextUtils.htmlEncode escapes the HTML special characters.
	 */
	private static String htmlText(String text) {
		return TextUtils.htmlEncode(String.valueOf(text));
	}

	private static String fixYoutubeObject(String html) {
		// Without DOTALL the ".*?" cannot cross a line break, so only tags whose body sits on one
		// line are replaced; the lazy quantifier stops at the first closing tag.
		Pattern objectPat = Pattern.compile("<object\\b[^>]*data=\"http://www.youtube.com/v/([^\"]*)\\b[^>]*>.*?</object>");
		Matcher objectMat = objectPat.matcher(html);
	    StringBuffer sb = new StringBuffer();
	    // appendReplacement copies the text before each match plus the replacement, and appendTail
	    // adds whatever follows the last match.
	    while (objectMat.find()) {
	    	String videoId = objectMat.group(1);
	    	objectMat.appendReplacement(sb, "<a href=\"http://www.youtube.com/watch?v="+videoId+"\"><img src=\"http://i.ytimg.com/vi/" + videoId + "/0.jpg\" /><br/> Tap to view the video.</a>");
	    	
	    }
	    objectMat.appendTail(sb);
		return sb.toString();
	}
	/**
	 * Same rewrite for embed tags whose src points at the old-style video path.
	 */
	private static String fixYoutubeEmbed(String html) {
		Pattern embedPat = Pattern.compile("<embed\\b[^>]*src=\"http://www.youtube.com/v/([^\"]*)\\b[^>]*>.*?</embed>");
		Matcher embedMat = embedPat.matcher(html);
	    StringBuffer sb = new StringBuffer();
	    while (embedMat.find()) {
	    	String videoId = embedMat.group(1);
	    	embedMat.appendReplacement(sb, "<a href=\"http://www.youtube.com/watch?v="+videoId+"\"><img src=\"http://i.ytimg.com/vi/" + videoId + "/0.jpg\" /><br/> Tap to view the video.</a>");
	    }
	    embedMat.appendTail(sb);
		return sb.toString();
	}
	/**
	 * Same rewrite for iframe players, accepting either http or https in the embed URL.
	 */
	private static String fixYoutubeIframe(String html) {
		String iframeRegEx = "<iframe\\b[^>]*src=\"https?://www.youtube.com/embed/([^\"]*)\\b[^>]*>.*?</iframe>";
		Pattern iframePat = Pattern.compile(iframeRegEx);
		Matcher iframeMat = iframePat.matcher(html);
	    StringBuffer sb = new StringBuffer();
	    while (iframeMat.find()) {
	    	String videoId = iframeMat.group(1);
	    	iframeMat.appendReplacement(sb, "<a href=\"http://www.youtube.com/watch?v="+videoId+"\"><img src=\"http://i.ytimg.com/vi/" +videoId + "/0.jpg\" /><br/> Tap to view the video.</a>");
	    }
	    iframeMat.appendTail(sb);
		return sb.toString();
	}
	/**
	 * Runs the embed, object and iframe rewrites in turn; a null input is returned unchanged.
	 */
	private static String fixYoutube(String html) {
		String fixedHTML = html;
		if (fixedHTML != null) {
			fixedHTML = fixYoutubeEmbed(fixedHTML);
			fixedHTML = fixYoutubeObject(fixedHTML);
			fixedHTML = fixYoutubeIframe(fixedHTML);
		}
		return fixedHTML;
	}
	/**
	 * Replaces each player iframe with an empty div and a script that fetches the video's large
	 * thumbnail by JSONP and appends a thumbnail link of the given pixel width to that div.
	 */
	private static String fixVimeoIframe(String html, int width) {
		String iframeRegEx = "<iframe\\b[^>]*src=\"http://player.vimeo.com/video/([^\"]*)\\b[^>]*>.*?</iframe>";
		Pattern iframePat = Pattern.compile(iframeRegEx);
		Matcher iframeMat = iframePat.matcher(html);
	    StringBuffer sb = new StringBuffer();
	    while (iframeMat.find()) {
	    	String vimeoIdfull = iframeMat.group(1);
	    	// Query parameters are cut from the captured id; "12345?title=0" becomes "12345".
	    	int queryStart = vimeoIdfull.indexOf('?');
	    	String videoId = queryStart >= 0 ? vimeoIdfull.substring(0, queryStart) : vimeoIdfull;
	        // The script relies on jQuery's $, which the page header loads from assets.
	        String thumbResult = "<script type=\"text/javascript\">\n" +
	                "    $.ajax({\n" +
	                "        type:'GET',\n" +
	                "        url: 'http://vimeo.com/api/v2/video/"+videoId+".json',\n" +
	                "        jsonp: 'callback',\n" +
	                "        dataType: 'jsonp',\n" +
	                "        success: function(data){\n" +
	                "            var thumbnail_src = data[0].thumbnail_large;\n" +
	                "            $(\'#thumb_wrapper_"+videoId+"\').append('<a href=\"https://player.vimeo.com/video/"+videoId+"\"><img src=\"' + thumbnail_src + '\" style=\"width: "+width+"px;\"/><br/> Tap to view the video</a>');\n" +
	                "        }\n" +
	                "    });\n" +
	                "</script>";

	        /* The script is appended as-is; it contains '$' which appendReplacement would treat as a group reference */
	        sb.append(thumbResult);
	    	// The script, appended just before this call, lands ahead of the text that
	    	// appendReplacement copies between the previous match and this iframe.
	    	iframeMat.appendReplacement(sb, "<div class=\"vimeo_div\" id=\"thumb_wrapper_"+videoId+"\"></div>");
	    }
	    iframeMat.appendTail(sb);
		return sb.toString();
	}
	/**
	 * A null input is returned unchanged; otherwise only the iframe rewrite runs.
	 */
	private static String fixVimeo(String html, int width) {
		String fixedHTML = html;
		if (fixedHTML != null) {
			fixedHTML = fixVimeoIframe(fixedHTML, width);
		}
		return fixedHTML;
	}
	
	/**
	 * Prepares field HTML for a WebView: video embeds become thumbnail links, phone numbers become
	 * tel: links, and the result is wrapped in a page that loads bundled CSS and scripts. The base
	 * URL is the asset folder, so asset references resolve.
	 */
	public static void loadHTMLIntoWebView(String html, WebView wView, boolean isField) {
		Context context = wView.getContext();
		String configName = context.getPackageName();
		SharedPreferences prefs = context.getSharedPreferences(configName, Context.MODE_PRIVATE);
		// The font size index comes from preferences named after the package, defaulting to 0, and
		// becomes a body class.
		int fontSize = prefs.getInt("fontSize", 0);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The screen width in pixels is the width passed to the Vimeo thumbnails.
		int width = size.x;
		int height = size.y;
        String finalHTML = fixVimeo(fixYoutube(html), width);
		wView.getSettings().setJavaScriptEnabled(true);
		// Page console messages are written to the log with their line and source.
		wView.setWebChromeClient(new WebChromeClient(){
		    @Override
		    public boolean onConsoleMessage(ConsoleMessage cm) {
		        Log.e("MyApplication", cm.message() +" -- From line "
		                             + cm.lineNumber() + " of "
		                             + cm.sourceId() );
		        return true;
		    }
		});
		// Matches patterns such as 555-123-4567, 555.123.4567, 555 123 4567 and (555) 123-4567,
		// and wraps each in a tel: link showing the same text.
		finalHTML = finalHTML.replaceAll("(\\d{3}[-\\.\\s]\\d{3}[-\\.\\s]\\d{4}|\\(\\d{3}\\)\\s*\\d{3}[-\\.\\s]\\d{4})", "<a href='tel:$1'>$1</a>");
		// A bare ten-digit number directly after <p>, not starting with 0, is linked as well;
		// "<p>5551234567" becomes a tel: link.
		finalHTML = finalHTML.replaceAll("<p>([1-9]\\d{9})", "<p><a href='tel:$1'>$1</a>");
        String header1 = "<html><head>" +
        		"<style>@import url('file:///android_asset/bootstrap.min.css');" +
        		" @import url('file:///android_asset/bootstrap-sortable.css');" +
        		" @import url('file:///android_asset/base.css');" +
        		" </style>" +
        		"<script src='file:///android_asset/jquery.min.js'></script>" +
        		"<script src='file:///android_asset/bootstrap.min.js'></script>" +
        		"<script src='file:///android_asset/bootstrap-sortable.js'></script>" +
        		"<script src='file:///android_asset/script.js'></script>"+
        		"</head>";
        // With fontSize 2 and isField true the body class is "phone light font-size-2 _field";
        // with isField false only a trailing space follows.
        finalHTML = header1 + "<body class='phone light font-size-"+fontSize+" "+((isField)?"_field":"")+"'>"+finalHTML+"</body></html>";
        String mime = "text/html";
        String encoding = "UTF-8";
        String baseUrl = "file:///android_asset";
        wView.loadDataWithBaseURL(baseUrl, finalHTML, mime, encoding, null);
    	wView.setBackgroundColor(0x00000000);
    	// LAYER_TYPE_NONE clears any layer set on this WebView itself.
    	wView.setLayerType(View.LAYER_TYPE_NONE, null);
        wView.setWebViewClient(new SebcWebViewClient(context));
        wView.getSettings().setJavaScriptEnabled(true);
	}
	
	/**
	 * Same wrapping and phone linking as loadHTMLIntoWebView, but with no video rewriting, no
	 * screen width lookup and no console logging; the profile and discussion views use it.
	 */
	public static void loadHTMLIntoWebViewSimplified(String html, WebView wView, boolean isField) {
		Context context = wView.getContext();
		String configName = context.getPackageName();
		SharedPreferences prefs = context.getSharedPreferences(configName, Context.MODE_PRIVATE);
		int fontSize = prefs.getInt("fontSize", 0);
        String finalHTML = html;
        // html must be non-null, since replaceAll is called on it directly.
        finalHTML = finalHTML.replaceAll("(\\d{3}[-\\.\\s]\\d{3}[-\\.\\s]\\d{4}|\\(\\d{3}\\)\\s*\\d{3}[-\\.\\s]\\d{4})", "<a href='tel:$1'>$1</a>");
        finalHTML = finalHTML.replaceAll("<p>([1-9]\\d{9})", "<p><a href='tel:$1'>$1</a>");
        String header1 = "<html><head>" +
                "<style>@import url('file:///android_asset/bootstrap.min.css');" +
                " @import url('file:///android_asset/bootstrap-sortable.css');" +
                " @import url('file:///android_asset/base.css');" +
                " </style>" +
                "<script src='file:///android_asset/jquery.min.js'></script>" +
                "<script src='file:///android_asset/bootstrap.min.js'></script>" +
                "<script src='file:///android_asset/bootstrap-sortable.js'></script>" +
                "<script src='file:///android_asset/script.js'></script>"+
                "</head>";
        finalHTML = header1 + "<body class='phone light font-size-"+fontSize+" "+((isField)?"_field":"")+"'>"+finalHTML+"</body></html>";
        String mime = "text/html";
        String encoding = "UTF-8";
        String baseUrl = "file:///android_asset";
        wView.loadDataWithBaseURL(baseUrl, finalHTML, mime, encoding, null);
    	wView.setBackgroundColor(0x00000000);
        wView.setWebViewClient(new SebcWebViewClient(context));
        wView.getSettings().setJavaScriptEnabled(true);
    	wView.setLayerType(View.LAYER_TYPE_NONE, null);
	}

	/**
	 * Cached by setUpMapIfNeeded; it stays null while the map view has no map, so the next call
	 * tries again.
	 */
	private GoogleMap mMap;
	/**
	 * Stores only the item id; all content is loaded from it in onCreateView.
	 */
	public ItemDetailFragment(String _id) {
		itemId = _id;
	}

    @Override
    public void onResume()  {
        super.onResume();
        // For map items, resume is forwarded to the MapView; when no MapView exists, Play Services
        // availability is checked and an error dialog is shown if it is not available.
        if (doMap) {
	        if (mapView == null) {
		        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		        if (status != ConnectionResult.SUCCESS) {
		            // Request code -1 means no result is expected from the error dialog.
		            GooglePlayServicesUtil.getErrorDialog(status, getActivity(), -1).show();
		        }
	        } else {
	        	mapView.onResume();
	            setUpMapIfNeeded();
	        }
	        
        }
    	// The registration toggle receiver is registered on every resume and unregistered in
    	// onPause, keeping the calls paired.
    	uiFilter = new IntentFilter();
    	uiFilter.addAction("toggle.registration.button");

        getActivity().registerReceiver(toggleRegButtonReceiver, uiFilter);
    }

    IntentFilter uiFilter;
    /**
     * Assigned only when the registration button is built, and read by the toggle receiver and the
     * registration dialogs.
     */
    private Button registrationButton;
    
	/**
	 * Handles "toggle.registration.button", sent after a successful registration or invite,
	 * re-reads the item and sets the button text with the same limit rule used when it was built.
	 */
	private BroadcastReceiver toggleRegButtonReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			Item item = Item.get(itemId, context);
	        if (item.getLimit() < 1000) {
		        if (item.isBookmarked(context)) {
			        registrationButton.setText("Unregister");
		        } else {
			        registrationButton.setText("Register");
		        }
	        } else {
		        if (item.isBookmarked(context)) {
			        registrationButton.setText("Remove from My Events");
		        } else {
			        registrationButton.setText("Add to My Events & Outlook");
		        }
	        }
	    }
	};

	/**
	 * Obtains the map from the map view once. If Google Maps is not installed,
	 * offers to install it.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// The map is fetched first, so installation is checked even when it is null; the setup
			// step runs only with both an installed maps app and a map.
			mMap = mapView.getMap();
			if (isGoogleMapsInstalled()) {
				if (mMap != null) {
					setUpMap();
				}
			} else {
	            // The dialog is not cancelable, so the user must choose install or cancel, and
	            // both choices leave the screen through getGoogleMapsListener.
	            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            builder.setMessage(getString(R.string.installGoogleMaps));
	            builder.setCancelable(false);
	            DialogInterface.OnClickListener dialogListener = getGoogleMapsListener();
	            builder.setPositiveButton(getString(R.string.install), dialogListener);
	            builder.setNegativeButton(getString(R.string.cancel), dialogListener);
	            AlertDialog alert = builder.create();
	            alert.show();
			}
		}
	}
	/**
	 * getApplicationInfo throws NameNotFoundException when the maps package is absent, and that
	 * exception maps to false.
	 */
	public boolean isGoogleMapsInstalled()
	{
		try
		{
			getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
			return true;
		} 
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * The positive button opens the store page for the maps app; either button then pops the
	 * fragment back stack, leaving this screen.
	 */
	public DialogInterface.OnClickListener getGoogleMapsListener() {
		return new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				if  (which == DialogInterface.BUTTON_POSITIVE) {  
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.google.android.apps.maps"));
					startActivity(intent);
				}
				getActivity().getFragmentManager().popBackStack();
			}
		};
	}
	
	/**
	 * Adds a marker at (0, 0). Only called when {@link #mMap} is not null.
	 */
	private void setUpMap() {
	    // The marker is placed at latitude 0, longitude 0 with the title "Marker".
	    mMap.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title("Marker"));
	}
	/**
	 * The map is paused before the superclass call; the toggle receiver registered in onResume is
	 * removed here.
	 */
	@Override
	public void onPause() {
		if (mapView != null)
			mapView.onPause();
		super.onPause();
		getActivity().unregisterReceiver(toggleRegButtonReceiver);
	}

	/**
	 * configReceiver, registered in onCreate, is removed here, matching the fragment's full
	 * lifetime.
	 */
	@Override
	public void onDestroy() {
		if (mapView != null)
			mapView.onDestroy();
		getActivity().unregisterReceiver(configReceiver);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Removes both local registrations made in onCreateView, so a recreated view does not
		// deliver broadcasts to the old receiver twice.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		super.onDestroyView();
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view saves its state into the same bundle, which onCreateView later passes back
		// to mapView.onCreate.
		if (mapView != null)
			mapView.onSaveInstanceState(outState);
	}

	/**
	 * Low-memory calls are forwarded to the map view when one exists.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null)
			mapView.onLowMemory();
	}

	@Override
	public void onNotesDialogPositiveClick(NotesDialogFragment dialog) {
		// The dialog carries its own item, and the text it returns replaces the stored notes.
		Item item = dialog.item;
		/* Write notes to the item record */
        item.setNotes(dialog.getNotes(), getActivity());
	}

	/**
	 * Cancelling only logs; the stored notes stay as they were.
	 */
	@Override
	public void onNotesDialogNegativeClick(NotesDialogFragment dialog) {
		/* Don't save */
		Log.e("IDF", "Don't save...");
	}

	@Override
	public void onCommentDialogPositiveClick(CommentDialogFragment dialog) {
		Item item = dialog.item;
		// A dialog opened on an existing post is a reply, so that post's id becomes the parent;
		// otherwise the comment is top-level with a null parent.
		String parentId = null;
		if (dialog.post != null) {
			parentId = dialog.post.get_id();
		}
		// The comment is posted with a null second argument; a false result shows an error dialog,
		// and a true result leaves any refresh to the discussion reload broadcast.
		boolean result = item.addDiscussionPost(dialog.getComment(), null, parentId, getActivity());
		if (!result) {
		    float density = SynchronizerService.getAdjustedDensity(getActivity().getResources().getDisplayMetrics());

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            RelativeLayout relLay = new RelativeLayout(getActivity());
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            relParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            relParams.topMargin = Math.round(density*30f);
            TextView tw = new TextView(getActivity());
            tw.setText("Couldn't post the message. Please, try again later.");
            tw.setTypeface(null, Typeface.BOLD);
            tw.setGravity(Gravity.CENTER);
            tw.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            relLay.addView(tw, relParams);
            builder.setView(relLay);
            builder.setCancelable(true);
            builder.setNeutralButton(
                            "Close",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
		}
	}

	/**
	 * Cancelling only logs; nothing is posted.
	 */
	@Override
	public void onCommentDialogNegativeClick(CommentDialogFragment dialog) {
		/* Don't save */
		Log.e("IDF", "Don't save...");
	}

	/**
	 * The feedback is sent when it changed or is newly non-empty; then either the combined setter
	 * runs or each changed value is set alone. Examples: none stored and "Great" entered sends it;
	 * "Great" kept as "Great" does not; "A" changed to "" does.
	 */
	@Override
	public void onFeedbackDialogPositiveClick(FeedbackDialogFragment dialog) {
		Item item = dialog.item;
		String feedback = dialog.getFeedback();
		int rating = dialog.getRating();
		String originalFeedback = item.getFeedback(getActivity());
		// livePush records whether the feedback text differs from the stored value in a way worth
		// sending.
		boolean livePush = false;
		if (originalFeedback == null && feedback != null && !feedback.equals(""))
			livePush = true;
		if (originalFeedback != null && feedback != null) {
			if (!feedback.equals(originalFeedback)) {
				livePush = true;
			}
		}
		// With both a changed text and a positive rating, one combined call stores both; otherwise
		// each is stored alone, so unchanged text with rating 4 calls only setRating.
		if (livePush && rating > 0)	{
			item.setFeedbackAndRating(feedback, rating, getActivity());
		} else {
			if (livePush)
		        item.setFeedback(feedback, getActivity());
        	if (rating > 0)
		        item.setRating(dialog.getRating(), getActivity());
		}
	}

	/**
	 * Cancelling only logs; neither feedback nor rating is changed.
	 */
	@Override
	public void onFeedbackDialogNegativeClick(FeedbackDialogFragment dialog) {
		/* Don't save */
		Log.e("IDF", "Don't save...");
	}
}
