/*
 * A list-row RelativeLayout shows either a plain text label or an item with an optional date,
 * table image, bookmarked overlay, bookmark toggle icon and subheading, and draws its own chevron
 * and optional bottom divider. The constructor resolves every color from the app's style table
 * once. configureWithLabel or configureWithItem then creates, reuses or removes child views, and
 * configureWithItem also subscribes to a per-item local broadcast so the toggle icon follows
 * bookmark changes made elsewhere. Two touch listeners share the row's fields: both toggle the
 * bookmark on a down inside the icon's column, and the non-bookmark one also paints the
 * highlighted look that onDraw reads through isHighlighted.
 */
package com.lanreno.universal.template.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanreno.universal.template.R;
import com.lanreno.universal.template.data.SynchronizerService;
import com.lanreno.universal.template.models.raw.App;
import com.lanreno.universal.template.models.raw.Field;
import com.lanreno.universal.template.models.raw.Item;

import java.util.Date;
import java.util.List;

public class ItemRow extends RelativeLayout {
    /**
     * Child view IDs let RelativeLayout rules (RIGHT_OF, LEFT_OF, BELOW, ALIGN_TOP) refer to
     * siblings; they only need to be distinct within this row.
     */
    private static int DATE_ID = 1;
    private static int IMAGE_ID = 2;
    private static int LABEL_ID = 3;
    private static int SUBHEADING_ID = 4;
    private static int BOOKMARK_IMAGE_ID = 5;
    private static int BOOKMARK_ICON_ID = 6;

    private TextView labelView;
    private TextView dateView;
    private Drawable imageView;
    /**
     * Each child-view field below is null exactly when that view is not attached; the configure
     * methods test it to decide whether to create, reuse or remove the view.
     */
    private ImageView imageViewView;
    private ImageView bookmarkImage;
    private ImageView bookmarkIcon;
    private TextView subheadingView;

    private String label;
    private Field field;
    private Item item;
    private String dateLabel;
    private String subheadingLabel;

    /**
     * Read only in onDraw, so the divider appears on the next draw after the setter runs.
     */
    private boolean showBottomBorder = false;
    /**
     * Set only by InRelationshipTouchListener; onDraw uses it to pick the chevron paint.
     */
    private boolean isHighlighted = false;

    /**
     * May be null, in which case every background is built as a plain ColorDrawable instead of a
     * ShapeDrawable.
     */
    private Shape backgroundShape;

    private int backgroundColor;
    private int oldEventCellBackgroundColor;
    private int textColor;
    private int notableColor;
    private int highlightedTextColor;
    private int subheadingTextColor;
    private int dateTextColor;
    private int accessoryColor;
    private int highlightedAccessoryColor;
    private int notableAccessoryColor;
    private int highlightedBackgroundColor;
    private int bookmarkedBackgroundColor;
    private int notableBackgroundColor;
    /**
     * baseColor and highlightColor come only from the "Application" style group and stay 0 when
     * absent; they are the two colors passed to setBookmarkIconColor for unbookmarked and
     * bookmarked items.
     */
    private int baseColor;
    private int highlightColor;

    private Paint accessoryPaint;
    private Paint highlightedAccessoryPaint;
    private Paint dividerPaint;
    /**
     * Ten density-independent pixels converted to pixels, e.g. 20 at density 2.0; used for label,
     * date and subheading insets.
     */
    private int padding;

