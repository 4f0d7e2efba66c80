/*
 * Makes a bold 16 sp section header label whose background and text colors come from the app's
 * "UTHeaderCell" styles. Without an app or a style key it uses a white background and dark grey
 * text.
 */
package com.lanreno.universal.template.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import com.lanreno.universal.template.data.SynchronizerService;
import com.lanreno.universal.template.models.raw.App;

public class ItemRowHeading extends TextView {
    String name;

    public ItemRowHeading(Context context, String nname) {
        super(context);

        App app = SynchronizerService.getApp(context);

        // Defaults in AARRGGBB form, kept when there is no app or the style lacks the key.
        int backgroundColor = 0xffffffff;
        int textColor = 0xff333333;

        if (app != null) {
            String backgroundColorHex = (String) app.getStyles("UTHeaderCell",
                    "backgroundColor");
            if (backgroundColorHex != null) {
                // Style colors use a "0x" prefix, e.g. "0xffffffff" becomes "#ffffffff" for
                // Color.parseColor; a string it cannot parse throws IllegalArgumentException.
                backgroundColor = Color.parseColor(backgroundColorHex.replace("0x",
                        "#"));
            }

            String textColorHex = (String) app.getStyles("UTHeaderCell",
                    "textColor");
            if (textColorHex != null) {
                textColor = Color.parseColor(textColorHex.replace("0x", "#"));
            }

        }

        this.name=nname;
        setText(nname);

        setTextColor(textColor);

        setTextSize(16);
        setTypeface(Typeface.DEFAULT_BOLD);
        setBackgroundColor(backgroundColor);

        // Padding is 10 dp converted to pixels, e.g. density 1.5 gives 15 px on each side.
        float scale = context.getResources().getDisplayMetrics().density;
        int pad = (int) (10 * scale);
        setPadding(pad, pad, pad, pad);
    }
}
