/*
 * Adds to AbstractPathOverlaysCreator only a color choice. Each of the three constructors passes
 * its arguments to the matching superclass constructor, then sets evenColor to the light orange
 * color resource and color to yellow.
 */
package sk.elradex.nawi.trial.utils;

import android.content.Context;
import android.graphics.Color;

import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.data.SailData;

public class OptimalPathOverlaysCreator extends AbstractPathOverlaysCreator {

	public OptimalPathOverlaysCreator(Context context, PrefsValues prefsValues, int strokeWidth) {
		super(context, prefsValues, strokeWidth);
		
		// These run after the superclass constructor returns, so they replace any colors that
		// constructor assigned.
		evenColor = context.getResources().getColor(R.color.my_lightorange_color);
		color = Color.YELLOW;
	}

	public OptimalPathOverlaysCreator(Context context, PrefsValues prefsValues, int strokeWidth,
			RouteData routeData) {
		super(context, prefsValues, strokeWidth, routeData);
		
		evenColor = context.getResources().getColor(R.color.my_lightorange_color);
		color = Color.YELLOW;
	}

	public OptimalPathOverlaysCreator(Context context, PrefsValues prefsValues, SailData sailData,
			int strokeWidth) {
		super(context, prefsValues, sailData, strokeWidth);
		
		evenColor = context.getResources().getColor(R.color.my_lightorange_color);
		color = Color.YELLOW;
	}
	
	

}