    /**
     * styleType selects the style group read for most colors; null falls back to "UTEventCell".
     * backgroundShape is kept for every background built later.
     */
    public ItemRow(Context context, Shape backgroundShape, String styleType) {
        super(context);
        this.backgroundShape = backgroundShape;
        if (styleType == null) {
            styleType = "UTEventCell";
        }

        // Defaults, kept for any key the style table lacks or when no App is available.
        backgroundColor = 0xffffffff;
        oldEventCellBackgroundColor = 0xff111111;
        textColor = 0xff666666;
        notableColor = 0xff666666;
        // Derived colors copy textColor at this point; they are re-copied below only if a
        // textColor style is present.
        highlightedTextColor = textColor;
        subheadingTextColor = 0xff4f4f4f;
        dateTextColor = 0xff666666;
        accessoryColor = 0xff333333;
        highlightedAccessoryColor = 0xff333333;
        notableAccessoryColor = textColor;
        highlightedBackgroundColor = 0xffd6d6d6;
        bookmarkedBackgroundColor = highlightedBackgroundColor;
        notableBackgroundColor = 0xffd6d6d6;

        int dividerColor = 0xff333333;

        // With no App, every default above is kept and baseColor and highlightColor remain 0.
        App app = SynchronizerService.getApp(context);
        if (app != null) {
            String tmp;
            tmp = (String) app.getStyles(styleType, "backgroundColor");
            if (tmp != null) {
                // Style values use a "0x" prefix; replacing it with "#" gives Color.parseColor a
                // form it accepts, e.g. "0xff336699" becomes "#ff336699", read as ARGB. A value
                // parseColor cannot read throws out of the constructor.
                backgroundColor = Color.parseColor(tmp.replace("0x", "#"));
            }

            tmp = (String) app.getStyles(styleType, "textColor");
            if (tmp != null) {
                textColor = Color.parseColor(tmp.replace("0x", "#"));
                // A textColor style also overrides the accessory, notable accessory and
                // highlighted text colors; the later accessoryColor and notableAccessoryColor keys
                // override it again because they are read afterwards.
                notableAccessoryColor = accessoryColor = highlightedTextColor = textColor;
            }

            tmp = (String) app.getStyles(styleType, "notableTextColor");
            if (tmp != null) {
                notableColor = Color.parseColor(tmp.replace("0x", "#"));
            }

            tmp = (String) app.getStyles(styleType, "highlightedTextColor");
            if (tmp != null) {
                // Also sets highlightedAccessoryColor, which the highlightedAccessoryColor key
                // read further down replaces if present.
                highlightedAccessoryColor = highlightedTextColor = Color.parseColor(tmp.replace("0x", "#"));
            }

            tmp = (String) app.getStyles(styleType, "subheadingTextColor");
            if (tmp != null) {
                subheadingTextColor = Color.parseColor(tmp.replace("0x", "#"));
            }

            tmp = (String) app.getStyles(styleType, "dateTextColor");
            if (tmp != null) {
                dateTextColor = Color.parseColor(tmp.replace("0x", "#"));
            }

            tmp = (String) app.getStyles(styleType, "accessoryColor");
            if (tmp != null) {
                accessoryColor = Color.parseColor(tmp.replace("0x", "#"));
            }

            tmp = (String) app.getStyles(styleType, "highlightedAccessoryColor");
            if (tmp != null) {
                highlightedAccessoryColor = Color.parseColor(tmp.replace("0x", "#"));
            }

            tmp = (String) app.getStyles(styleType, "borderColor");
            if (tmp != null) {
                dividerColor = Color.parseColor(tmp.replace("0x", "#"));
            }

            tmp = (String) app.getStyles(styleType, "notableAccessoryColor");
            if (tmp != null) {
                notableAccessoryColor = Color.parseColor(tmp.replace("0x", "#"));
            }

            tmp = (String) app.getStyles(styleType, "highlightedBackgroundColor");
            if (tmp != null) {
                // The bookmarked background always tracks the highlighted background.
                highlightedBackgroundColor = bookmarkedBackgroundColor = Color.parseColor(tmp.replace("0x", "#"));
            }

            tmp = (String) app.getStyles(styleType, "notableBackgroundColor");
            if (tmp != null) {
                notableBackgroundColor = Color.parseColor(tmp.replace("0x", "#"));
            }

            // These three keys come from fixed groups, not styleType, so they are the same for
            // every row style.
            tmp = (String) app.getStyles("Application", "baseColor");
            if (tmp != null) {
                baseColor = Color.parseColor(tmp.replace("0x", "#"));
            }
            tmp = (String) app.getStyles("Application", "highlightColor");
            if (tmp != null) {
                highlightColor = Color.parseColor(tmp.replace("0x", "#"));
            }

            tmp = (String) app.getStyles("Table Cell", "oldEventBackgroundColor");
            if (tmp != null) {
                oldEventCellBackgroundColor = Color.parseColor(tmp.replace("0x", "#"));
            }


        }

        // Paints are built only after all colors are resolved; configureWithItem may later recolor
        // accessoryPaint for a notable item.
        accessoryPaint = new Paint();
        accessoryPaint.setColor(accessoryColor);
        accessoryPaint.setStyle(Paint.Style.STROKE);
        accessoryPaint.setStrokeWidth(2.0f);
        accessoryPaint.setStrokeCap(Paint.Cap.ROUND);

        highlightedAccessoryPaint = new Paint();
        highlightedAccessoryPaint.setColor(highlightedAccessoryColor);
        highlightedAccessoryPaint.setStyle(Paint.Style.STROKE);
        highlightedAccessoryPaint.setStrokeWidth(2.0f);
        highlightedAccessoryPaint.setStrokeCap(Paint.Cap.ROUND);

        dividerPaint = new Paint();
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStrokeWidth(1.0f);
        dividerPaint.setStrokeCap(Paint.Cap.ROUND);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The cast truncates, e.g. density 1.5 gives exactly 15 and density 1.33 gives 13.
        padding = (int) (10 * metrics.density);
    }

