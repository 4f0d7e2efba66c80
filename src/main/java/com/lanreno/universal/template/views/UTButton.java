/*
 * A small bold Button that switches its text, text color and rounded background between an
 * unselected look and a selected look. The constructor loads an optional drawable by resource name
 * and starts from fixed gray colors. It then replaces each color with a style from the App, looked
 * up under the given id or "UTButton" when the id is null. Finally it builds two
 * StateListDrawables, each of which swaps to a highlighted pair of shapes while pressed.
 * setUnselectedText and setSelectedText store text and then call setSelected, which picks text,
 * color and background from the current selected flag.
 */
package com.lanreno.universal.template.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.Button;

import com.lanreno.universal.template.data.SynchronizerService;
import com.lanreno.universal.template.models.raw.App;

public class UTButton extends Button {

	/**
	 * On API levels below 13 these hold the given text wrapped in one newline on each side, to fit
	 * the three fixed lines set in the constructor.
	 */
	private String unselectedText;
	private String selectedText;
	
	/**
	 * Drawn in front of the text in both states. It stays null when no name is given or no
	 * drawable of that name exists.
	 */
	private Drawable bookmarkImage;
	
	/**
	 * ARGB color ints. Each starts at a gray default in the constructor and is then overridden by
	 * a matching App style when one is present.
	 */
	private int borderColor;
	private int highlightedBorderColor;
	private int selectedBorderColor;
	private int backgroundColor;
	private int highlightedBackgroundColor;
	private int selectedBackgroundColor;
	private int textColor;
	private int highlightedTextColor;
	private int selectedTextColor;
	private int textShadowColor;
	private int highlightedTextShadowColor;
	private int selectedTextShadowColor;
	
	/**
	 * Built once in the constructor, and the same instance is handed to setBackgroundDrawable
	 * every time the button turns unselected.
	 */
	private StateListDrawable unselectedBackground;
	private StateListDrawable selectedBackground;
	
