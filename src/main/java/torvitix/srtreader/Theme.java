/*
 * Holds the current theme's colors and resource ids in static fields that views throughout the app
 * read. applyTheme fills them from resources for a theme index and sets the activity's style.
 * showStyled shows a dialog and adjusts its button order and background to suit the theme.
 */
package torvitix.srtreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class Theme {
	public static int 
		rowColor, rowAltColor, titleColor, highlightColor, buttonSelector,
		accentColor=Color.YELLOW,	themeStyle, backgroundRes, dialogTheme;
	/**
	 * Multiplies the HSV value and keeps hue and saturation; for example, a rate of 0.5 halves the
	 * brightness.
	 */
	public static int scaleBrightness(int color, float rate) {
		float hsv[]=new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2]*=rate;
		return Color.HSVToColor(hsv);
	}
	/**
	 * The background, dialog theme and accent are reset first, so leaving the gray theme clears
	 * its values; index 1 is dark, 2 is gray, and every other index falls back to light.
	 */
	public static void applyTheme(Activity activity, int themeIndex) {
		Resources r=activity.getResources();
		int style=R.style.AppTheme;
		backgroundRes=R.drawable.shp_round;
		dialogTheme=0;
		accentColor=Color.YELLOW;
		switch (themeIndex) {
		case 1:
			accentColor=scaleBrightness(Color.YELLOW, 0.3f);
			rowColor=r.getColor(R.color.color_row_dark);
			titleColor=r.getColor(R.color.color_mytitle_dark);
			highlightColor=r.getColor(R.color.color_highlight_dark);
			buttonSelector=R.drawable.button_selector_dark;
			style=R.style.AppThemeDark;
			themeStyle=R.style.AppThemeDark;
			break;
		case 2:
			accentColor=scaleBrightness(Color.YELLOW, 0.7f);
			rowColor=r.getColor(R.color.color_row_gray);
			titleColor=r.getColor(R.color.color_mytitle_gray);
			highlightColor=r.getColor(R.color.color_highlight_gray);
			buttonSelector=R.drawable.button_selector_gray;
			style=R.style.AppThemeGray;
			backgroundRes=R.drawable.shp_round_gray;
			themeStyle=R.style.AppThemeGray;
			dialogTheme=R.style.AppThemeGray;
			break;
		default:
			rowColor=r.getColor(R.color.color_row_light);
			titleColor=r.getColor(R.color.color_mytitle_light);
			highlightColor=r.getColor(R.color.color_highlight_light);
			buttonSelector=R.drawable.button_selector_light;
			themeStyle=R.style.AppTheme;
		}
		// Android applies setTheme only to views inflated after the call.
		activity.setTheme(style);
		// The alternate row color is derived after rowColor is set; at 0.96 it is 4% darker, so a
		// row with brightness 1.0 alternates with one at 0.96.
		rowAltColor=scaleBrightness(rowColor, 0.96f);
	}
	public static AlertDialog showStyled(AlertDialog dialog) {
		// The dialog is shown first so that its button and content views exist before the lookups
		// below.
		dialog.show();
		/* move the positive button to the end of its parent */
		Button button=dialog.findViewById(android.R.id.button1);
		if (button!=null && button.getVisibility()==View.VISIBLE) {
			ViewGroup parent=(ViewGroup)button.getParent();
			if (parent!=null) {
				// Removing the positive button and adding it back places it last among its
				// siblings.
				parent.removeView(button);
				parent.addView(button);
			}
		}

		if (Theme.dialogTheme!=0) {
			try {
				Resources r = AppGlobals.mainActivity.getResources();
				// Looks up the framework's "contentPanel" view by name and paints it with the
				// activity theme's colorBackground, but only when that attribute resolves to a
				// color; any exception leaves the dialog unchanged.
				int id = r.getIdentifier("contentPanel", "id", "android");
				View view = dialog.findViewById(id);
				if (view!=null) {
					TypedValue v=new TypedValue();
					AppGlobals.mainActivity.getTheme().resolveAttribute(android.R.attr.colorBackground, v, true);
					if (v.type>=TypedValue.TYPE_FIRST_COLOR_INT&&
							v.type<=TypedValue.TYPE_LAST_COLOR_INT) {
						view.setBackgroundColor(v.data);
					}
				}
			}
			catch (Exception ex) {}
		}
		return dialog;
	}
}
