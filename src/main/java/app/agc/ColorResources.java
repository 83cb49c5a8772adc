/*
 * Maps a palette index to a color resource id and picks black or white as the color to draw on top
 * of that palette color. colorResIds is the lookup table, filled once when the class loads, with
 * the id from paletteColorN stored at index N. getColorResId reads that table, and
 * getContrastColor builds on it: it turns the id into text through the Context, parses the text as
 * a color and decides from the color's HSV brightness. Both methods accept the same index range, 0
 * to 139.
 */
package app.agc;

import android.content.Context;
import android.graphics.Color;

import com.altaria.android.ims.call.ImsTypeHolder.ColorIds;

public class ColorResources {
	/**
	 * Holds 140 boxed ids in index order. Because the field is public, a slot written elsewhere
	 * changes what both lookup methods return.
	 */
	public static final Integer[] colorResIds = {
		ColorIds.paletteColor0(),
		ColorIds.paletteColor1(),
		ColorIds.paletteColor2(),
		ColorIds.paletteColor3(),
		ColorIds.paletteColor4(),
		ColorIds.paletteColor5(),
		ColorIds.paletteColor6(),
		ColorIds.paletteColor7(),
		ColorIds.paletteColor8(),
		ColorIds.paletteColor9(),
		ColorIds.paletteColor10(),
		ColorIds.paletteColor11(),
		ColorIds.paletteColor12(),
		ColorIds.paletteColor13(),
		ColorIds.paletteColor14(),
		ColorIds.paletteColor15(),
		ColorIds.paletteColor16(),
		ColorIds.paletteColor17(),
		ColorIds.paletteColor18(),
		ColorIds.paletteColor19(),
		ColorIds.paletteColor20(),
		ColorIds.paletteColor21(),
		ColorIds.paletteColor22(),
		ColorIds.paletteColor23(),
		ColorIds.paletteColor24(),
		ColorIds.paletteColor25(),
		ColorIds.paletteColor26(),
		ColorIds.paletteColor27(),
		ColorIds.paletteColor28(),
		ColorIds.paletteColor29(),
		ColorIds.paletteColor30(),
		ColorIds.paletteColor31(),
		ColorIds.paletteColor32(),
		ColorIds.paletteColor33(),
		ColorIds.paletteColor34(),
		ColorIds.paletteColor35(),
		ColorIds.paletteColor36(),
		ColorIds.paletteColor37(),
		ColorIds.paletteColor38(),
		ColorIds.paletteColor39(),
		ColorIds.paletteColor40(),
		ColorIds.paletteColor41(),
		ColorIds.paletteColor42(),
		ColorIds.paletteColor43(),
		ColorIds.paletteColor44(),
		ColorIds.paletteColor45(),
		ColorIds.paletteColor46(),
		ColorIds.paletteColor47(),
		ColorIds.paletteColor48(),
		ColorIds.paletteColor49(),
		ColorIds.paletteColor50(),
		ColorIds.paletteColor51(),
		ColorIds.paletteColor52(),
		ColorIds.paletteColor53(),
		ColorIds.paletteColor54(),
		ColorIds.paletteColor55(),
		ColorIds.paletteColor56(),
		ColorIds.paletteColor57(),
		ColorIds.paletteColor58(),
		ColorIds.paletteColor59(),
		ColorIds.paletteColor60(),
		ColorIds.paletteColor61(),
		ColorIds.paletteColor62(),
		ColorIds.paletteColor63(),
		ColorIds.paletteColor64(),
		ColorIds.paletteColor65(),
		ColorIds.paletteColor66(),
		ColorIds.paletteColor67(),
		ColorIds.paletteColor68(),
		ColorIds.paletteColor69(),
		ColorIds.paletteColor70(),
		ColorIds.paletteColor71(),
		ColorIds.paletteColor72(),
		ColorIds.paletteColor73(),
		ColorIds.paletteColor74(),
		ColorIds.paletteColor75(),
		ColorIds.paletteColor76(),
		ColorIds.paletteColor77(),
		ColorIds.paletteColor78(),
		ColorIds.paletteColor79(),
		ColorIds.paletteColor80(),
		ColorIds.paletteColor81(),
		ColorIds.paletteColor82(),
		ColorIds.paletteColor83(),
		ColorIds.paletteColor84(),
		ColorIds.paletteColor85(),
		ColorIds.paletteColor86(),
		ColorIds.paletteColor87(),
		ColorIds.paletteColor88(),
		ColorIds.paletteColor89(),
		ColorIds.paletteColor90(),
		ColorIds.paletteColor91(),
		ColorIds.paletteColor92(),
		ColorIds.paletteColor93(),
		ColorIds.paletteColor94(),
		ColorIds.paletteColor95(),
		ColorIds.paletteColor96(),
		ColorIds.paletteColor97(),
		ColorIds.paletteColor98(),
		ColorIds.paletteColor99(),
		ColorIds.paletteColor100(),
		ColorIds.paletteColor101(),
		ColorIds.paletteColor102(),
		ColorIds.paletteColor103(),
		ColorIds.paletteColor104(),
		ColorIds.paletteColor105(),
		ColorIds.paletteColor106(),
		ColorIds.paletteColor107(),
		ColorIds.paletteColor108(),
		ColorIds.paletteColor109(),
		ColorIds.paletteColor110(),
		ColorIds.paletteColor111(),
		ColorIds.paletteColor112(),
		ColorIds.paletteColor113(),
		ColorIds.paletteColor114(),
		ColorIds.paletteColor115(),
		ColorIds.paletteColor116(),
		ColorIds.paletteColor117(),
		ColorIds.paletteColor118(),
		ColorIds.paletteColor119(),
		ColorIds.paletteColor120(),
		ColorIds.paletteColor121(),
		ColorIds.paletteColor122(),
		ColorIds.paletteColor123(),
		ColorIds.paletteColor124(),
		ColorIds.paletteColor125(),
		ColorIds.paletteColor126(),
		ColorIds.paletteColor127(),
		ColorIds.paletteColor128(),
		ColorIds.paletteColor129(),
		ColorIds.paletteColor130(),
		ColorIds.paletteColor131(),
		ColorIds.paletteColor132(),
		ColorIds.paletteColor133(),
		ColorIds.paletteColor134(),
		ColorIds.paletteColor135(),
		ColorIds.paletteColor136(),
		ColorIds.paletteColor137(),
		ColorIds.paletteColor138(),
		ColorIds.paletteColor139(),
	};
	
