/*
 * Builds a screen of block buttons inside a vertical ScrollView, using the app description
 * returned by SynchronizerService.getApp. onCreateView creates the ScrollView and its
 * RelativeLayout. onResume registers a receiver for "app.data.loaded" and calls setupApp, and the
 * screen is rebuilt on each such broadcast until onPause unregisters it. setupApp chooses the
 * custom screen, applies its background color and image, and adds one BlockButton per block in
 * sorted order. The buttons are then placed from explicit per-block coordinates, by a packing
 * routine, or for a few package names by fixed column grids keyed on button labels.
 */
package com.lanreno.universal.template.activities;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.lanreno.universal.template.R;
import com.lanreno.universal.template.data.SynchronizerService;
import com.lanreno.universal.template.models.raw.App;
import com.lanreno.universal.template.models.raw.Block;
import com.lanreno.universal.template.models.raw.CustomScreen;
import com.lanreno.universal.template.views.BlockButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomescreenAppIconActivity extends UTFragment{
	
	/**
	 * Holds only BlockButton children, because every layout method casts each child to
	 * BlockButton.
	 */
	private RelativeLayout rl;

    /**
     * Rebuilt and registered on each onResume, paired with the unregister in onPause.
     */
    IntentFilter configFilter;
	/**
	 * Static, so it is shared by every instance. onCreateView overwrites it in pixels, and the
	 * initial 15 is only a dp figure.
	 */
	static int gutterPadding = 15;
	private ScrollView sv;
	
	/**
	 * Copied from app.style in setupApp. "homescreen" hides the action bar and gives every button
	 * a quarter width, and "blocks" adds a horizontal gap between buttons.
	 */
	private String style = "homescreen";
	/**
	 * An empty value means the app's initial screen is used.
	 */
	private String customScreenId = "";

    /**
     * Android recreates fragments through a public no-argument constructor, so state is passed
     * through arguments and not through constructor parameters.
     */
    public HomescreenAppIconActivity(){

    }

    /**
     * A non-empty id replaces the app's initial screen in setupApp. The no-argument constructor
     * leaves it empty. The id is kept in the arguments, so a fragment that the system recreates
     * keeps it.
     */
    public static HomescreenAppIconActivity newInstance(String customScreenId){
        HomescreenAppIconActivity h = new HomescreenAppIconActivity();
        Bundle b = new Bundle();
        b.putString("customScreenId", customScreenId);
        h.setArguments(b);
        return h;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getString with a default returns "" when the key is missing or maps to null, so
		// customScreenId stays non-null for the equals call in setupApp.
		if (getArguments() != null)
			customScreenId = getArguments().getString("customScreenId", "");
		float density = getResources().getDisplayMetrics().density;
		// Converts 15dp to pixels; at density 2.0 this gives 30px. Two package names below remove
		// the gutter entirely.
		gutterPadding = (int)(15 * density);
		if(getActivity().getPackageName().equals("com.lanreno.firstnight") || getActivity().getPackageName().equals("com.lanreno.artsplosure2015"))
			gutterPadding = 0;

        sv = new ScrollView(this.getActivity());
        sv.setId(R.id.Root_View);

        rl = new RelativeLayout(this.getActivity());
        // addView gives rl default layout params from the ScrollView, so getLayoutParams below
        // returns a non-null object that can be edited.
        sv.addView(rl);
        ViewGroup.LayoutParams params = rl.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		rl.setLayoutParams(params);

		return sv;
	}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        FrameLayout fl = (FrameLayout) rl.getParent();

        super.onResume();

        configFilter = new IntentFilter();
        configFilter.addAction("app.data.loaded");
        // Each registration made here is undone in onPause, so resume and pause must stay paired.
        this.getActivity().registerReceiver(configReceiver, configFilter);

		// Runs on every resume, so data that changed while the fragment was paused is shown
		// without waiting for a broadcast.
		setupApp();

	}
	
	/**
	 * Rebuilds the whole screen on each broadcast. setupApp clears the old buttons first, so
	 * repeated broadcasts do not stack duplicates.
	 */
	private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(HomescreenAppIconActivity.this.getClass().getSimpleName(), "==== got data.loaded!");
			setupApp();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        this.getActivity().unregisterReceiver(configReceiver);
    }

    /**
     * Reads the current configuration only. For example, a 640dp tall screen returns true and a
     * 480dp screen returns false.
     */
    public static boolean checkIfTall(Context c){
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        Configuration config = c.getResources().getConfiguration();
        return config.screenHeightDp > 480;
    }
	
	/**
	 * Clears the layout, then rebuilds it from the current app data. It is called from onResume
	 * and from the broadcast receiver, so it must be safe to run many times.
	 */
	private void setupApp(){
        App app = SynchronizerService.getApp(this.getActivity());
        
        // Runs before the null check, so when no app data exists yet the layout is left empty
        // until the next broadcast.
        rl.removeAllViews();
        
        if(app != null){
            style = app.style;
            ActionBar ab = getActivity().getActionBar();
            // Any style other than "homescreen" shows the action bar with no title and an up
            // arrow.
            if("homescreen".equals(style)){
                ab.hide();
            } else {
                ab.show();
                ab.setTitle(null);
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
            }
            CustomScreen cs = CustomScreen.get(app.initial_screen,getActivity());

            // A non-empty customScreenId overrides the initial screen even when the initial screen
            // exists. If that id finds nothing, the method returns below with an empty layout.
            if(!customScreenId.equals("")){
                cs = CustomScreen.get(customScreenId,getActivity());
            }

            if(cs == null){
                Log.e("HAIA", "Custom Screen was null :(");
                return;
            }
            
            // On tall screens, prefer a screen named "<name> (Long)" if one exists
            if(checkIfTall(getActivity())){
        		CustomScreen longScreen = null;
        		String longName = cs.getName() + " (Long)";
        		Log.e("HAIA", "Custom Screen should be LONG");
        		// The match ignores case and scans every screen, so when several names match, the
        		// last one visited wins. For example, "Home" matches "home (long)".
        		for(CustomScreen tcs : CustomScreen.getCustomScreens(getActivity()).values()){
        			if(longName.equalsIgnoreCase(tcs.getName()))
        				longScreen = tcs;
        		}
        		if(longScreen != null)
        			cs = longScreen;
        	}
       
            // The screen's own color takes priority, and the app style color is used only when the
            // screen's color is null or empty.
            String color = cs.portrait_background_color;
            if(color != null && !"".equals(color)){
                // Turns "0xFF336699" into "#FF336699", which Color.parseColor reads as #AARRGGBB.
                // A string it cannot read throws IllegalArgumentException.
                String fixedColor = color.replaceAll("0x", "#");
                sv.setBackgroundColor(Color.parseColor(fixedColor));
            } else {
                color = (String) app.getStyles("UTHomeViewController", "backgroundColor");
                if(color != null && !"".equals(color)){
                    String fixedColor = color.replaceAll("0x", "#");
                    sv.setBackgroundColor(Color.parseColor(fixedColor));
                }
            }
            
            String background = cs.portrait_background_image;
            if(background != null && !"".equals(background)){
                // rl.getWidth() is 0 when this runs before the first layout pass. The
                // bottom-center gravity anchors the image to the lower edge instead of stretching
                // it.
                BitmapDrawable bd = (BitmapDrawable) SynchronizerService.getDrawable(background, rl.getWidth(), getActivity());
                if(bd != null){
                    bd.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    rl.setBackgroundDrawable(bd);
                }
            } else {
                // Used only when the screen has no background image. A null drawable leaves the
                // previous background in place.
                background = (String) app.getStyles("UTHomeViewController", "portraitBackground");
                if(background != null && !"".equals(background)){
                    BitmapDrawable bd = (BitmapDrawable) SynchronizerService.getDrawable(background, rl.getWidth(), getActivity());
                    if(bd != null){
                        bd.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        rl.setBackgroundDrawable(bd);
                    }
                }
            }
            List<Block> blocks = cs.blocks;
            // Sorts cs.blocks in place by Block's natural order. Child order decides placement
            // order in layoutButtons and which button serves as the size template in the explicit
            // grid layouts.
            Collections.sort(blocks);
            for(Block b : blocks){

                // The host activity must be a ParentActivity, or this cast throws
                // ClassCastException.
                BlockButton bb = new BlockButton((ParentActivity) getActivity(),cs._id,b,style);
                rl.addView(bb);
            }
            
            final String layoutStyle = cs.layout;
            
            // A positive width means the layout has already been measured, for example on a
            // rebuild after a broadcast, so the buttons can be placed at once.
            if(rl.getWidth() > 0){
            	if("explicit".equals(layoutStyle)){
            		layoutButtonsExplicit();
                } else {
                	layoutButtons();
                }
            } else {
                // Wait until the layout has a width before placing the buttons
                rl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
					@Override
					public void onGlobalLayout() {
						if(rl.getWidth() > 0){ 
							if("explicit".equals(layoutStyle)){
								layoutButtonsExplicit();
			                } else {
			                	layoutButtons();
			                }
							// The listener removes itself after the first pass with a real width,
							// so placement runs once per setupApp call. While the width stays 0 it
							// keeps waiting.
							rl.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
                });
            } 
        }
	}
	
	/**
	 * Chooses a hard-coded grid for five package names. Every other package places each button at
	 * its block's portrait_x and portrait_y, scaled by the adjusted density.
	 */
	private void layoutButtonsExplicit(){
        if(getActivity().getPackageName().equals("com.lanreno.firstnight")){
            layoutButtonsExplicitFNR();
        } else if(getActivity().getPackageName().equals("com.lanreno.artsplosure2015")){
            layoutButtonsExplicitArtsplosure();
        } else if(getActivity().getPackageName().equals("com.lanreno.franserve")){
            layoutButtonsExplicitFranserve();
        } else if(getActivity().getPackageName().equals("com.lanreno.fidtern")){
            layoutButtonsExplicitFidtern();
        } else if(getActivity().getPackageName().equals("com.teltevex.nci_fyi_2011")){
            layoutButtonsExplicitNCIFYI();
        } else {
            float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());

            rl.setPadding(0,0,0,0);

            // Track the horizontal span of all buttons in pixels, used later to center the group
            // with padding.
            int maxRight = Integer.MIN_VALUE;
            int minLeft = Integer.MAX_VALUE;
            int plus = 0;

            // Center a 320dp wide layout on wider screens
            if(getActivity().getPackageName().equals("com.lanreno.nccppr2015") && ((float)rl.getWidth() / density) > 320.0f){
                // Example: a width of 1080px at density 3 is 360dp, so plus = (360 - 320) / 2 * 3
                // = 60px added to every left margin.
                plus = Math.round((((float)rl.getWidth() / density) - 320.0f)/2.0f * density);
            }

            for(int i = 0; i < rl.getChildCount(); i++){
                BlockButton bb = (BlockButton) rl.getChildAt(i);

                if(getActivity().getPackageName().equals("com.lanreno.firstnight") && (bb.getBlock().title.contains("Financial") || bb.getBlock().title.contains("Happening"))){
                    bb.setCompoundDrawablePadding((int) (density * 6.0f));
                }

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bb.getLayoutParams();
                // Example: portrait_x 10 at density 2 gives a left margin of 20px, plus the
                // centering offset.
                params.leftMargin = Math.round(bb.getBlock().portrait_x.intValue() * density) + plus;
                params.topMargin = Math.round(bb.getBlock().portrait_y.intValue() * density);
                params.rightMargin = 0;
                params.bottomMargin = 0;

                // Uses the left margin before portrait_margin is added, so the span reflects block
                // coordinates only.
                if(params.leftMargin + (bb.getBlock().portrait_width * density) > maxRight)
                    maxRight = (int) (params.leftMargin + (bb.getBlock().portrait_width * density));

                if(params.leftMargin < minLeft)
                    minLeft = params.leftMargin;

                // Optional "left top right bottom" margin in dp
                String marg = bb.getBlock().portrait_margin;
                if(marg != null){
                    String[] margs = marg.split(" ");
                    if(margs.length == 4){
                        // Each part is parsed as a double and truncated, then scaled, and the
                        // compound assignment casts back to int. With "5 0 5 0" at density 2, the
                        // left and right margins each grow by 10. A string without exactly four
                        // parts is ignored, and a non-numeric part throws NumberFormatException.
                        params.leftMargin += Double.valueOf(margs[0]).intValue() * density;
                        params.topMargin += Double.valueOf(margs[1]).intValue() * density;
                        params.rightMargin += Double.valueOf(margs[2]).intValue() * density;
                        params.bottomMargin += Double.valueOf(margs[3]).intValue() * density;
                    }
                }
                bb.setLayoutParams(params);

            }

            Log.e("HAIA", "maxX: "+maxRight+" and minX: "+minLeft);

            if(!getActivity().getPackageName().equals("com.lanreno.nccppr2015")){
                rl.measure(rl.getWidth(), rl.getHeight());
                // Example: if the buttons span 40 to 1000 (diff 960) in a 1080px measured width,
                // each side gets (1080 - 960) / 2 = 60px padding.
                int diff = maxRight - minLeft;
                if(diff < rl.getMeasuredWidth()){
                    diff = (rl.getMeasuredWidth() - diff) / 2;
                    Log.e("HAIA", "Got diff? "+diff);
                    rl.setPadding(diff,0,diff,0);
                }
            }
        }
	}

    /**
     * Places buttons in four equal columns with five equal gaps. Vertical positions still come
     * from portrait_y.
     */
    private void layoutButtonsExplicitFNR(){
        float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());

        rl.setPadding(0,0,0,0);

        int maxRight = rl.getMeasuredWidth();
        // The first child's block width is used for every column, so at least one button must
        // exist.
        BlockButton bb = (BlockButton) rl.getChildAt(0);
        int bbWidth = Math.round(bb.getBlock().portrait_width.intValue() * density);
        // Gap = (width - 20dp - 4 * button width) / 5. Example: width 1080, density 3, button 75dp
        // (225px) gives (1080 - 60 - 900) / 5 = 24px.
        int sideVal = Math.round((maxRight - 10.0f*2.0f*density - bbWidth*4)/5.0f);
        int marginVal = Math.round(10.0f * density);
        int bbHeight = Math.round(bb.getBlock().portrait_height.intValue() * density);
        // Example: at density 2 with an 80dp button this is 60 + 160 + 796 = 1016px.
        rl.setMinimumHeight(marginVal * 3 + bbHeight + Math.round(398f * density));

        // Four columns; the column is chosen from the button label
        int column = 0;
        // column keeps its value from the previous button when a label matches none of the lists.
        for(int i = 0; i < rl.getChildCount(); i++) {
            bb = (BlockButton) rl.getChildAt(i);

            if(bb.getText().equals("Map") || bb.getText().equals("Event Info") || ((String) bb.getText()).startsWith("South"))
                column = 0;

            if(bb.getText().equals("Happenings") || ((String) bb.getText()).startsWith("Suggested") || bb.getText().equals("Sponsors"))
                column = 1;

            if(bb.getText().equals("Workshops") || ((String) bb.getText()).startsWith("Food") || bb.getText().equals("Facebook"))
                column = 2;

            if(bb.getText().equals("Buy Tix") || bb.getText().equals("Organizers") || bb.getText().equals("Instagram"))
                column = 3;


            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bb.getLayoutParams();
            // Example, with 225px buttons, 24px gaps and a 30px margin: column 2 gets 450 + 48 +
            // 24 + 30 = 552px.
            params.leftMargin = Math.round((float) column * (float) bbWidth) + (column * sideVal) + sideVal + marginVal;
            params.topMargin = Math.round(bb.getBlock().portrait_y.intValue() * density);
            params.rightMargin = 0;
            params.bottomMargin = 0;
            bb.setLayoutParams(params);
        }

    }

    /**
     * Uses the same four-column spacing as layoutButtonsExplicitFNR with a different set of
     * labels. A label that matches none of them keeps the previous button's column.
     */
    private void layoutButtonsExplicitArtsplosure(){
        float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());

        rl.setPadding(0,0,0,0);

        int maxRight = rl.getMeasuredWidth();
        BlockButton bb = (BlockButton) rl.getChildAt(0);
        int bbWidth = Math.round(bb.getBlock().portrait_width.intValue() * density);
        int sideVal = Math.round((maxRight - 10.0f*2.0f*density - bbWidth*4)/5.0f);
        int marginVal = Math.round(10.0f * density);

        // Four columns; the column is chosen from the button label
        int column = 0;
        for(int i = 0; i < rl.getChildCount(); i++) {
            bb = (BlockButton) rl.getChildAt(i);

            if(bb.getText().equals("Map") || bb.getText().equals("Kidsplosure"))
                column = 0;

            if(bb.getText().equals("Art Market") || bb.getText().equals("Food & Novelties"))
                column = 1;

            if(bb.getText().equals("Music") || bb.getText().equals("Event Info"))
                column = 2;

            if(bb.getText().equals("Highlights") || bb.getText().equals("Sponsors & Advocates"))
                column = 3;


            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bb.getLayoutParams();
            params.leftMargin = Math.round((float) column * (float) bbWidth) + (column * sideVal) + sideVal + marginVal;
            params.topMargin = Math.round(bb.getBlock().portrait_y.intValue() * density);
            params.rightMargin = 0;
            params.bottomMargin = 0;
            bb.setLayoutParams(params);
        }

    }

    /**
     * Lays out square buttons two per row for two rows, then one double-width button in a third
     * row. The squares shrink when three rows would not fit the screen height.
     */
    private void layoutButtonsExplicitFranserve(){
        float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());

        rl.setPadding(0,0,0,0);

        int maxRight = rl.getMeasuredWidth();
        // Screen height in pixels minus 120dp, taken from the system display metrics and not from
        // this view.
        int maxHeight = Resources.getSystem().getDisplayMetrics().heightPixels - Math.round(120 * density);
        BlockButton bb = (BlockButton) rl.getChildAt(0);
        // Example: width 1080 at density 3 gives (1080 - 90) / 2 = 495px squares, and sideVal =
        // 495 + 30 = 525px is the step between rows and columns.
        int bbWidth = Math.round(((float) maxRight - (15.0f * 2.0f * density)) / 2.0f);
        int sideVal = Math.round(bbWidth + (10.0f * density));
        int topMarginVal = Math.round((10.0f * density));
        int marginVal = Math.round((10.0f * density));
        int sideVal2 = 0;

        // Shrink the squares so three rows fit on the screen, and center them horizontally
        if(marginVal + (sideVal * 3) > maxHeight) {
            int availableWidthPerSquare = maxHeight - Math.round(40 * density);
            availableWidthPerSquare /= 3;
            bbWidth = availableWidthPerSquare;
            sideVal = Math.round(bbWidth + (10.0f * density));
            sideVal2 = ((maxRight - marginVal - (bbWidth*2)) / 2) - (topMarginVal);
        }

        // 2x2 grid, with a wide button in the third row
        int column = 0;
        int row = 0;
        // column and row are not reset for each button, so a title that matches no list keeps
        // the previous button's column and row.
        for(int i = 0; i < rl.getChildCount(); i++) {
            bb = (BlockButton) rl.getChildAt(i);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bb.getLayoutParams();

            if (bb.getBlock().getTitle().equals("About") || bb.getBlock().getTitle().equals("Schedule"))
                column = 0;

            if (bb.getBlock().getTitle().equals("Agenda") || bb.getBlock().getTitle().equals("Partners"))
                column = 1;

            // Row and column are set by separate checks, so "About" gets column 0 and row 0, while
            // "Partners" gets column 1 and row 1.
            if (bb.getBlock().getTitle().equals("About") || bb.getBlock().getTitle().equals("Agenda"))
                row = 0;

            if (bb.getBlock().getTitle().equals("Schedule") || bb.getBlock().getTitle().equals("Partners"))
                row = 1;

            // Spans both columns plus one gap. With 495px squares at density 3, the width is 990 +
            // 30 = 1020px, and it sits two steps down.
            if (bb.getBlock().getTitle().equals("Announcements and Changes")) {
                params.leftMargin = Math.round(marginVal) + sideVal2;
                params.topMargin = (sideVal * 2) + Math.round(topMarginVal);
                params.rightMargin = 0;
                params.bottomMargin = 0;
                params.width = (bbWidth*2)+Math.round(marginVal);
                params.height = bbWidth;
            } else {
                params.leftMargin = (column * sideVal) + Math.round(marginVal) + sideVal2;
                params.topMargin = (row * sideVal) + Math.round(topMarginVal);
                params.rightMargin = 0;
                params.bottomMargin = 0;
                params.width = bbWidth;
                params.height = bbWidth;
            }

            bb.setLayoutParams(params);
        }

    }

    /**
     * Uses the same four-column spacing as layoutButtonsExplicitFNR, with columns chosen from
     * these labels. Unmatched labels keep the previous column.
     */
    private void layoutButtonsExplicitFidtern(){
        float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());

        rl.setPadding(0,0,0,0);

        int maxRight = rl.getMeasuredWidth();
        BlockButton bb = (BlockButton) rl.getChildAt(0);
        int bbWidth = Math.round(bb.getBlock().portrait_width.intValue() * density);
        int sideVal = Math.round((maxRight - 10.0f*2.0f*density - bbWidth*4)/5.0f);
        int marginVal = Math.round(10.0f * density);

        // Four columns; the column is chosen from the button label
        int column = 0;
        for(int i = 0; i < rl.getChildCount(); i++) {
            bb = (BlockButton) rl.getChildAt(i);

            if(bb.getText().equals("Learn") || bb.getText().equals("Ask"))
                column = 0;

            if(bb.getText().equals("Connect") || bb.getText().equals("Follow"))
                column = 1;

            if(bb.getText().equals("Attend") || bb.getText().equals("Answer"))
                column = 2;

            if(bb.getText().equals("Chat") || bb.getText().equals("Share"))
                column = 3;


            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bb.getLayoutParams();
            params.leftMargin = Math.round((float) column * (float) bbWidth) + (column * sideVal) + sideVal + marginVal;
            params.topMargin = Math.round(bb.getBlock().portrait_y.intValue() * density);
            params.rightMargin = 0;
            params.bottomMargin = 0;
            bb.setLayoutParams(params);
        }

    }

    /**
     * Uses the same four-column spacing, chosen from block titles. A button with no block skips
     * the title checks and keeps the previous column.
     */
    private void layoutButtonsExplicitNCIFYI(){
        float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());

        rl.setPadding(0,0,0,0);

        int maxRight = rl.getMeasuredWidth();
        BlockButton bb = (BlockButton) rl.getChildAt(0);
        int bbWidth = Math.round(bb.getBlock().portrait_width.intValue() * density);
        int sideVal = Math.round((maxRight - 10.0f*2.0f*density - bbWidth*4)/5.0f);
        int marginVal = Math.round(10.0f * density);

        // Four columns; the column is chosen from the block title
        int column = 0;
        for(int i = 0; i < rl.getChildCount(); i++) {
            bb = (BlockButton) rl.getChildAt(i);

            if(bb.getBlock() != null) {
                if (bb.getBlock().getTitle().equals("about") || bb.getBlock().getTitle().equals("faculty") || bb.getBlock().getTitle().equals("@ the lab"))
                    column = 0;

                if (bb.getBlock().getTitle().equals("events") || bb.getBlock().getTitle().equals("@ campus") || bb.getBlock().getTitle().equals("transit"))
                    column = 1;

                if (bb.getBlock().getTitle().equals("training") || bb.getBlock().getTitle().equals("tools") || bb.getBlock().getTitle().equals("to do"))
                    column = 2;

                if (bb.getBlock().getTitle().equals("quick dial") || bb.getBlock().getTitle().equals("social") || bb.getBlock().getTitle().equals("map"))
                    column = 3;
            }


            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bb.getLayoutParams();
            params.leftMargin = Math.round((float) column * (float) bbWidth) + (column * sideVal) + sideVal + marginVal;
            params.topMargin = Math.round(bb.getBlock().portrait_y.intValue() * density);
            params.rightMargin = 0;
            params.bottomMargin = 0;
            bb.setLayoutParams(params);
        }

    }

    /**
     * Packs buttons left to right and top to bottom, using a list of free top-left points. Each
     * placed button consumes one point and adds a point below it and a point to its right.
     */
    private void layoutButtons(){		
		float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());
		
		rl.setPadding(gutterPadding, gutterPadding, gutterPadding, gutterPadding);
		
		int verticalPad = (int) (15 * density); // vertical gap between rows
		int maxY = 0;
		// Example: width 1080 with a 45px gutter gives maxX = 990 and quarter-width squares of
		// (1080 - 135) / 4 = 236px.
		int maxX = rl.getWidth() - (gutterPadding*2);
		int smallX = (rl.getWidth()-(gutterPadding*3))/4;
		
		int middleX = "blocks".equals(style) ? verticalPad : 0; // horizontal gap only for the blocks style
		
		int startY = 0;
		if(getActivity().getPackageName().equals("com.lanreno.firstnight"))
			startY += 82 * density; // start at 82dp from the top
		else if(getActivity().getPackageName().equals("com.lanreno.artsplosure2015"))
            startY += 82 * density; // start at 82dp from the top
		
		// Free positions where the next button may be placed
		List<Point> points = new ArrayList<Point>();
		// The search below starts from this top-left point, pushed down by startY for the two
		// packages above.
		points.add(new Point(0,startY));
		for(int i = 0; i < rl.getChildCount(); i++){
			BlockButton bb = (BlockButton) rl.getChildAt(i);
			
			if("homescreen".equals(style)) bb.setWidth(smallX); // All squares in the homescreen...

			if(getActivity().getPackageName().equals("com.lanreno.firstnight")){
				bb.setTextSize(11f);

                if("Fidelity\nInvestments".equals(bb.getBlock().title) || "Happening\nNow".equals(bb.getBlock().title)){
                    bb.setCompoundDrawablePadding((int) (2.0f * density));
                }
			}
			
			int thisX = bb.getSetWidth();
			int thisY = bb.getSetHeight();

			Point p = null;
			// Points that are too far right stay in the list, so a later, narrower button may
			// still use them.
			for(int n = points.size()-1; n >= 0; n--){
				Point tp = points.get(n);
				if(tp.x + thisX <= maxX){
					p = tp;
					points.remove(n);
					break; // take the most recently added point that still fits
				}
			}
			if(p == null){
				break; // no free space left
			}
			
			int left = p.x;
			int top = p.y;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bb.getLayoutParams();
			
			params.leftMargin = left;
			params.topMargin = top;
			params.rightMargin = 0;
			params.bottomMargin = 0;
			
			// Optional "left top right bottom" margin in dp
			String marg = bb.getBlock().portrait_margin;
			if(marg != null){
				String[] margs = marg.split(" ");
				if(margs.length == 4){
					params.leftMargin += Double.valueOf(margs[0]).intValue() * density;
					params.topMargin += Double.valueOf(margs[1]).intValue() * density;
					params.rightMargin += Double.valueOf(margs[2]).intValue() * density;
					params.bottomMargin += Double.valueOf(margs[3]).intValue() * density;
				}
			};
			
			bb.setLayoutParams(params);
			// Tracks the lowest edge placed so far, using the button's measured height.
			if( p.y + bb.getMeasuredHeight() > maxY ) {
				maxY = p.y + bb.getMeasuredHeight(); // lowest edge placed so far
			}
			
			// Add the point below this button unless a point on that row already exists
			boolean matched = false;
			int newX = p.x;
			// Example: a button at top 0 with height 236 and a 45px gap adds (0, 281). A later
			// button on the same row finds y 281 already present and adds nothing, so a row keeps
			// a single point below it.
			int newY = params.topMargin + thisY + verticalPad + params.bottomMargin;
			forgetit:
			for(int n = 0; n < points.size(); n++){
				Point tp = points.get(n);
				if(tp.y == newY){
					matched = true;
					break forgetit;
				}
			};
			if(!matched){
				points.add(new Point(newX, newY));
			}

			// Add the point right of this button if it is still inside the width
			newX = params.leftMargin + thisX + middleX + params.rightMargin;
			newY = p.y;
			if(newX < maxX){
				points.add(new Point(newX,newY));
			}
			
		}
		
		// Centers the packed group. Half the leftover width, plus the gutter, becomes the left and
		// right padding.
		rl.measure(rl.getWidth(), rl.getHeight());
		if(rl.getMeasuredWidth() < rl.getWidth()){
			int newpad = (int) Math.floor((rl.getWidth() - rl.getMeasuredWidth())/2); 
			newpad += gutterPadding;
			rl.setPadding(newpad, gutterPadding, newpad, gutterPadding);
		}
	}
}