    public void setShouldShowBottomBorder(boolean shouldShow) {
        showBottomBorder = shouldShow;
    }

    /**
     * For three specific package names this picks a per-package bitmap pair, the selected variant
     * when color equals highlightColor and the outline one otherwise, and shows it unchanged; for
     * any other package it tints the default bookmark bitmap with color. If both style colors were
     * missing they are both 0, so the selected variant is always chosen.
     */
    public void setBookmarkIconColor(ImageView bookmarkIcon, int color) {
        Bitmap bm;

        // The Canvas is used only on the tinting branch.
        Canvas c = new Canvas();
        int resourceId = R.drawable.icon_bookmark;
        if (getContext().getPackageName().equals("com.lanreno.artsplosure2015")) {
            if (color == highlightColor) {
                resourceId = R.drawable.icon_heart_selected_f;
                color = highlightColor;
            } else {
                resourceId = R.drawable.icon_heart_f;
                color = highlightColor;
            }
        }
        if (getContext().getPackageName().equals("com.lanreno.firstnight")) {
            if (color == highlightColor) {
                resourceId = R.drawable.icon_acorn_selected_f;
                color = highlightColor;
            } else {
                resourceId = R.drawable.icon_acorn_f;
                color = highlightColor;
            }
        }
        if (getContext().getPackageName().equals("com.lanreno.franserve")) {
            if (color == highlightColor) {
                resourceId = R.drawable.icon_bookmark_sm;
                color = highlightColor;
            } else {
                resourceId = R.drawable.icon_bookmark_sm_border;
                color = highlightColor;
            }
        }

        // Decoded on every call, including each bookmark broadcast and each toggle.
        bm = BitmapFactory.decodeResource(getResources(), resourceId);
        if (getContext().getPackageName().equals("com.lanreno.firstnight") || getContext().getPackageName().equals("com.lanreno.artsplosure2015") || getContext().getPackageName().equals("com.lanreno.franserve")) {

            bookmarkIcon.setImageBitmap(bm);
        } else {
            // Tint the icon: fill with the color, then keep only the icon's alpha mask
            Bitmap bmp = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
            // A new ARGB bitmap the same size as the source receives the tinted result, leaving
            // the decoded resource untouched.
            c.setBitmap(bmp);

            Paint paint = new Paint();
            paint.setFilterBitmap(false);
            // Fills the whole bitmap with the solid color first; DST_IN then keeps that color only
            // where the icon is opaque, scaled by the icon's alpha.
            c.drawColor(color);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            c.drawBitmap(bm, 0, 0, paint);
            paint.setXfermode(null);

            bookmarkIcon.setImageBitmap(bmp);
        }
        // Requests a redraw so the new bitmap shows at once.
        bookmarkIcon.invalidate();
    }


    /**
     * Sets up a text-only row. Date, image and subheading views from an earlier item binding are
     * removed, while the bookmarked overlay and bookmark icon are left as they are. The label
     * fills the row.
     */
    public void configureWithLabel(String labelString, boolean isBookmarks) {
        if (isBookmarks) {
            // Bookmark lists rely on the StateListDrawable below for the pressed look; other lists
            // get a listener that paints it by hand.
            setOnTouchListener(new BookmarkTouchListener());
        } else {
            setOnTouchListener(new InRelationshipTouchListener());
        }

        Drawable stateBackgroundDrawable;

        if (isBookmarks) {
            // Pressed state is added first because a StateListDrawable uses the first entry whose
            // state set matches.
            StateListDrawable states = new StateListDrawable();
            // PRESSED
            if (backgroundShape != null) {
                stateBackgroundDrawable = new ShapeDrawable(backgroundShape);
                ((ShapeDrawable)stateBackgroundDrawable).getPaint().setColor(highlightedBackgroundColor);
            } else {
                stateBackgroundDrawable = new ColorDrawable(highlightedBackgroundColor);
            }
            states.addState(new int[]{android.R.attr.state_pressed}, stateBackgroundDrawable);
            // UNSELECTED
            if (backgroundShape != null) {
                stateBackgroundDrawable = new ShapeDrawable(backgroundShape);
                ((ShapeDrawable)stateBackgroundDrawable).getPaint().setColor(backgroundColor);
            } else {
                stateBackgroundDrawable = new ColorDrawable(backgroundColor);
            }
            // An empty state set matches every state, so it must come last to act as the fallback.
            states.addState(new int[]{}, stateBackgroundDrawable);
            this.setBackgroundDrawable(states);
        } else {
            if (backgroundShape != null) {
                stateBackgroundDrawable = new ShapeDrawable(backgroundShape);
                ((ShapeDrawable)stateBackgroundDrawable).getPaint().setColor(backgroundColor);
            } else {
                stateBackgroundDrawable = new ColorDrawable(backgroundColor);
            }
            this.setBackgroundDrawable(stateBackgroundDrawable);
        }
        label = labelString;
        if (dateView != null) {
            this.removeView(dateView);
            dateView = null;
        }
        if (imageViewView != null) {
            this.removeView(imageViewView);
            imageViewView = null;
        }
        if (subheadingView != null) {
            this.removeView(subheadingView);
            subheadingView = null;
        }
        // labelView is created once and reused across rebinds; its text color is set only at
        // creation on this path.
        if (labelView == null) {
            labelView = new TextView(getContext());
            labelView.setId(LABEL_ID);

            labelView.setTextSize(16);
            labelView.setTextColor(textColor);

            this.addView(labelView);
        }

        labelView.setText(label);

        // RelativeLayout gives a child added without parameters its own default LayoutParams, so
        // this cast holds. The same params object is reused, so rules added here stay until
        // something clears them.
        RelativeLayout.LayoutParams params = (LayoutParams) labelView.getLayoutParams();

        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        labelView.setLayoutParams(params);
        // Right padding of 35 pixels, not scaled by density, keeps text clear of the chevron drawn
        // 24 pixels from the right edge.
        labelView.setPadding(padding, padding, 35, padding);
    }