	public UTButton(Context context, String imageName, String uniqueID) {
		// The null AttributeSet means no XML attributes apply; only the small button style is
		// taken from the theme.
		super(context, null, android.R.attr.buttonStyleSmall);
		
		String displayObjectID;
		// With no id, every such button reads the shared "UTButton" style entries.
		if (uniqueID == null) {
			displayObjectID = "UTButton";
		} else {
			displayObjectID = uniqueID;
		}
		
		Resources r = context.getResources();
		
		if (imageName != null) {
			// getIdentifier returns 0 when no resource matches, which is why the check below uses
			// > 0.
			int backgroundImageID = r.getIdentifier(imageName, "drawable", context.getPackageName()); 
			if (backgroundImageID > 0) {
				bookmarkImage = r.getDrawable(backgroundImageID);
				if (bookmarkImage != null) {
					// ImageSpan draws the drawable within its bounds, so without this call the
					// image would have zero size. Intrinsic size keeps it at its natural pixels.
					bookmarkImage.setBounds(0, 0, bookmarkImage.getIntrinsicWidth(), bookmarkImage.getIntrinsicHeight());
				}
			}
		}
		
		float densityMultiplier = context.getResources().getDisplayMetrics().density;
		// Converts 8 dp to pixels. For example, density 2.0 gives 16 px of padding on each side.
		int padding = (int)(8 * densityMultiplier);
		this.setPadding(padding, padding, padding, padding);
		// Below API 13 the button is fixed at three lines, and the text setters add a newline
		// before and after, so a one-line label sits on the middle line.
		if (Build.VERSION.SDK_INT < 13) {
			this.setLines(3);
		}
		// The unit is sp, since no explicit unit is given.
		this.setTextSize(16.0f);
		this.setTypeface(Typeface.DEFAULT_BOLD);
		
		// default colors, overridden below by the app's styles for this button
		borderColor = 0xFFB4B4B4;
		textColor = 0xFF333333;
		backgroundColor = 0xFFF6F6F6;
		
		selectedBorderColor = 0xFFB4B4B4;
		selectedTextColor = 0xFF333333;
		selectedBackgroundColor = 0xFFC6C6C6;
		
		highlightedBorderColor = 0xFFB4B4B4;
		highlightedTextColor = 0xFF333333;
		highlightedBackgroundColor = 0xFFC6C6C6;				
		
		textShadowColor = 0xFFF6F6F6;
		selectedTextShadowColor = 0xFFF6F6F6;
		highlightedTextShadowColor = 0xFFF6F6F6;
	    		
		// When this returns null, all the defaults above stay in effect.
		App app = SynchronizerService.getApp(context);
		
		if (app != null) {
			// Each style is cast to String, so a style of any other type throws
			// ClassCastException. The "0x" prefix is rewritten for Color.parseColor; for example
			// "0xFF336699" becomes "#FF336699". A string parseColor cannot read throws
			// IllegalArgumentException and aborts construction.
			String borderColorStr = (String)app.getStyles(displayObjectID, "borderColor");
			if (borderColorStr != null) {
				borderColor = Color.parseColor(borderColorStr.replace("0x", "#"));
			}
			
			String highlightedBorderColorStr = (String)app.getStyles(displayObjectID, "highlightedBorderColor");
			if (highlightedBorderColorStr != null) {
				highlightedBorderColor = Color.parseColor(highlightedBorderColorStr.replace("0x", "#"));
			}
			
			String selectedBorderColorStr = (String)app.getStyles(displayObjectID, "selectedBorderColor");
			if (selectedBorderColorStr != null) {
				selectedBorderColor = Color.parseColor(selectedBorderColorStr.replace("0x", "#"));
			}
			
			String backgroundColorStr = (String)app.getStyles(displayObjectID, "backgroundColor");
			if (backgroundColorStr != null) {
				backgroundColor = Color.parseColor(backgroundColorStr.replace("0x", "#"));
			}
			
			String highlightedBackgroundColorStr = (String)app.getStyles(displayObjectID, "highlightedBackgroundColor");
			if (highlightedBackgroundColorStr != null) {
				highlightedBackgroundColor = Color.parseColor(highlightedBackgroundColorStr.replace("0x", "#"));
			}
			
			String selectedBackgroundColorStr = (String)app.getStyles(displayObjectID, "selectedBackgroundColor");
			if (selectedBackgroundColorStr != null) {
				selectedBackgroundColor = Color.parseColor(selectedBackgroundColorStr.replace("0x", "#"));
			}
			
			String textColorStr = (String)app.getStyles(displayObjectID, "textColor");
			if (textColorStr != null) {
				textColor = Color.parseColor(textColorStr.replace("0x", "#"));
			}
			
			String highlightedTextColorStr = (String)app.getStyles(displayObjectID, "highlightedTextColor");
			if (highlightedTextColorStr != null) {
				highlightedTextColor = Color.parseColor(highlightedTextColorStr.replace("0x", "#"));
			}
			
			String selectedTextColorStr = (String)app.getStyles(displayObjectID, "selectedTextColor");
			if (selectedTextColorStr != null) {
				selectedTextColor = Color.parseColor(selectedTextColorStr.replace("0x", "#"));
			}
			
			String textShadowColorStr = (String)app.getStyles(displayObjectID, "textShadowColor");
			if (textShadowColorStr != null) {
				textShadowColor = Color.parseColor(textShadowColorStr.replace("0x", "#"));
			}
			
			String highlightedTextShadowColorStr = (String)app.getStyles(displayObjectID, "highlightedTextShadowColor");
			if (highlightedTextShadowColorStr != null) {
				highlightedTextShadowColor = Color.parseColor(highlightedTextShadowColorStr.replace("0x", "#"));
			}
			
			String selectedTextShadowColorStr = (String)app.getStyles(displayObjectID, "selectedTextShadowColor");
			if (selectedTextShadowColorStr != null) {
				selectedTextShadowColor = Color.parseColor(selectedTextShadowColorStr.replace("0x", "#"));
			}
		}
		
		// draws the unselectedBackground used to "fill" the canvas
		unselectedBackground = new StateListDrawable();
		
		// Used for both radii of all four corners. The value is in raw pixels and is not scaled by
		// density.
		float roundingRadius = 25.0f;
		
		// A null inset and null inner radii make this a solid, filled rounded rectangle.
		ShapeDrawable borderHighlighted = new ShapeDrawable(new RoundRectShape(new float[] {roundingRadius, roundingRadius,
			                                                     									 roundingRadius, roundingRadius, 
			                                                     									 roundingRadius, roundingRadius, 
			                                                     									 roundingRadius, roundingRadius}, 
			                                                     									 null, null));	
		borderHighlighted.getPaint().setColor(highlightedBorderColor);
		
		ShapeDrawable backgroundHighlighted = new ShapeDrawable(new RoundRectShape(new float[] {roundingRadius, roundingRadius,
			                                                                         			   roundingRadius, roundingRadius, 
			                                                                         			   roundingRadius, roundingRadius, 
			                                                                         			   roundingRadius, roundingRadius}, 
			                                                                         			   null, null));	
		backgroundHighlighted.getPaint().setColor(highlightedBackgroundColor);
		
		// No layer inset is set here, so the background shape covers the border shape at the same
		// size while pressed.
		LayerDrawable highlightedLayerDrawable = new LayerDrawable(new Drawable[] {borderHighlighted, backgroundHighlighted});
		
		// StateListDrawable uses the first entry whose states match, and the empty set added below
		// matches every state. The pressed entry therefore has to be added first, or it would
		// never show.
		unselectedBackground.addState(new int[] {android.R.attr.state_pressed}, highlightedLayerDrawable);
		
		ShapeDrawable border = new ShapeDrawable(new RoundRectShape(new float[] {roundingRadius, roundingRadius, 
			                                                              		 	roundingRadius, roundingRadius, 
			                                                              		 	roundingRadius, roundingRadius, 
			                                                              		 	roundingRadius, roundingRadius}, 
			                                                              		 	null, null));	
		
		border.getPaint().setColor(borderColor);
		
		ShapeDrawable background = new ShapeDrawable(new RoundRectShape(new float[] {roundingRadius, roundingRadius,
			                                                                         roundingRadius, roundingRadius, 
			                                                                         roundingRadius, roundingRadius, 
			                                                                         roundingRadius, roundingRadius}, 
			                                                                         null, null));	
		background.getPaint().setColor(backgroundColor);
		
		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {border, background});
		// Shrinks layer 1, the background, by 1 px on each side, leaving a 1 px ring of the border
		// color visible.
		layerDrawable.setLayerInset(1, 1, 1, 1, 1);
		
