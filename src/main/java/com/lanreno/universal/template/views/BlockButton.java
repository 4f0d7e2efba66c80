/*
 * Builds a tappable tile from a Block's settings: label size, color and placement, a
 * density-scaled size, and a background. The background is either the block's image with rounded
 * corners or a rounded color fill, and each has a darker pressed variant. Label and image
 * placement depend on whether the parent is "blocks" or "tabs". A tap hands the block and screen
 * id to the owning activity, and the static rounding helper produces both image variants.
 */
package com.lanreno.universal.template.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.lanreno.universal.template.activities.ParentActivity;
import com.lanreno.universal.template.data.SynchronizerService;
import com.lanreno.universal.template.models.raw.Block;

public class BlockButton extends Button {

    /**
     * Kept so the click listener and getBlock can reach the block after construction.
     */
    private Block block;
    private ParentActivity activity;

    public BlockButton(final ParentActivity activity, final String customScreenId, final Block block, String parentType) {
        super(activity);
        this.block = block;
        this.activity = activity;

        setBackgroundResource(android.R.color.transparent);
        // Every block dimension is multiplied by this factor; a portrait_width of 100 at density 2
        // gives a 200-pixel width.
        float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());

        // A size of zero or less falls back to 12.
        if(this.block.title_size > 0) setTextSize(this.block.title_size.floatValue());
        else setTextSize(12); //default text size

        if(this.block.text_color != null && !"".equals(this.block.text_color)) {
            // The 0x prefix is swapped for #, and short values are right-padded with zeros, so
            // 0xFFF becomes #FFF000. Color.parseColor throws IllegalArgumentException on a result
            // it cannot read, such as one of eight characters.
            String color = this.block.text_color.replaceAll("0x", "#");
            while(color.length() < 7) color += "0";
            setTextColor(Color.parseColor(color));
        } else {
            // The default label color depends on the application's package name.
            if(this.activity.getPackageName().equals("com.lanreno.artsplosure2015")) setTextColor(Color.BLACK);
            else setTextColor(Color.WHITE); //default if not set
        }

        setWidth((int) (this.block.portrait_width * density));

        // For that same package the height gets 60 extra units before scaling.
        if(this.activity.getPackageName().equals("com.lanreno.artsplosure2015")){
            setHeight((int) ((this.block.portrait_height + 60) * density));
        }else setHeight((int) (this.block.portrait_height * density));

        if(this.activity.getPackageName().equals("com.lanreno.firstnight") || this.activity.getPackageName().equals("com.lanreno.artsplosure2015") || this.activity.getPackageName().equals("com.lanreno.fidtern")){
            setPadding(0,0,0,0);
            setLines(2);
        }

        setTag(this.block.order.intValue());
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        setText(this.block.title);