    /**
     * labelView exists only after a configure call, so calling this first throws
     * NullPointerException.
     */
    public String getCurrentLabel() {
        return (String)labelView.getText();
    }

    public void updateLabel(String text) {
        labelView.setText(text);
    }

    /**
     * Binds the row to an item and registers for the "item-bookmark-<id>" local broadcast, in place
     * of the previous item's, so the toggle icon repaints when that item's bookmark changes
     * elsewhere. Views from the previous binding are reused when still needed and removed when not.
     */
    public void configureWithItem(Item i, boolean isBookmarks) {
        // Stored for the broadcast receiver and both touch listeners, which read it after this
        // method returns.
        item = i;

        // Unregistering first leaves a reused row listening only for its current item;
        // LocalBroadcastManager ignores a receiver that is not registered.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        // One action per item, e.g. an item whose _id is 42 is watched on "item-bookmark-42".
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("item-bookmark-"+i._id));

        Drawable stateBackgroundDrawable;

        Context context = getContext();

        if (i != null) {

            boolean hasNotable = false;
            int tmpAccessoryColor;
            // Only the presence of a raw "Notable" field marks an item as notable. A
            // notableAccessoryColor of 0 falls back to accessoryColor for the chevron.
            if (i.getRawField("Notable", context) != null) {
                hasNotable = true;
                if (notableAccessoryColor != 0) {
                    tmpAccessoryColor = notableAccessoryColor;
                } else {
                    tmpAccessoryColor = accessoryColor;
                }

                accessoryPaint.setColor(tmpAccessoryColor);
            }

            // For one package name, substrings of the item name pick the label color, checked in
            // this order so the last match wins, e.g. a name holding both "RED" and "YELLOW" ends
            // with the yellow value. textColor is a field, so the value stays for later bindings
            // and for the color restored on touch up.
            if (getContext().getPackageName().equals("com.lanreno.franserve")) {
                if (i.getName().contains("RED")) {
                    textColor = Color.parseColor("#FF0000");
                }
                if (i.getName().contains("GREEN")) {
                    textColor = Color.parseColor("#01A33E");
                }
                if (i.getName().contains("BLUE")) {
                    textColor = Color.parseColor("#215196");
                }
                if (i.getName().contains("YELLOW")) {
                    textColor = Color.parseColor("#FFBD4A");
                }

            }

            // bookmarks
            if (isBookmarks) {
                setOnTouchListener(new BookmarkTouchListener());

                // Pressed uses notableColor as the background for notable items and
                // highlightedBackgroundColor otherwise; at rest, notable items use
                // notableBackgroundColor.
                StateListDrawable states = new StateListDrawable();
                // PRESSED
                if (backgroundShape != null) {
                    stateBackgroundDrawable = new ShapeDrawable(backgroundShape);
                    ((ShapeDrawable)stateBackgroundDrawable).getPaint().setColor(hasNotable ? notableColor : highlightedBackgroundColor);
                } else {
                    stateBackgroundDrawable = new ColorDrawable(hasNotable ? notableColor : highlightedBackgroundColor);
                }
                states.addState(new int[]{android.R.attr.state_pressed}, stateBackgroundDrawable);
                // UNSELECTED
                if (backgroundShape != null) {
                    stateBackgroundDrawable = new ShapeDrawable(backgroundShape);
                    ((ShapeDrawable)stateBackgroundDrawable).getPaint().setColor(hasNotable ? notableBackgroundColor : backgroundColor);
                } else {
                    stateBackgroundDrawable = new ColorDrawable(hasNotable ? notableBackgroundColor : backgroundColor);
                }
                states.addState(new int[]{}, stateBackgroundDrawable);
                this.setBackgroundDrawable(states);
            } else {
                Log.e("IR", "setOnTouchListener?");
                // Non-bookmark rows get a single drawable; the touch listener swaps it by hand on
                // down and on up.
                setOnTouchListener(new InRelationshipTouchListener());
                if (backgroundShape != null) {
                    stateBackgroundDrawable = new ShapeDrawable(backgroundShape);
                    ((ShapeDrawable)stateBackgroundDrawable).getPaint().setColor(hasNotable ? notableBackgroundColor : backgroundColor);
                } else {
                    stateBackgroundDrawable = new ColorDrawable(hasNotable ? notableBackgroundColor : backgroundColor);
                }
                this.setBackgroundDrawable(stateBackgroundDrawable);
            }

            // Date or Date Range
            Date startDate = (Date)i.getField("Start Date", context);
            Date endDate = (Date)i.getField("End Date", context);
            Field isEvent = i.getRawField("Is Event", context);
            // A date appears only for non-notable items with an "Is Event" field and a start date;
            // otherwise any old date view is removed.
            if (!hasNotable && isEvent != null && startDate != null) {
                Date now = new Date(System.currentTimeMillis());
                // An event whose end date has passed gets a flat ColorDrawable, replacing the
                // background just set, including its shape and its pressed state.
                if (endDate != null && endDate.before(now)) {
                    this.setBackgroundDrawable(new ColorDrawable(oldEventCellBackgroundColor));
                }
                if (dateView == null) {
                    dateView = new TextView(getContext());
                    dateView.setId(DATE_ID);
                    dateView.setTextSize(16);
                    dateView.setGravity(Gravity.RIGHT);

                    this.addView(dateView);
                }
                if (hasNotable) {
                    dateView.setTextColor(notableColor);
                } else {
                    dateView.setTextColor(dateTextColor);
                }

                String str;

                // Both tests compare formatted text with the literal strings "12:00" and "am", so
                // they depend on what the "aa" pattern produces.
                boolean startDateAtMidnight = DateFormat.format("h:mm", startDate).equals("12:00") && DateFormat.format("aa", startDate).equals("am");
                // A missing end date counts as midnight here, but the next test also needs an end
                // date, so a single-date event starting at midnight still shows a time line of
                // "12:00 AM".
                boolean endDateAtMidnight = endDate == null || (DateFormat.format("h:mm", endDate).equals("12:00") && DateFormat.format("aa", endDate).equals("am"));
                // Only a range whose start and end both fall at midnight shows the bare date. An
                // event starting at 7:30 in the evening shows the date, then "7:30 PM" on a second
                // line.
                if (startDateAtMidnight && endDate != null && endDateAtMidnight) {
                    // date range; no times
                    str = (String)DateFormat.format("MM/dd/yy", startDate);
                } else {
                    // date with start time
                    str = DateFormat.format("MM/dd/yy", startDate) +
                            "\n" + ((String)DateFormat.format("h:mm AA", startDate)).toUpperCase();
                }

                dateView.setText(str);
                LayoutParams params = (LayoutParams) dateView.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);

                dateView.setLayoutParams(params);
                // The same 35-pixel right inset as the label keeps the date clear of the chevron.
                dateView.setPadding(0, padding, 35, padding);
            } else {
                if (dateView != null) {
                    this.removeView(dateView);
                    dateView = null;
                }
            }