		// An empty state set is the fallback for any state that is not pressed.
		unselectedBackground.addState(new int[] {}, layerDrawable);
		
		// draws the selectedBackground used to "fill" the canvas
		selectedBackground = new StateListDrawable();
		
		ShapeDrawable borderHighlightedSelected = new ShapeDrawable(new RoundRectShape(new float[] {roundingRadius, roundingRadius,
			                                                     									 			roundingRadius, roundingRadius, 
			                                                     									 			roundingRadius, roundingRadius, 
			                                                     									 			roundingRadius, roundingRadius}, 
			                                                     									 			null, null));	
		// A pressed selected button uses the same highlighted colors as a pressed unselected one,
		// so the selected colors show only while the button is not pressed.
		borderHighlightedSelected.getPaint().setColor(highlightedBorderColor);
		
		ShapeDrawable backgroundHighlightedSelected = new ShapeDrawable(new RoundRectShape(new float[] {roundingRadius, roundingRadius,
			                                                                         			   		   roundingRadius, roundingRadius, 
			                                                                         			   		   roundingRadius, roundingRadius, 
			                                                                         			   		   roundingRadius, roundingRadius}, 
			                                                                         			   		   null, null));	
		backgroundHighlightedSelected.getPaint().setColor(highlightedBackgroundColor);
		
		LayerDrawable layerDrawableHighlightedSelected = new LayerDrawable(new Drawable[] {borderHighlightedSelected, backgroundHighlightedSelected});
		
