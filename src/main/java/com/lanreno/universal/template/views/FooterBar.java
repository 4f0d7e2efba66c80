/*
 * Builds a horizontal footer strip of buttons from the app's "UTFooterBar" style data, with one
 * button stretched to fill the spare width and the others shrunk to their content. The constructor
 * parses the button list once into a static list that every later FooterBar reuses, then reads the
 * gradient and text colors and adds one FooterBarButton per entry. On buttons with a heading,
 * touching the icon or label of a collapsed button makes the bar expand it and collapse its
 * siblings, while touching an expanded one or its texts opens a URL through a chooser. Buttons
 * with an api_url fetch text on a background task, cache it in shared preferences for ten minutes,
 * and show it as the subheading.
 */
package com.lanreno.universal.template.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanreno.universal.template.R;
import com.lanreno.universal.template.data.SynchronizerService;
import com.lanreno.universal.template.models.raw.App;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FooterBar extends LinearLayout {
    /**
     * Default gradient colors, kept when there is no app or the style gives no topColor or
     * bottomColor.
     */
    private int backgroundColorTop = 0xffebebeb;
    private int backgroundColorBottom = 0xffcccccc;
    /**
     * Static, so it is filled by the first FooterBar built with an app and then reused by every
     * later instance; style changes after that first parse are not picked up.
     */
    private static ArrayList<FooterBarButtonConfig> configs;
    /**
     * These two stay 0, a fully transparent color, when the UTFooterLinkButton style lacks the key
     * or there is no app.
     */
    private int linkButtonHeadlineColor;
    private int linkButtonHeadingColor;

    public FooterBar(Context context) {
        super(context);

        App app = SynchronizerService.getApp(context);

        if (app != null) {
            // Only the first construction with an app parses the list; a null app leaves configs
            // null, so a later call can still parse it.
            if (configs == null) {

                configs = new ArrayList<FooterBarButtonConfig>();
                // Each map describes one button. The casts below expect String values for the text
                // keys and Integer for the offsets, and a value of another type throws
                // ClassCastException here.
                ArrayList<Map> nsConfigs = (ArrayList<Map>) app.getStyles("UTFooterBar",
                        "buttons");
                if (nsConfigs != null) {
                    for (Map nsConfig : nsConfigs) {
                        FooterBarButtonConfig config = new FooterBarButtonConfig();
                        if (nsConfig.containsKey("type")) {
                            config.type = (String) nsConfig.get("type");
                        }
                        if (nsConfig.containsKey("text")) {
                            config.text = (String) nsConfig.get("text");
                        }
                        if (nsConfig.containsKey("image")) {
                            config.image = (String) nsConfig.get("image");
                        }
                        if (nsConfig.containsKey("heading")) {
                            config.heading = (String) nsConfig.get("heading");
                        }
                        if (nsConfig.containsKey("subheading")) {
                            config.subheading = (String) nsConfig.get("subheading");
                        }
                        if (nsConfig.containsKey("url")) {
                            config.url = (String) nsConfig.get("url");
                        }
                        if (nsConfig.containsKey("api_url")) {
                            config.api_url = (String) nsConfig.get("api_url");
                        }
                        if (nsConfig.containsKey("offsetX")) {
                            config.offsetX = (Integer) nsConfig.get("offsetX");
                        }
                        if (nsConfig.containsKey("offsetY")) {
                            config.offsetY = (Integer) nsConfig.get("offsetY");
                        }
                        configs.add(config);
                    }
                }

                // Buttons appear in the reverse of the style order, and the first child is the one
                // expanded, so for styles [A, B, C] the bar shows C, B, A with C expanded.
                Collections.reverse(configs);
            }

            Log.e("FB", "Configs: " + configs);

            final String topColor = (String) app.getStyles("UTFooterBar",
                    "topColor");
            if (topColor != null) {
                // Style colors are written like "0xffebebeb"; swapping "0x" for "#" gives
                // "#ffebebeb", which Color.parseColor reads as AARRGGBB. A string it cannot parse
                // throws IllegalArgumentException and aborts construction.
                this.backgroundColorTop = Color.parseColor(topColor
                        .replace("0x", "#"));
            }

            final String bottomColor = (String) app.getStyles("UTFooterBar",
                    "bottomColor");
            if (bottomColor != null) {
                this.backgroundColorBottom = Color.parseColor(bottomColor
                        .replace("0x", "#"));
            }

            final String headlineColor = (String) app.getStyles("UTFooterLinkButton",
                    "headlineColor");
            if (headlineColor != null) {
                this.linkButtonHeadlineColor = Color.parseColor(headlineColor.replace("0x", "#"));
            }

            final String headingColor = (String) app.getStyles("UTFooterLinkButton", "headingColor");
            if (headingColor != null) {
                this.linkButtonHeadingColor = Color.parseColor(headingColor.replace("0x", "#"));
            }

        }

        // Built only after both colors are resolved, so the style values override the defaults;
        // the gradient runs from the top color down to the bottom color.
        setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { backgroundColorTop, backgroundColorBottom }));

        setOrientation(LinearLayout.HORIZONTAL);

        int counter = 0;
        // Without an app no configs were ever parsed, and the bar stays empty.
        if (configs != null) {
            for (FooterBarButtonConfig config : configs) {
                // The prefix ("-footer-0", "-footer-1", ...) keys this button's cached API data in
                // shared preferences, so the cache follows the button's position, not its config.
                FooterBarButton fbb = new FooterBarButton(context, config, FooterBar.this, "-footer-" + counter);
                addView(fbb);
                counter++;
            }
        }

        // Expanding the first child at start means one button holds the spare width from the first
        // layout.
        if (getChildCount() > 0) {
            expand((FooterBarButton) getChildAt(0));
        }

        // Returning false leaves every touch unconsumed, so the bar's own default handling still
        // runs.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Collapses every other child before expanding the given one. Each child is cast to
     * FooterBarButton, so only such buttons may be added to the bar.
     */
    protected void expand(FooterBarButton button) {
        for (int i = 0; i < getChildCount(); i++) {
            FooterBarButton fbb = (FooterBarButton) getChildAt(i);
            if (fbb != button) {
                fbb.collapse();
            }
        }
        button.expand();
    }

    /**
     * Per-button settings copied from one style map. expanded_url never comes from the styles; it
     * is filled from the cache after ReadAPITask runs.
     */
    private class FooterBarButtonConfig {
        public String api_url;
        public String expanded_url;
        public String heading;
        public String subheading;
        public String image;
        public String text;
        public String type;
        public String url;
        public int offsetX = 0;
        public int offsetY = 0;
    }


    /**
     * A RelativeLayout holding an icon (image or twitter type) or a text label on the left, with
     * an optional heading at the top and subheading at the bottom to its right.
     */
    private class FooterBarButton extends RelativeLayout {
        /**
         * Fixed ids that the RIGHT_OF and BELOW rules point at; they only need to be unique within
         * one button.
         */
        private final static int IV_ID = 1;
        private final static int TV_ID = 2;
        private final static int HEADING_ID = 3;
        private final static int SUBHEADING_ID = 4;
        private FooterBarButtonConfig config;
        private TextView heading;
        private TextView tv;
        private ImageView iv;
        private TextView subheading;
        private FooterBar footerBar;
        /**
         * True only when a non-empty heading exists; it chooses between expand-on-touch and
         * open-URL-on-touch behaviour below.
         */
        private boolean expandable;
        private String prefix;
        public boolean forceExpandable;

        public FooterBarButton(Context context, FooterBarButtonConfig conf,
                               FooterBar parent, String pfix) {
            super(context);
            expandable = false;
            forceExpandable = false;
            this.config = conf;
            this.footerBar = parent;
            this.prefix = pfix;

            // Padding scales with the adjusted density, e.g. scale 2 gives 5 * 2 = 10 px on each
            // side.
            float scale = SynchronizerService.getAdjustedDensity(context.getResources().getDisplayMetrics());

            int pad = (int) (5 * scale);
            setPadding(pad, pad, pad, pad);

            // Types other than twitter, image and text create no icon or label view, and then the
            // texts below get no RIGHT_OF rule.
            if ("twitter".equals(conf.type)
                    || "image".equals(conf.type)) {
                iv = new ImageView(context);
                iv.setId(IV_ID);
                if ("twitter".equals(conf.type)) {
                    iv.setImageResource(R.drawable.button_twitter);
                } else {
                    Drawable drawable = SynchronizerService.getDrawable(conf.image, 300, context);
                    if (drawable != null) {
                        iv.setImageDrawable(drawable);
                    }
                }
                addView(iv);
                // getLayoutParams returns the RelativeLayout.LayoutParams that addView just
                // generated, so this must follow addView; before it the params would be null.
                LayoutParams ivLayoutParams = (LayoutParams) iv
                        .getLayoutParams();
                ivLayoutParams.addRule(ALIGN_PARENT_TOP);
                ivLayoutParams.addRule(ALIGN_PARENT_LEFT);
                ivLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
                ivLayoutParams.width = LayoutParams.WRAP_CONTENT;
                ivLayoutParams.height = LayoutParams.MATCH_PARENT;
                iv.setLayoutParams(ivLayoutParams);
            } else if ("text".equals(conf.type)) {
                tv = new TextView(context);
                tv.setId(TV_ID);
                tv.setText(conf.text);
                tv.setTextSize(17);
                // linkButtonHeadlineColor is read by the enclosing FooterBar, whose constructor
                // parses the colors before it creates any button.
                tv.setTextColor(linkButtonHeadlineColor);
                tv.setPadding(0, pad, 0, pad);
                addView(tv);
                LayoutParams tvLayoutParams = (LayoutParams) tv
                        .getLayoutParams();
                tvLayoutParams.addRule(ALIGN_PARENT_TOP);
                tvLayoutParams.addRule(ALIGN_PARENT_LEFT);
                tvLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
                tv.setLayoutParams(tvLayoutParams);
            }

            // A non-empty heading is what makes the button expandable.
            if (conf.heading != null && !"".equals(conf.heading)) {
                expandable = true;
                heading = new TextView(context);
                heading.setId(HEADING_ID);
                heading.setTextSize(12);
                heading.setText(conf.heading);
                heading.setTextColor(linkButtonHeadingColor);
                heading.setGravity(Gravity.LEFT);
                heading.setEllipsize(TextUtils.TruncateAt.END);
                heading.setSingleLine(true);
                addView(heading);
                LayoutParams headingLayoutParams = (LayoutParams) heading
                        .getLayoutParams();
                headingLayoutParams.addRule(ALIGN_PARENT_RIGHT);
                headingLayoutParams.addRule(ALIGN_PARENT_TOP);
                headingLayoutParams.leftMargin = (int) (scale * 10);
                // The heading starts to the right of the icon, or the label when there is no icon,
                // with a 10-scaled-px gap from leftMargin.
                if (iv != null) {
                    headingLayoutParams.addRule(RIGHT_OF, iv.getId());
                } else if (tv != null) {
                    headingLayoutParams.addRule(RIGHT_OF, tv.getId());
                }
                heading.setLayoutParams(headingLayoutParams);
            }

            // A subheading view is made either for static text or for text fetched from api_url;
            // with only api_url it stays empty until the task finishes.
            if ((conf.subheading != null && !"".equals(conf.subheading)) || (conf.api_url != null && !"".equals(conf.api_url))) {
                subheading = new TextView(context);
                subheading.setId(SUBHEADING_ID);
                subheading.setTextSize(12);
                subheading.setTextColor(linkButtonHeadingColor);
                subheading.setGravity(Gravity.LEFT);
                subheading.setEllipsize(TextUtils.TruncateAt.END);
                subheading.setSingleLine(true);
                addView(subheading);
                LayoutParams subheadingLayoutParams = (LayoutParams) subheading
                        .getLayoutParams();
                subheadingLayoutParams.addRule(ALIGN_PARENT_RIGHT);
                subheadingLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
                subheadingLayoutParams.leftMargin = (int) (scale * 10);
                // Sits below the heading when there is one, and is also pinned to the bottom of
                // the button.
                if (heading != null) {
                    subheadingLayoutParams.addRule(BELOW, heading.getId());
                }
                if (iv != null) {
                    subheadingLayoutParams.addRule(RIGHT_OF, iv.getId());
                } else if (tv != null) {
                    subheadingLayoutParams.addRule(RIGHT_OF, tv.getId());
                }
                subheading.setLayoutParams(subheadingLayoutParams);
                if (conf.subheading != null && !"".equals(conf.subheading)) {
                    subheading.setText(conf.subheading);
                } else if (conf.api_url != null && !"".equals(conf.api_url)) {
                    // Fetches in the background; the result is applied in onPostExecute on the UI
                    // thread, which reads subheading, so the view must exist before the task
                    // starts.
                    new ReadAPITask().execute();
                }
            }

            if (expandable) {
                // Shared by heading and subheading: on release it opens expanded_url if set,
                // otherwise url. It returns true for every event, which is what lets it receive
                // the rest of a gesture after ACTION_DOWN.
                View.OnTouchListener headingTouchListener = new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {
                        Log.e("FB", "Touch? " + event);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // performClick keeps click handling and accessibility events working
                            // for a view whose touches are handled here.
                            v.performClick();
                            String expandedUrl = getConfig().expanded_url;
                            if (expandedUrl != null && !"".equals(expandedUrl)) {
                                Uri uri = Uri.parse(expandedUrl);
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW, uri);
                                getContext().startActivity(
                                        Intent.createChooser(intent,
                                                "Open URL Using:"));
                                return true;
                            } else {
                                String url = getConfig().url;
                                if (url != null
                                        && !"".equals(url)) {
                                    Uri uri = Uri.parse(url);
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW, uri);
                                    getContext().startActivity(
                                            Intent.createChooser(intent,
                                                    "Open URL Using:"));
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                };

                if (heading != null) {
                    heading.setOnTouchListener(headingTouchListener);
                }
                if (subheading != null) {
                    subheading.setOnTouchListener(headingTouchListener);
                }

                // The icon is the touch target when present, else the label.
                View v = iv != null ? iv : tv;
                if (v != null) {

                    OnTouchListener touchHandler = new View.OnTouchListener() {

                        public boolean onTouch(View v, MotionEvent event) {
                            Log.e("FB", "touchHandler onTouch? " + event);
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                v.performClick();
                                // A width of 0 marks the expanded state set by expand(), so the
                                // first tap on a collapsed button expands it and a tap on the
                                // expanded button opens its url.
                                if (((LinearLayout.LayoutParams) getLayoutParams()).width == 0) {
                                    String url = getConfig().url;
                                    if (url != null && !"".equals(url)) {
                                        Uri uri = Uri.parse(url);
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW, uri);
                                        getContext().startActivity(Intent.createChooser(intent, "Open URL Using:"));
                                    }
                                    return true;
                                } else {
                                    getFooterBar().expand(FooterBarButton.this);
                                }
                            }
                            return true;
                        }
                    };
                    v.setOnTouchListener(touchHandler);
                }
            } else {
                // Buttons without a heading never expand; releasing on the icon or label opens
                // expanded_url if the API set one, otherwise url.
                View v = iv != null ? iv : tv;
                if (v != null) {
                    v.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                String expandedUrl = getConfig().expanded_url;
                                if (expandedUrl != null && !"".equals(expandedUrl)) {
                                    Uri uri = Uri.parse(expandedUrl);
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW, uri);
                                    getContext().startActivity(
                                            Intent.createChooser(intent,
                                                    "Open URL Using:"));
                                    return true;
                                } else {
                                    String url = getConfig().url;
                                    if (url != null
                                            && !"".equals(url)) {
                                        Uri uri = Uri.parse(url);
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW, uri);
                                        getContext()
                                                .startActivity(
                                                        Intent
                                                                .createChooser(
                                                                        intent,
                                                                        "Open URL Using:"));
                                        return true;
                                    }
                                }
                            }
                            return true;
                        }
                    });
                }
            }
        }

        public FooterBarButtonConfig getConfig() {
            return this.config;
        }

        public FooterBar getFooterBar() {
            return this.footerBar;
        }

        /**
         * Width of the button's icon or label alone: the drawable's intrinsic width times density
         * (48 at density 2 gives 96 px), the label's current width, or 20 px when neither exists.
         */
        public int getCollapsedWidth() {
            if (iv != null) {
                return (int) (iv.getDrawable().getIntrinsicWidth() * getContext().getResources().getDisplayMetrics().density);
            } else if (tv != null) {
                return tv.getWidth();
            } else {
                return 20;
            }
        }

        /**
         * Width 0 with weight 1 makes the LinearLayout give this button all leftover width, since
         * FooterBar.expand sets every sibling's weight to 0.
         */
        public void expand() {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (subheading != null) {
                subheading.setVisibility(View.VISIBLE);
            }
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
            layoutParams.width = 0;
            layoutParams.weight = 1;
            setLayoutParams(layoutParams);
        }

        /**
         * The texts are hidden first so the measure below counts only the icon or label.
         */
        public void collapse() {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (subheading != null) {
                subheading.setVisibility(View.GONE);
            }

            // The raw width and height have no mode bits, so they act as UNSPECIFIED specs and the
            // button measures at its natural size; during construction both are 0.
            measure(getWidth(), getHeight());
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
            // Fixes the button at its measured width and removes its share of the spare space.
            layoutParams.width = getMeasuredWidth();
            layoutParams.weight = 0;
            setLayoutParams(layoutParams);
        }
        /**
         * Fetches the first entry of a JSON array from api_url and stores its text and a status
         * link in shared preferences, at most once every ten minutes per button.
         */
        private class ReadAPITask extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... params) {

                // One preferences file per app, named package name + "-footer", shared by all
                // buttons and kept apart by each button's prefix.
                SharedPreferences preferences = getContext().getSharedPreferences(getContext().getPackageName() + "-footer", Context.MODE_PRIVATE);

                // Seconds since the epoch of the last stored result; the default 0 forces a fetch
                // on the first run.
                long lastLoaded = preferences.getLong(prefix + "-loaded", 0);

                // Example: stored at 1000 s and now 1500 s gives 500, not above 600, so no request
                // is made and onPostExecute shows the cached text.
                if (((System.currentTimeMillis() / 1000) - lastLoaded) > 10 * 60) { // every 10 minutes
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    try {
                        HttpGet request = new HttpGet(config.api_url);

                        HttpResponse response = httpClient.execute(request);
                        // The status code
                        int statusCode = response.getStatusLine().getStatusCode();

                        // Retrieve the content type
                        Header contentType = response.getFirstHeader("Content-Type");

                        // Only a 200 answer whose Content-Type mentions json is parsed; any other
                        // answer writes no timestamp, so the next run asks again.
                        if (statusCode == 200 && contentType.getValue().contains("json")) {

                            InputStream stream = response.getEntity().getContent();

                            JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
                            // Lenient mode lets the reader accept JSON that strict parsing would
                            // reject.
                            reader.setLenient(true);

                            SharedPreferences.Editor editor = preferences.edit();

                            // Only the twitter type is parsed; for any other type nothing is
                            // stored but the timestamp is still written below, so no new request
                            // is made for ten minutes.
                            if ("twitter".equals(config.type)) { // twitter json api

                                reader.beginArray();

                                // Only the first array element is read: nulls and nested objects
                                // or arrays are skipped, numbers are kept as long, and all other
                                // values as strings.
                                if (reader.hasNext()) { // 1 and done
                                    reader.beginObject();
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    while (reader.hasNext()) {
                                        final String name = reader.nextName();
                                        JsonToken type = reader.peek();
                                        if (type == JsonToken.NULL) {
                                            reader.nextNull();
                                        } else if (type == JsonToken.BOOLEAN) {
                                            map.put(name, reader.nextBoolean());
                                        } else if (type == JsonToken.NUMBER) {
                                            map.put(name, reader.nextLong());
                                        } else if (type == JsonToken.BEGIN_OBJECT || type == JsonToken.BEGIN_ARRAY) {
                                            reader.skipValue();
                                        } else { // string
                                            map.put(name, reader.nextString());
                                        }
                                    }
                                    // Stores the entry's text and builds the link from the button
                                    // url, e.g. url "U" and id_str "123" give "U/status/123".
                                    editor.putString(prefix + "-text", (String) map.get("text"));
                                    editor.putString(prefix + "-expanded_url", config.url + "/status/" + map.get("id_str"));
                                    reader.endObject();
                                }

                                // Skipping the remaining elements lets endArray succeed on arrays
                                // with more than one entry.
                                while (reader.hasNext()) {
                                    reader.skipValue();
                                }

                                reader.endArray();
                                reader.close();
                            } else {
                                Log.e(getClass().getSimpleName(), "This is something other than twitter, dunno what to do!");
                            }

                            // The timestamp goes into the same commit as the text and link, so all
                            // three are saved together, and commit runs synchronously on this
                            // background thread.
                            editor.putLong(prefix + "-loaded", (System.currentTimeMillis() / 1000));
                            editor.commit();
                        }
                    } catch (IOException | IllegalStateException e) {
                        // I/O and malformed-JSON failures, and JSON that is not an array of
                        // objects, skip the timestamp, so the next run retries.
                        e.printStackTrace();
                    } finally {
                        // Closes the connection and its response stream, whatever the answer.
                        httpClient.getConnectionManager().shutdown();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread and reads the cache whether or not a fetch happened, so a
                // result fresh enough to skip the network is still shown; with nothing cached the
                // subheading text is null.
                if (subheading != null) {
                    SharedPreferences preferences = getContext().getSharedPreferences(getContext().getPackageName() + "-footer", Context.MODE_PRIVATE);
                    config.subheading = preferences.getString(prefix + "-text", null);
                    // Setting expanded_url here is what makes the touch handlers open the status
                    // link instead of the plain url.
                    config.expanded_url = preferences.getString(prefix + "-expanded_url", null);

                    subheading.setText(config.subheading);
                }
            }
        }

        /**
         * Hides the icon, if any, so it no longer takes space in the button.
         */
        public void hideImageView() {
            if (iv != null) {
                iv.setVisibility(View.GONE);
            }
        }


    }
}