            // Item Image
            String imageKey = (String)i.getField("Table Image", context);
            if (imageKey != null) {
                // A key with no drawable leaves the image view unchanged.
                Drawable drawable = SynchronizerService.getDrawable(imageKey, 100, getContext());
                if (drawable != null) {
                    if (imageViewView == null) {
                        imageViewView = new ImageView(getContext());
                        imageViewView.setId(IMAGE_ID);
                        this.addView(imageViewView);
                    }
                    imageViewView.setImageDrawable(drawable);
                    // The measured height taken from this call decides the left margin below.
                    imageViewView.measure(imageViewView.getWidth(), imageViewView.getHeight());

                    LayoutParams params = (LayoutParams) imageViewView.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    if (imageViewView != null) {
                        int h = imageViewView.getMeasuredHeight();
                        // Images measured shorter than 100 pixels get a left margin of padding;
                        // taller ones sit flush with the row's left edge.
                        if (h < 100) {
                            params.leftMargin = padding;
                        }
                    }
                    imageViewView.setLayoutParams(params);
                    imageViewView.setPadding(0, 0, 0, 0);
                }
            } else {
                if (imageViewView != null) {
                    this.removeView(imageViewView);
                    imageViewView = null;
                }
            }

            // Bookmarked overlay image, if the app provides one
            Resources resources = getResources();
            // getIdentifier returns 0 when the running package has no drawable named "bookmarked",
            // so the overlay exists only in apps that ship one.
            int bookmarkDrawableId = resources.getIdentifier("bookmarked", "drawable", getContext().getPackageName());
            if (bookmarkDrawableId > 0) {
                if (i.isBookmarked(getContext())) {
                    // Created and measured once, so its measured size is available for the margin
                    // arithmetic below.
                    if (bookmarkImage == null) {
                        Drawable d = resources.getDrawable(bookmarkDrawableId);

                        bookmarkImage = new ImageView(getContext());
                        bookmarkImage.setImageDrawable(d);
                        bookmarkImage.setId(BOOKMARK_IMAGE_ID);
                        bookmarkImage.measure(bookmarkImage.getWidth(), bookmarkImage.getHeight());
                        this.addView(bookmarkImage);
                    }
                    if (imageViewView != null) {
                        // place the overlay at the bottom-right corner of the item image
                        LayoutParams params = (LayoutParams) bookmarkImage.getLayoutParams();
                        params.addRule(RelativeLayout.ALIGN_TOP, imageViewView.getId());
                        params.addRule(RelativeLayout.ALIGN_LEFT, imageViewView.getId());
                        // Puts the overlay 5 pixels inside the image's bottom-right corner, e.g. a
                        // 100 by 100 image and a 20 by 20 overlay give margins of 75 and 75.
                        params.leftMargin = imageViewView.getMeasuredWidth() - bookmarkImage.getMeasuredWidth() - 5;
                        params.topMargin = imageViewView.getMeasuredHeight() - bookmarkImage.getMeasuredHeight() - 5;

                        bookmarkImage.setLayoutParams(params);

                    } else {
                        LayoutParams params = (LayoutParams) bookmarkImage.getLayoutParams();
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.leftMargin = 5;
                        // Centres the overlay using the row's current height, e.g. 80 high with a
                        // 20-pixel overlay gives 30; before the first layout getHeight() is 0 and
                        // the margin is negative.
                        params.topMargin = (getHeight() - bookmarkImage.getMeasuredHeight()) / 2;

                        bookmarkImage.setLayoutParams(params);
                    }
                } else {
                    if (bookmarkImage != null) {
                        this.removeView(bookmarkImage);
                        bookmarkImage = null;
                    }
                }



            }

