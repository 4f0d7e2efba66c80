/*
 * Builds the view for one field of an item's detail page: a bold name label (only when not at the
 * top of the page) followed by one body chosen by the field's type. Relationship fields become a
 * stack of tappable rows, one per related item; url and email fields become one tappable row; html
 * fields, and a null field, become a WebView whose HTML gets registration buttons and accordion
 * panels added; every other type becomes plain text. Colours come from the app's "UTFieldView"
 * styles when present. Each child gets an id counted up from id * 100, so every child can be laid
 * out below the one before it.
 */
package com.lanreno.universal.template.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanreno.universal.template.activities.ParentActivity;
import com.lanreno.universal.template.activities.detail.ItemDetailFragment;
import com.lanreno.universal.template.data.SynchronizerService;
import com.lanreno.universal.template.models.raw.App;
import com.lanreno.universal.template.models.raw.Field;
import com.lanreno.universal.template.models.raw.Item;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldView extends RelativeLayout {
    /**
     * The field being shown; its type picks the body branch in setup and its name fills the label.
     */
    private Field field;
    /**
     * Created only when topOfPage is false; the html branch later adjusts its padding on that same
     * condition.
     */
    private TextView nameLabel;
    /**
     * Item whose top and bottom "registration-button" fields wrap the HTML body; null means no
     * buttons are added.
     */
    private Item parentItem;

    /**
     * Shows a field with no accordion fields and no parent item, so the HTML body gets neither
     * buttons nor panels.
     */
    @SuppressLint("NewApi")
    public FieldView(Field field, Context context, int id, boolean topOfPage) {
        super(context);
        setup(field, context, id, topOfPage, null, null);
    }

    /**
     * Adds accordion fields, whose panels are appended to the HTML body; the parent item stays
     * null.
     */
    public FieldView(Field field, Context context, int id, boolean topOfPage,
                     List<Field> accordionFields) {
        super(context);
        setup(field, context, id, topOfPage, accordionFields, null);
    }

    /**
     * Full form: accordion fields plus the item whose registration buttons frame the HTML body.
     */
    public FieldView(Field field, Context context, int id, boolean topOfPage,
                     List<Field> accordionFields, Item item) {
        super(context);
        setup(field, context, id, topOfPage, accordionFields, item);
    }

    /**
     * All constructors funnel here; the order matters because the name label must exist and take
     * its id before the body is placed below it.
     */
    private void setup(Field field, Context context, int id, boolean topOfPage,
                       List<Field> accordionFields, Item item) {
        this.field = field;
        this.parentItem = item;
        setId(id);
        // Eight density-independent pixels in device pixels; at density 2.0 this is 16 px, used
        // for this view's vertical padding and the children's side insets.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);

        setPadding(0,padding,0,padding);

        // Base for child ids. With id 3, i is 300; the name label takes 301 and the first body
        // view 302, placed below 301.
        int i = id * 100;
        App app = SynchronizerService.getApp(context);
        // Defaults kept when there is no app or a style key is missing.
        int nameColor = 0xff999999, valueColor = 0xff999999,
            backgroundColor = 0xffb4b4b4;

        if (app != null) {
            String colorHex = (String)app.getStyles("UTFieldView", "nameColor");

            if (colorHex != null) {
                // Style values are written with a "0x" prefix, so it is swapped for "#" before
                // parsing; "0xff102030" becomes "#ff102030".
                nameColor = Color.parseColor(colorHex.replace("0x", "#"));
            }

            colorHex = (String)app.getStyles("UTFieldView", "valueColor");

            if (colorHex != null) {
                valueColor = Color.parseColor(colorHex.replace("0x", "#"));
            }

            colorHex = (String)app.getStyles("UTFieldView", "backgroundColor");

            if (colorHex != null) {
                backgroundColor = Color.parseColor(colorHex.replace("0x", "#"));
            }
        }

        // Eight radii give each of the four corners a 4 px x and y radius; views at the top of the
        // page keep no background.
        if (!topOfPage) {
            float[] outerR = new float[] { 4f, 4f, 4f, 4f, 4f, 4f, 4f, 4f };
            RoundRectShape rr = new RoundRectShape(outerR, null, null);
            ShapeDrawable drawable = new ShapeDrawable(rr);
            drawable.getPaint().setColor(backgroundColor);
            setBackgroundDrawable(drawable);
        }

        // The label spans the width and pins to the top so the body can sit below it by id.
        if (!topOfPage) {
            nameLabel = new TextView(context);
            nameLabel.setTypeface(Typeface.DEFAULT_BOLD);
            nameLabel.setTextSize(16);
            nameLabel.setTextColor(nameColor);
            nameLabel.setId(++i);
            nameLabel.setText(this.field.name);
            nameLabel.setPadding(padding, 0, padding, 0);
            addView(nameLabel);

            RelativeLayout.LayoutParams layoutParams = (LayoutParams) nameLabel
                    .getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }

        if (this.field != null && this.field.type.equals("relationship")) {
            List<Item> related = this.field.getRelated();
            boolean atTheTop = true;

            // One row per related item; every row except the last gets a bottom border, so rows
            // read as one divided list.
            for (int ii = 0; ii < related.size(); ++ii) {
                Item child = related.get(ii);

                ItemRow row;
                if (ii == 0) {
                    if (ii + 1 == related.size()) {
                        row = new ItemRow(context, null, "UTRelationshipButton");
                    } else {
                        row = new ItemRow(context, null, "UTRelationshipButton");
                        row.setShouldShowBottomBorder(true);
                    }
                } else {
                    if (ii + 1 == related.size()) {
                        row = new ItemRow(context, null, "UTRelationshipButton");
                    } else {
                        row = new ItemRow(context, null, "UTRelationshipButton");
                        row.setShouldShowBottomBorder(true);
                    }
                }

                // Reuses this view's current background, which is the rounded shape when topOfPage
                // is false.
                row.setBackgroundDrawable(getBackground());

                String label = child.name;

                Context ctx = getContext();

                // Items carrying an "Is Event" field get their start time put before the name;
                // under a field named "Sponsoring" the month and day are shown too.
                Field is_event = child.getRawField("Is Event", ctx);

                if (is_event != null) {
                    Date time = (Date)child.getField("Start Date", ctx);

                    if (time != null) {
                        if (this.field.name != null && this.field.name.equals("Sponsoring")) {
                            label = DateFormat.format("MMM d, h:mm A", time) +
                                    " - " + label;
                        } else {
                            label = DateFormat.format("h:mm A", time) +
                                    " - " + label;
                        }
                    }
                }

                // The label is trimmed because it can be built from a formatted time, a separator
                // and the item name.
                row.configureWithLabel(label.trim(), false);
                Log.e("FV", "setting on click listener!");
                row.setOnClickListener(ItemMergeAdapter.getOnClickListener(child));

                // Each row takes the next id and, unless it is the first on a top-of-page view,
                // sits below id i: the name label for the first row, the previous row afterwards.
                row.setId(i + 1);
                addView(row);

                RelativeLayout.LayoutParams layoutParams = (LayoutParams) row.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // atTheTop lets only the first row pin to the top; later rows chain below the
                // previous one.
                if (topOfPage && atTheTop) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    atTheTop = false;
                } else {
                    layoutParams.addRule(RelativeLayout.BELOW, i);
                }

                layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

                // Advances i so the next row is placed below this one.
                i = row.getId();

                row.setLayoutParams(layoutParams);
            }
        } else if (this.field != null && (this.field.type.equals("url") || this.field.type.equals("email"))) {
            // url and email fields share one tappable row; only the label and the click action
            // differ by type.
            ItemRow row = new ItemRow(context, null, "UTRelationshipButton");
            row.setBackgroundDrawable(getBackground());

            // The label starts as the raw value; url values are shortened below, email values are
            // shown as they are.
            String label = (String)this.field.value();

            if (this.field.type.equals("url")) {
                try {
                    // Shows host plus path; a path of just "/" is dropped. A 20-character host
                    // with a 20-character path makes 40 characters, over 35, so the first 34 are
                    // kept and "..." added.
                    URL url = new URL(label);

                    label = url.getHost();

                    if (url.getPath().length() > 1) {
                        label += url.getPath();

                        if (label.length() > 35) {
                            label = label.substring(0, 34) + "...";
                        }
                    }

                    // For twitter.com, "/hashtag/x" splits into "", "hashtag", "x" and shows "#x",
                    // while "/name" shows "@name".
                    if (url.getHost().equals("twitter.com")) {
                        String[] arguments = url.getPath().split("/");

                        if (url.getPath().length() > 1 && arguments.length > 1) {
                            if (arguments[1].equals("hashtag")) {
                                label = "#" + arguments[2];
                            } else {
                                label = "@" + arguments[1];
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    // A value that is not a valid URL stays as the full label.
                    e.printStackTrace();
                }
            }

            row.configureWithLabel(label, false);

            // Copied into finals for the listener; the click uses the full value, not the
            // shortened label.
            final String type = this.field.type,
                    value = (String)this.field.value();

            row.setId(i + 1);
            addView(row);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null value makes the row inert.
                    if (value == null) {
                        return;
                    }

                    if (type.equals("url")) {
                        // PDF links go through a hosted document viewer by prefixing the value;
                        // other links open through a chooser.
                        if (value.endsWith(".pdf")) {
                            String visualizationUrl =
                                    "https://docs.google.com/gview?embedded=true&url=" + value;
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(visualizationUrl));
                            ((ParentActivity) FieldView.this.getContext()).startActivity(intent);
                        } else {
                            Uri uri = Uri.parse(value);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            FieldView.this.getContext().startActivity(
                                    Intent.createChooser(intent, "Open URL Using:"));
                        }
                    } else {
                        // Email values become a mailto URI sent with ACTION_SENDTO, so only mail
                        // apps are offered.
                        Uri uri = Uri.parse("mailto:" + value);
                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                        FieldView.this.getContext().startActivity(
                                Intent.createChooser(intent, "Send Email Using:"));
                    }
                }
            });

            RelativeLayout.LayoutParams layoutParams = (LayoutParams) row.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

            // At the top of the page there is no name label, so the row pins to the top instead.
            if (topOfPage) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                layoutParams.addRule(RelativeLayout.BELOW, i);
            }

            i = row.getId();
        } else if (this.field != null && !this.field.type.equals("html")) {
            // Every other type except html is shown as plain text in the value colour.
            TextView value = new TextView(getContext());
            Object shown = this.field.value();
            // Date values are formatted as month, day and time; any other value is cast to String.
            value.setText(shown instanceof Date ? DateFormat.format("MMM d, h:mm A", (Date) shown) : (String) shown);
            value.setTextSize(16);
            value.setTextColor(valueColor);
            value.setId(i + 1);
            value.setPadding(padding, padding, padding, padding);
            addView(value);

            RelativeLayout.LayoutParams layoutParams = (LayoutParams) value
                    .getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            if (topOfPage) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                layoutParams.addRule(RelativeLayout.BELOW, i);
            }

            i = value.getId();
        } else {
            // Reached for html fields and also when the field is null, in which case the body
            // starts empty.
            final WebView value = new WebView(context);
            addView(value);

            value.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view,
                                                        String url) {
                    // Links starting with "sebc-" go to the hosting activity's openUri; whether or
                    // not it handles them, true is returned so the WebView never loads them
                    // itself.
                    if (url.startsWith("sebc-")) {
                        Log.e("FV", "SEBC URL = " + url);
                        Uri uri = Uri.parse(url);

                        Context ctx = FieldView.this.getContext();

                        // Compares the exact class, so a subclass of ParentActivity does not get
                        // these links.
                        if (ctx.getClass().equals(ParentActivity.class)) {
                            if (((ParentActivity) ctx).openUri(uri)) {
                                return true;
                            }
                        }
                    } else {
                        Log.e("FV", "URL ro Open = " + url);

                        // Links starting with "lnkd-leap" launch a fixed package when installed;
                        // otherwise its store listing opens, first through the market scheme.
                        if (url.startsWith("lnkd-leap")) {
                            Intent intent = context.getPackageManager()
                                    .getLaunchIntentForPackage(
                                            "com.linkedin.leap");

                            if (intent != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                try {
                                    Intent intent1=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.linkedin.leap"));

                                    context.startActivity(intent1);
                                }
                                catch (ActivityNotFoundException e) {
                                    // When no app handles the market scheme, the web store page
                                    // opens instead.
                                    Intent intent1=new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.linkedin.leap"));

                                    context.startActivity(intent1);
                                }
                            }

                            return true;
                        }

                        // PDF links are wrapped in the hosted viewer before being opened outside
                        // the WebView.
                        if (url.endsWith(".pdf")) {
                            url = "https://docs.google.com/gview?embedded=true&url="
                                    + url;
                        }

                        // indexOf above zero lets such links load inside the WebView; an
                        // occurrence at position 0 does not count.
                        if (url.indexOf("did-resize") > 0) {
                            return false;
                        }

                        // Other links open in an external app through the hosting activity.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        ((ParentActivity) FieldView.this.getContext())
                                .startActivity(intent);
                    }

                    // True stops the WebView from navigating for every link not let through above.
                    return true;
                }
            });

            String raw = "";

            if (this.field != null) {
                raw = (String)this.field.value();
            }

            // A missing value or the literal text "null" becomes an empty body.
            if (raw == null || "null".equals(raw)) {
                raw = "";
            }

            // Buttons are added before accordion panels, so bottom buttons end up above the
            // panels.
            raw = addRegistrationButtons(raw, parentItem);

            if (accordionFields != null) {
                raw = raw + getAccordionHTML(accordionFields);
            }

            // The third argument is true exactly when the name label is shown.
            ItemDetailFragment.loadHTMLIntoWebView(raw, value, !topOfPage);

            value.setId(i + 1);

            value.setBackgroundColor(Color.TRANSPARENT);
            // Only this one package name gets a white rounded box behind the WebView; every other
            // app keeps it transparent.
            if (getContext().getPackageName()
                    .equals("com.teltevex.BTIS")) {
                float[] outerR = new float[] { 4f, 4f, 4f, 4f, 4f, 4f, 4f, 4f };
                RoundRectShape rr = new RoundRectShape(outerR, null, null);
                ShapeDrawable drawable = new ShapeDrawable(rr);
                drawable.getPaint().setColor(Color.WHITE);
                value.setBackgroundDrawable(drawable);
            }

            RelativeLayout.LayoutParams layoutParams = (LayoutParams) value
                    .getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

            if (topOfPage) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                // Below the name label the WebView is inset on both sides, the label's bottom
                // padding shrinks to 2 density pixels and this view's bottom padding doubles.
                layoutParams.addRule(RelativeLayout.BELOW, i);

                layoutParams.leftMargin = padding;
                layoutParams.rightMargin = padding;

                nameLabel.setPadding(padding, 0, padding,
                        (int) (2 * context.getResources().getDisplayMetrics().density));

                setPadding(0,padding,0,padding*2);
            }

            i = value.getId();
        }
    }

    /**
     * Builds the HTML for one button from its JSON. A missing url, button_label, header or
     * sub_header reads as empty, and an empty label falls back to "Register". JSON that does not
     * parse makes the button an empty string.
     */
    private String createRegistrationButtons(String button) {
        String registrationButtons = "";

        try {
            JSONObject json = new JSONObject(button);

            String url = json.optString("url");

            if (url == null) {
                url = "";
            }

            String button_label = json.optString("button_label");

            if (button_label == null || button_label.equals("")) {
                button_label = "Register";
            }

            String button_header = json.optString("header");

            if (button_header == null) {
                button_header = "";
            }

            String sub_header = json.optString("sub_header");

            if (sub_header == null) {
                sub_header = "";
            }

            // With both headers empty only the link is built; with only a header it goes in a
            // paragraph above the link; any sub_header is placed after the header and a line
            // break, even when the header is empty.
            if (button_header.equals("") && sub_header.equals("")) {
                registrationButtons =
                        "<a class='reg-btn' href='" + url + "'>" +
                                button_label + "</a>";
            } else if (sub_header.equals("")) {
                registrationButtons =
                        "<p class='reg-btn-header'>" + button_header + "</p>"
                                + "<a class='reg-btn' href='" + url + "'>" +
                                button_label + "</a>";
            } else {
                registrationButtons =
                        "<p class='reg-btn-header'>" + button_header + "<br>" + sub_header + "</p>"
                                + "<a class='reg-btn' href='" + url + "'>" +
                                button_label + "</a>";
            }
        } catch (JSONException e) {
        }

        return registrationButtons;
    }

    /**
     * Returns raw unchanged for a null item. Otherwise top buttons go before the body and bottom
     * buttons after it, each followed by an empty "<rb><p></p></rb>" spacer; fields whose value is
     * null are skipped.
     */
    private String addRegistrationButtons(String raw, Item item) {
        if (item == null) {
            return raw;
        }

        String beginning = "";

        List<Field> buttonFields = item.getTopFields("registration-button", getContext());

        // Two top buttons A and B give A, spacer, B, spacer, then the body.
        if (buttonFields.size() > 0) {
            for (Field buttonField : buttonFields) {
                if (buttonField.value != null) {
                    beginning = beginning + createRegistrationButtons(buttonField.value) +
                            "<rb><p></p></rb>";
                }
            }

            raw = beginning + raw;
        }

        buttonFields = item.getBottomFields("registration-button", getContext());

        if (buttonFields.size() > 0) {
            // The bottom block begins with two spacers so its first button stands clear of the
            // body.
            String ending = "<rb><p></p></rb>" + "<rb><p></p></rb>";

            for (Field buttonField : buttonFields) {
                if (buttonField.value != null) {
                    ending = ending + createRegistrationButtons(buttonField.value) +
                            "<rb><p></p></rb>";
                }
            }

            raw = raw + ending;
        }

        return raw;
    }

    /**
     * Turns every field of type "accordion" into collapsible panel groups; other types are
     * ignored, and fields that hold no qualifying panels add nothing.
     */
    private String getAccordionHTML(List<Field> accordionFields) {
        String ret = "";

        int i = 0;

        for (Field field : accordionFields) {
            if (field.type.equals("accordion")) {
                String raw = field.value;

                JSONObject obj;

                try {
                    // The value is wrapped as the "accordion" key of an object, so it must be JSON
                    // array text; optJSONArray below gives null for anything else.
                    obj = new JSONObject("{accordion: " + raw + "}");
                    Log.e("FV", "Got accordion? " + obj);
                    JSONArray array = obj.optJSONArray("accordion");
                    boolean accordionOpen = false;

                    if (array != null && array.length() > 0) {
                        // j walks this field's panels from its first, while i keeps counting
                        // across fields, so that every field's ids stay unique.
                        for (int j = 0; j < array.length(); j++, i++) {
                            JSONObject panelObj = array.getJSONObject(j);
                            String title = panelObj.optString("title");
                            String body = panelObj.optString("body");

                            // Panels lacking a title or body are skipped, though i still advances
                            // for them.
                            if (title != null && title.length() > 0
                                    && body != null && body.length() > 0) {
                                // The group is opened on the first qualifying panel, so a field
                                // whose panels are all skipped writes no empty group.
                                if (!accordionOpen) {
                                    accordionOpen = true;
                                    ret += "<div class=\"panel-group\" id=\"accordion-" +
                                            i + "\">";
                                }

                                ret += "<div class=\"panel panel-default\">";

                                ret += "<div class=\"panel-heading\">";

                                // Ids combine the running counter with a trailing "0": at i = 1
                                // the section id is "section-10".
                                ret += "<h4 class=\"panel-title\">" +
                                        "<a data-toggle=\"collapse\" data-parent=\"#accordion-" +
                                        i + "\" href=\"#section-" + i + "0\">";
                                ret += panelObj.getString("title");
                                ret += "</a>";

                                ret += "</h4>";
                                ret += "</div>";

                                ret += "<div id=\"section-" + i +
                                        "0\" class=\"panel-collapse collapse\"><div class=\"panel-body\">";
                                ret += panelObj.getString("body");
                                ret += "</div></div></div>";
                            }
                        }

                        if (accordionOpen) {
                            ret += "</div>";
                            // The extra step after a group closes starts the next field's group
                            // from a new count; two full panels at i = 0 and 1 leave i at 3.
                            i += 1;
                        }
                    }
                } catch (JSONException e) {

                    // When the wrapped value does not parse, that field adds nothing and later
                    // fields are still processed.
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }
}