        // Inside a "blocks" parent this overrides the top-aligned gravity set above, centering the
        // label unless its position is "bottom".
        if("blocks".equals(parentType)){
            setPadding(0, 0, 0, 0);
            if(!"bottom".equals(this.block.label_position)) {
                setGravity(Gravity.CENTER);
            }
        }
        // A hidden label is cleared for every parent type, after all the settings above.
        if("hidden".equals(this.block.label_position)){
            setTextSize(0);
            setText(null);
        }


        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BlockButton.this.activity.launchBlock(customScreenId, BlockButton.this.block, BlockButton.this.activity);
            }
        });

        if(this.block.image_portrait != null && !"".equals(this.block.image_portrait)) {
            Drawable myImage = SynchronizerService.getDrawable(this.block.image_portrait, -1, activity);
            // If the image cannot be loaded, the button gets no background and the color branch is
            // not tried.
            if(myImage != null) {
                float cornerRadius = 0;
                if (this.block != null && this.block.corner_radius != null) cornerRadius = this.block.corner_radius.floatValue();
                // The cast requires the loaded drawable to be a BitmapDrawable; any other type
                // throws ClassCastException.
                Bitmap originalLargeIcon = ((BitmapDrawable) myImage).getBitmap();
                Bitmap clickedImage = getRoundedCornerBitmap(originalLargeIcon, cornerRadius, true);
                Bitmap image = getRoundedCornerBitmap(originalLargeIcon, cornerRadius, false);
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(activity.getResources(), clickedImage));
                // A StateListDrawable uses the first state that matches, so the pressed entry must
                // come before this empty wildcard, which matches every state.
                states.addState(new int[]{}, new BitmapDrawable(activity.getResources(), image));

                // Tabs, and blocks with the label below, show the image above the text at the
                // loaded drawable's bounds. Other blocks use it as the background, and any other
                // parent type shows no image.
                if("tabs".equals(parentType) || ("blocks".equals(parentType) && "below".equals(block.label_position))){
                    states.setBounds(myImage.getBounds());
                    setCompoundDrawables(null, states, null, null);
                }else if("blocks".equals(parentType)) {
                    setBackgroundDrawable(states);
                }

            }
        } else {
            if(this.block.color != null && !"".equals(this.block.color)) {
                setGravity(Gravity.CENTER);
                StateListDrawable states = new StateListDrawable();
                if(this.block.border_color != null && !"".equals(this.block.border_color)) {
                    // Eight radii give x and y for each of the four corners, 10 pixels each, not
                    // scaled by density.
                    ShapeDrawable sdr0 = new ShapeDrawable(new RoundRectShape(new float[]{10, 10, 10, 10, 10, 10, 10, 10}, null, null));
                    String color = this.block.border_color.replaceAll("0x", "#");
                    sdr0.getPaint().setColor(Color.parseColor(color));
                    ShapeDrawable sdr = new ShapeDrawable(new RoundRectShape(new float[]{10, 10, 10, 10, 10, 10, 10, 10}, null, null));
                    String c = this.block.color.replaceAll("0x", "#");
                    int clickColor = Color.parseColor(c);
                    float[] hsv = new float[3];
                    Color.colorToHSV(clickColor, hsv);
                    // The pressed fill keeps the same hue with its brightness scaled by 0.8, so a
                    // value of 1.0 becomes 0.8.
                    hsv[2] *= 0.8f;
                    clickColor = Color.HSVToColor(hsv);
                    sdr.getPaint().setColor(clickColor);
                    LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{sdr0, sdr});
                    // Insetting the fill 2 pixels on each side lets the border-colored layer
                    // beneath show as a 2-pixel ring.
                    layerDrawable.setLayerInset(1, 2, 2, 2, 2);
                    states.addState(new int[]{android.R.attr.state_pressed}, layerDrawable);
                    ShapeDrawable normalSdr0 = new ShapeDrawable(new RoundRectShape(new float[]{10, 10, 10, 10, 10, 10, 10, 10}, null, null));
                    normalSdr0.getPaint().setColor(Color.parseColor(color));
                    ShapeDrawable normalSdr = new ShapeDrawable(new RoundRectShape(new float[]{10, 10, 10, 10, 10, 10, 10, 10}, null, null));
                    normalSdr.getPaint().setColor(Color.parseColor(c));
                    LayerDrawable normalLayerDrawable = new LayerDrawable(new Drawable[]{normalSdr0, normalSdr});
                    normalLayerDrawable.setLayerInset(1, 2, 2, 2, 2);
                    states.addState(new int[]{}, normalLayerDrawable);
                    setBackgroundDrawable(states);
                } else {
                    ShapeDrawable sdr = new ShapeDrawable(new RoundRectShape(new float[]{10, 10, 10, 10, 10, 10, 10, 10}, null, null));
                    String c = this.block.color.replaceAll("0x", "#");
                    int clickColor = Color.parseColor(c);
                    float[] hsv = new float[3];
                    Color.colorToHSV(clickColor, hsv);
                    hsv[2] *= 0.8f;
                    clickColor = Color.HSVToColor(hsv);
                    sdr.getPaint().setColor(clickColor);
                    states.addState(new int[]{android.R.attr.state_pressed}, sdr);

                    ShapeDrawable normalSdr = new ShapeDrawable(new RoundRectShape(new float[]{10, 10, 10, 10, 10, 10, 10, 10}, null, null));
                    normalSdr.getPaint().setColor(Color.parseColor(c));
                    states.addState(new int[]{}, normalSdr);
                    setBackgroundDrawable(states);
                }
            } else {
                // With neither an image nor a color, only this log marks the case, and the button
                // keeps its transparent background.
                Log.e(this.getClass().getSimpleName(), "no image, no color?!");
            }
        }
    }

    /**
     * Recomputes the width exactly as the constructor set it.
     */
    public int getSetWidth(){
        float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());
        return (int) (block.portrait_width * density);
    }

    /**
     * Always adds 60 units before scaling, which the constructor does for one package only; a
     * portrait_height of 100 at density 2 gives 320.
     */
    public int getSetHeight(){
        float density = SynchronizerService.getAdjustedDensity(getResources().getDisplayMetrics());
        return (int) ((block.portrait_height + 60) * density);
    }

    public Block getBlock(){
        return block;
    }

    /**
     * Returns a same-size ARGB_8888 copy whose pixels outside a rounded rectangle of the given
     * radius are transparent, darkened when clicked is true. Null input returns null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels, boolean clicked) {
        if(bitmap == null) { return null; }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);

        if(clicked){
            // Each channel is scaled by 0x88/0xFF and 1 is then added to blue only, so a white
            // pixel becomes 136, 136, 137.
            paint.setColorFilter(new LightingColorFilter(0xFF888888, 0x00000001));
        }

        // Starting fully transparent keeps the corners outside the mask clear.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the mask's alpha matters under SRC_IN, and this opaque gray keeps the source's own
        // alpha inside the rectangle.
        paint.setColor(color);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // Set only after the mask is drawn: SRC_IN keeps source pixels only where the destination
        // already has alpha, so the bitmap survives just inside the rounded rectangle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

}