            // Bookmark toggle icon
            if (i.bookmark_button_text(getContext()) != null) {
                if (bookmarkIcon == null) {
                    bookmarkIcon = new ImageView(getContext());
                    bookmarkIcon.setId(BOOKMARK_ICON_ID);
                    this.addView(bookmarkIcon);
                }

                bookmarkIcon.setBackgroundColor(Color.TRANSPARENT);
                if (i.isBookmarked(getContext())) {
                    // Bookmarked items get highlightColor and others get baseColor; the receiver
                    // and both touch listeners use the same mapping.
                    setBookmarkIconColor(bookmarkIcon, highlightColor);
                } else {
                    setBookmarkIconColor(bookmarkIcon, baseColor);
                }

                LayoutParams params = (LayoutParams) bookmarkIcon.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                bookmarkIcon.setLayoutParams(params);

                Resources r = getContext().getResources();
                float density = SynchronizerService.getAdjustedDensity(r.getDisplayMetrics());
                // Padding of 5, 10, 0 and 5 times the adjusted density; one package name overrides
                // it just below.
                bookmarkIcon.setPadding((int)(5 * density), (int)(10 * density), 0, (int)(5 * density));

                if (getContext().getPackageName().equals("com.lanreno.firstnight")) {
                    bookmarkIcon.setPadding((int) (10 * density), (int) (4 * density), 0, (int) (5 * density));
                }
            } else {
                if (bookmarkIcon != null) {
                    this.removeView(bookmarkIcon);
                    bookmarkIcon = null;
                }
            }

            // 'is bookmarked'
            boolean isBookmarked = i.isBookmarked(context);

            // subheading
            String subheading = (String)i.getField("Table Subheading", context);