	/**
	 * Indexes the table with no range check, so a value below 0 or above 139 throws
	 * ArrayIndexOutOfBoundsException; the Integer is unboxed, so a null slot would throw
	 * NullPointerException.
	 */
	public static int getColorResId(int his) {
		Integer resId = colorResIds[his];
		return resId.intValue();
	}
	
	/**
	 * The id is passed to getString, so it must name a string resource whose text Color.parseColor
	 * accepts, such as "#RRGGBB" or "#AARRGGBB"; text it cannot parse makes parseColor throw
	 * IllegalArgumentException, which this method does not catch.
	 */
	public static int getContrastColor(int his, Context context) {
		int colorId = getColorResId(his);
		
		String hexColor = context.getString(colorId);
		int backgroundColor = Color.parseColor(hexColor);
		
		// colorToHSV fills hue, saturation and value in that order; only value, at index 2 and in
		// the range 0 to 1, decides the result.
		float[] backgroundColorHsv = new float[3];
		Color.colorToHSV(backgroundColor, backgroundColorHsv);
		
		// Value is the largest of the red, green and blue channels divided by 255, and alpha plays
		// no part. For #FFFF00 it is 1.0, so black is returned; for #808080 it is 128/255, about
		// 0.50, so white is returned. The comparison is strict, so exactly 0.6 also yields white.
		if(backgroundColorHsv[2] > 0.6) {
			return Color.BLACK;
			
		} else {
			return Color.WHITE;
		}
	}
	
}