		selectedBackground.addState(new int[] {android.R.attr.state_pressed}, layerDrawableHighlightedSelected);		
		
		ShapeDrawable borderSelected = new ShapeDrawable(new RoundRectShape(new float[] {roundingRadius, roundingRadius, 
            																 	roundingRadius, roundingRadius, 
            																 	roundingRadius, roundingRadius, 
            																 	roundingRadius, roundingRadius}, 
            																 	null, null));	
		borderSelected.getPaint().setColor(selectedBorderColor);
		
		ShapeDrawable backgroundSelected = new ShapeDrawable(new RoundRectShape(new float[] {roundingRadius, roundingRadius,
			                                                                         		roundingRadius, roundingRadius, 
			                                                                         		roundingRadius, roundingRadius, 
			                                                                         		roundingRadius, roundingRadius}, 
			                                                                         		null, null));	
		backgroundSelected.getPaint().setColor(selectedBackgroundColor);
		
		LayerDrawable layerDrawableSelected = new LayerDrawable(new Drawable[] {borderSelected, backgroundSelected});
		// As in the unselected layer, this inset leaves a 1 px border ring.
		layerDrawableSelected.setLayerInset(1, 1, 1, 1, 1);
		
		selectedBackground.addState(new int[] {}, layerDrawableSelected);
		
	}
	
	// sets the unselectedText when the button is NOT selected
	public void setUnselectedText(String text) {
		unselectedText = text;
		
		if (Build.VERSION.SDK_INT < 13) {
			unselectedText = "\n" + unselectedText + "\n";
		}
		
		// Re-applies the look for the current flag so the new text shows at once. If the button is
		// selected and has selected text, this only stores the value for later.
		setSelected(selected);
	}	
	
	// sets the selectedText when the button is selected
	public void setSelectedText(String text) {
		selectedText = text;
		
		if (Build.VERSION.SDK_INT < 13) {
			selectedText = "\n" + selectedText + "\n";
		}
		
		// If the button is unselected, this only stores the value until setSelected(true) is
		// called.
		setSelected(selected);
	}
	
	/**
	 * This field initializer runs after the superclass constructor finishes.
	 */
	private boolean selected = false;
	
	/**
	 * super.setSelected is never called, so the View's own selected state and isSelected() are not
	 * changed by this method. Use selected() instead.
	 */
	@Override
	public void setSelected(boolean s) {
		selected = s;
		
		// If the selected text is null, the button falls back to the unselected look. If both
		// texts are null, nothing changes except the flag.
		if (selected && 
			(selectedText != null)) {
			if (bookmarkImage != null) {
				// The two leading spaces give room for the image: for example, "Save" becomes "
				// Save", character 0 is drawn as the image, and the second space separates it from
				// the text.
				Spannable selectedSS = new SpannableString("  " + selectedText);
				ImageSpan selectedIS = new ImageSpan(bookmarkImage, ImageSpan.ALIGN_BASELINE);
				// The span covers only index 0, the first space, which the image replaces.
				selectedSS.setSpan(selectedIS, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				this.setText(selectedSS);				
			} else {
				this.setText(selectedText);
			}			
			// Only the text color changes; the shadow color fields are not applied here.
			this.setTextColor(selectedTextColor);
			this.setBackgroundDrawable(selectedBackground);
		} else if (unselectedText != null) {
			// also used when selected but no selected text has been set
			if (bookmarkImage != null) {
				Spannable unselectedSS = new SpannableString("  " + unselectedText);
				ImageSpan unselectedIS = new ImageSpan(bookmarkImage, ImageSpan.ALIGN_BASELINE);
				unselectedSS.setSpan(unselectedIS, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				this.setText(unselectedSS);
			} else {
				this.setText(unselectedText);
			}			
			this.setTextColor(textColor);
			this.setBackgroundDrawable(unselectedBackground);
		}
	}
	
	/**
	 * Reports the flag kept by setSelected, which is separate from the View's own selected state.
	 */
	public boolean selected() {
		return selected;
	}	
	
}