            // For one package name, an empty subheading is replaced by the names of the items
            // related through "Companies", joined with ", ", e.g. two companies "A" and "B" give
            // "A, B"; an empty list gives "" and so no subheading.
            if (context.getPackageName().equals("com.teltevex.BTIS")) {
                if (subheading == null || "".equals(subheading)) {
                    Field companiesField = i.getRawField("Companies", context);
                    if (companiesField != null) {
                        StringBuilder sb = new StringBuilder();
                        List<Item> companies = companiesField.getRelated();
                        for (int j = 0; j < companies.size(); j++) {
                            Item companyItem = companies.get(j);
                            if (sb.length() > 0) {
                                sb.append(", ");
                            }
                            sb.append(companyItem.name);
                        }
                        subheading = sb.toString();
                    }
                }
            }

            // label
            if (labelView == null) {
                labelView = new TextView(getContext());
                labelView.setId(LABEL_ID);
                labelView.setTextSize(16);

                this.addView(labelView);
            }
            if (hasNotable) {
                labelView.setTextColor(notableColor);
            } else {
                labelView.setTextColor(textColor);
            }

            labelView.setText(i.name.trim());

            // Passing 0 as the anchor clears a rule, which each branch needs because these params
            // persist across rebinds. The label sits right of the image first, else right of the
            // overlay, else right of the icon, else at the parent's left edge.
            LayoutParams params = (LayoutParams) labelView.getLayoutParams();
            if (imageViewView != null) {
                params.addRule(RelativeLayout.RIGHT_OF, imageViewView.getId());
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            } else if (bookmarkImage != null) {
                params.addRule(RelativeLayout.RIGHT_OF, bookmarkImage.getId());
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            } else if (bookmarkIcon != null) {
                params.addRule(RelativeLayout.RIGHT_OF, bookmarkIcon.getId());
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }


