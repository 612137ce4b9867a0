/*
 * Supplies the two colours that AbstractPathOverlaysCreator alternates between for route-data or
 * sail-data paths, leaving point spacing and segment splitting to the base class.
 */
package sk.elradex.nawi.trial.utils;

import android.content.Context;

import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.data.SailData;

public class AlterPathOverlaysCreator extends AbstractPathOverlaysCreator {

    public AlterPathOverlaysCreator(Context context, PrefsValues prefsValues, int pathStrokeWidth, RouteData routeData){
        super(context, prefsValues, pathStrokeWidth, routeData);
        // Colours must be set here because the base constructors leave them at 0; evenColor paints
        // the first segment, since even starts true.
        evenColor = context.getResources().getColor(R.color.my_lightorange_transp_color);
        color = context.getResources().getColor(R.color.my_yellow_transp_color);
    }

    public AlterPathOverlaysCreator(Context context, PrefsValues prefsValues, SailData sailData, int pathStrokeWidth){
        super(context, prefsValues, sailData, pathStrokeWidth);
        evenColor = context.getResources().getColor(R.color.my_lightorange_transp_color);
        color = context.getResources().getColor(R.color.my_yellow_transp_color);
    }
}