            // The label stops at the date view when there is one, otherwise at the parent's right
            // edge.
            if (dateView == null) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.LEFT_OF, 0);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                params.addRule(RelativeLayout.LEFT_OF, dateView.getId());
            }

            boolean showTextPadding = true;
            // Without a subheading the label is regular weight and vertically centred. With one it
            // is bold, pinned to the top and given no bottom padding, so the subheading sits
            // directly under it. The right inset is 35 without a date and padding with one, since
            // the date carries its own 35.
            if (subheading == null || subheading.equals("")) {
                labelView.setTypeface(Typeface.DEFAULT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                labelView.setPadding(padding, padding, dateView == null ? 35 : padding, showTextPadding ? padding : 0);
            } else {
                labelView.setTypeface(Typeface.DEFAULT_BOLD);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                labelView.setPadding(padding, padding, dateView == null ? 35 : padding, 0);
            }

            // For one package name, colored names are also bold, overriding the typeface chosen
            // just above.
            if (context.getPackageName().equals("com.lanreno.franserve") && (i.getName().contains("RED") || i.getName().contains("GREEN")
                    || i.getName().contains("BLUE") || i.getName().contains("YELLOW"))) {
                labelView.setTypeface(Typeface.DEFAULT_BOLD);
            }



            labelView.setLayoutParams(params);

            // subheading
            if (subheading != null && !"".equals(subheading)) {
                if (subheadingView == null) {
                    subheadingView = new TextView(getContext());
                    subheadingView.setId(SUBHEADING_ID);
                    subheadingView.setTextSize(16);

                    this.addView(subheadingView);
                }
                if (hasNotable) {
                    subheadingView.setTextColor(notableColor);
                } else {
                    subheadingView.setTextColor(subheadingTextColor);
                }
                subheadingView.setText(subheading);

                params = (LayoutParams)subheadingView.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, labelView.getId());

                if (imageViewView == null) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.RIGHT_OF, 0);
                } else {
                    params.addRule(RelativeLayout.RIGHT_OF, imageViewView.getId());
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                }

                if (dateView == null) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.LEFT_OF, 0);
                } else {
                    params.addRule(RelativeLayout.LEFT_OF, dateView.getId());
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                }
                subheadingView.setLayoutParams(params);

                // No top padding, matching the label's zero bottom padding so the two lines sit
                // close together.
                subheadingView.setPadding(padding, 0, padding, padding);
            } else {
                if (subheadingView != null) {
                    this.removeView(subheadingView);
                    subheadingView = null;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A background is always set by the configure methods; onDraw then draws the chevron and
        // the divider over it.
        super.onDraw(canvas);

        // Draw the chevron
        int x = getWidth() - 24;
        // getHeight() / 2 is integer division, so the value is already whole before Math.round,
        // e.g. 81 gives 40.
        int y = Math.round(getHeight() / 2);

        canvas.drawLine(x, y - 8, (float)x + 8, y, isHighlighted ? highlightedAccessoryPaint : accessoryPaint);
        canvas.drawLine(x, y + 8, (float)x + 8, y, isHighlighted ? highlightedAccessoryPaint : accessoryPaint);

        if (showBottomBorder) {
            // Drawn at height - 1 so the 1-pixel stroke stays inside the view's bounds.
            canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, dividerPaint);
        }
    }

    /**
     * Fires for any broadcast on the current item's action. It ignores the intent and re-reads the
     * bookmark state from item, doing nothing when the row has no toggle icon.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("receiver", "Got message: ");
            if (bookmarkIcon == null) {
                return;
            }
            if (item.isBookmarked(getContext())) {
                setBookmarkIconColor(bookmarkIcon, highlightColor);
            } else {
                setBookmarkIconColor(bookmarkIcon, baseColor);
            }
        }
    };

    /**
     * Used for bookmark lists, where the StateListDrawable already shows the pressed look. A down
     * whose x falls within the icon's width, the icon being aligned to the row's left, flips the
     * bookmark and returns true. Every other event returns false.
     */
    public class BookmarkTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            view.performClick();

            boolean isBookmarked = false;
            // Guards the read, but the toggle branch relies on bookmarkIcon, which only
            // configureWithItem creates, so item is set whenever it runs.
            if (item != null) {
                isBookmarked = item.isBookmarked(getContext());
            }

            float x = motionEvent.getX();
            float y = motionEvent.getY();

            if (bookmarkIcon != null && x < bookmarkIcon.getWidth()) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    item.bookmark(!isBookmarked, getContext());
                    // The icon shows the new state, the opposite of isBookmarked: an item
                    // bookmarked before the tap gets baseColor.
                    setBookmarkIconColor(bookmarkIcon, isBookmarked ? baseColor : highlightColor);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Touch listener for non-bookmark lists. These rows have no StateListDrawable, so outside the
     * icon it sets the highlighted look on down and restores the row's own colors, the notable ones
     * for a notable item, on up or cancel.
     */
    public class InRelationshipTouchListener implements View.OnTouchListener {

        public InRelationshipTouchListener() {
            super();
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Context context = getContext();

            Drawable stateBackgroundDrawable;

            boolean isBookmarked = false;
            boolean hasNotable = false;
            if (item != null) {
                // Notable status and bookmark state are re-read from item on every event rather
                // than cached from configureWithItem.
                if (item.getRawField("Notable", context) != null) {
                    hasNotable = true;
                }

                isBookmarked = item.isBookmarked(getContext());
            }

            float x = motionEvent.getX();
            float y = motionEvent.getY();

            if (bookmarkIcon != null && x < bookmarkIcon.getWidth()) {
                // Only ACTION_DOWN toggles, as in BookmarkTouchListener, so one tap flips the
                // bookmark once.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    item.bookmark(!isBookmarked, getContext());
                    setBookmarkIconColor(bookmarkIcon, isBookmarked ? baseColor : highlightColor);
                }
            } else {

                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        isHighlighted = true;
                        // Label, date and subheading all switch to one highlighted text color;
                        // isHighlighted switches the chevron to highlightedAccessoryPaint on its
                        // next draw.
                        labelView.setTextColor(highlightedTextColor);
                        if (dateView != null) {
                            dateView.setTextColor(highlightedTextColor);
                        }
                        if (subheadingView != null) {
                            subheadingView.setTextColor(highlightedTextColor);
                        }

                        if (backgroundShape != null) {
                            stateBackgroundDrawable = new ShapeDrawable(backgroundShape);
                            ((ShapeDrawable) stateBackgroundDrawable).getPaint().setColor(hasNotable ? notableColor : highlightedBackgroundColor);
                        } else {
                            stateBackgroundDrawable = new ColorDrawable(hasNotable ? notableColor : highlightedBackgroundColor);
                        }
                        setBackgroundDrawable(stateBackgroundDrawable);


                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Restores each view's own resting color, or notableColor for every view
                        // of a notable item. textColor may hold a value set from the item name.
                        isHighlighted = false;
                        labelView.setTextColor(hasNotable ? notableColor : textColor);
                        if (dateView != null) {
                            dateView.setTextColor(hasNotable ? notableColor : dateTextColor);
                        }
                        if (subheadingView != null) {
                            subheadingView.setTextColor(hasNotable ? notableColor : subheadingTextColor);
                        }

                        if (backgroundShape != null) {
                            stateBackgroundDrawable = new ShapeDrawable(backgroundShape);
                            ((ShapeDrawable) stateBackgroundDrawable).getPaint().setColor(hasNotable ? notableBackgroundColor : backgroundColor);
                        } else {
                            // The rebuilt background is never the past-event color, so after a
                            // touch an ended event shows the normal background.
                            stateBackgroundDrawable = new ColorDrawable(hasNotable ? notableBackgroundColor : backgroundColor);
                        }
                        setBackgroundDrawable(stateBackgroundDrawable);

                        break;
                }
            }
            return false;
        }
    }
}
