/*
 * Base for the navigation screens: a RelativeLayout that holds preferences and an IMapManager, and
 * hands listener registration, setup, location changes and every navigation reading on to that
 * manager. Subclasses supply getLastFix and the location-searching button. getMyLocation falls
 * back from that fix to saved preferences and then to the global last known location. The prepare*
 * helpers build the compass arrow and the magnetic-field label; the update* methods then toggle
 * their visibility, so each must run after its matching prepare.
 */
package sk.elradex.nawi.trial.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.data.LocationData;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;

public abstract class NavigateAbstractLayout extends RelativeLayout {

    protected IMapManager mArrowMapManager;
    protected CompassCircleView arrowView;
    protected PrefsValues mPrefsValues;
    protected TextView mMagneticFieldTV;

    protected ImageButton mLocationSearchingButton;

    /**
     * Holds the last getMyLocation result.
     */
    private Location myLocation;

    public NavigateAbstractLayout(Context context, IMapManager mArrowMapManager, PrefsValues mPrefsValues) {
        super(context);
        this.mPrefsValues = mPrefsValues;

        this.mArrowMapManager = mArrowMapManager;
    }

    public NavigateAbstractLayout(Context context, IMapManager mArrowMapManager, AttributeSet attrs, PrefsValues mPrefsValues) {
        super(context, attrs);
        this.mPrefsValues = mPrefsValues;
        this.mArrowMapManager = mArrowMapManager;
    }

    public NavigateAbstractLayout(Context context, IMapManager mArrowMapManager, AttributeSet attrs, int defStyle, PrefsValues mPrefsValues) {
        super(context, attrs, defStyle);
        this.mPrefsValues = mPrefsValues;
        this.mArrowMapManager = mArrowMapManager;
    }

    public void registerOverlayListener(IOSMapOverlayListener mOverlayListener) {
        mArrowMapManager.registerOverlayListener(mOverlayListener);
    }

    public void unregisterOverlayListener(IOSMapOverlayListener mOverlayListener) {
        mArrowMapManager.unregisterOverlayListener(mOverlayListener);
    }

    public void initValues() {
        mArrowMapManager.initValues();
    }

    public void updateValuesFromPrefs() {
        mArrowMapManager.updateValuesFromPrefs();
    }

    /**
     * The lifecycle hooks are empty here; subclasses override what they need.
     */
    public void onStartActivity() {
    }

    public void onStopActivity() {
    }

    public void onDestroyActivity() {
    }

    public void onLocationChanged() {
        // Passes getMyLocation's result, so the manager gets the saved or global location when no
        // fix exists yet.
        mArrowMapManager.onLocationChanged(getMyLocation());
    }

    /**
     * Stores the new full-size view in arrowView and registers it with the manager; isEcoMode goes
     * to CompassCircleView unchanged.
     */
    CompassCircleView prepareArrowView(boolean isEcoMode){
        this.arrowView = new CompassCircleView(this.getContext(), isEcoMode);
        RelativeLayout.LayoutParams arrowViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        this.arrowView.setLayoutParams(arrowViewLayoutParams);

        mArrowMapManager.registerArrowView(arrowView);

        return arrowView;
    }

    /**
     * Orange label centred at the bottom, 10 px above the edge; updateMagneticFieldView fills and
     * toggles it.
     */
    TextView prepareMagneticFieldView() {

        this.mMagneticFieldTV = new TextView(this.getContext());
        this.mMagneticFieldTV.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewParams.setMargins(0, 0, 0, 10);
        this.mMagneticFieldTV.setLayoutParams(textViewParams);

        return this.mMagneticFieldTV;
    }

    abstract ImageButton prepareLocationSearchingBtnView();

    /**
     * Needs prepareLocationSearchingBtnView to have run first. The button's own visibility is
     * checked, not isShown, which also reflects ancestors, so a hidden layout still takes the
     * change.
     */
    public void updateLocationSearchingBtnView(boolean isShown) {
        if (isShown) {
            if (this.mLocationSearchingButton.getVisibility() != VISIBLE) {
                this.mLocationSearchingButton.setVisibility(VISIBLE);
            }
        } else {
            if (this.mLocationSearchingButton.getVisibility() == VISIBLE) {
                this.mLocationSearchingButton.setVisibility(INVISIBLE);
            }
        }
    }

    public void updateMagneticFieldView() {
        // A strength of 0 or below hides the label; otherwise it is shown with the value and the
        // µT unit. Visibility is only set when it changes.
        if (mArrowMapManager.getMagneticFieldStrength() > 0) {
            if (this.mMagneticFieldTV.getVisibility() != VISIBLE) {
                this.mMagneticFieldTV.setVisibility(VISIBLE);
            }
            this.mMagneticFieldTV.setText("Magnetic Field " + mArrowMapManager.getMagneticFieldStrength() + " \u00b5T");
        } else {
            if (this.mMagneticFieldTV.getVisibility() == VISIBLE) {
                this.mMagneticFieldTV.setVisibility(INVISIBLE);
            }
        }
    }

    public void onForceToNextLoc(LocationData nextLocation) {
        mArrowMapManager.doOnRecalculate(nextLocation, false);
    }

    public Location getMyLocation() {
        myLocation = getLastFix();
        if (myLocation == null) {
            // getCurrentLocation receives null here, since this branch runs only when myLocation
            // is null.
            myLocation = mPrefsValues.getCurrentLocation(myLocation);
        }
        if (myLocation == null) {
            myLocation = Globals.getInstance().getLastKnownLocation();
        }
        return myLocation;
    }

    /**
     * Latest fix from the subclass's own location source; may be null.
     */
    protected abstract Location getLastFix();

    public int getDisplayedOrientation() {
        return mArrowMapManager.getDisplayedOrientation();
    }

    public Location getCurrentLocation() {
        return mArrowMapManager.getCurrentLocation();
    }

    public float getCurrentLocationBearing() {
        return mArrowMapManager.getCurrentLocationBearing();
    }

    public float getBearingToTargetLoc() {
        return mArrowMapManager.getBearingToTargetLoc();
    }

    public double getTeslaXYZ() {
        return mArrowMapManager.getTeslaXYZ();
    }

    public float getTeslaGeoField() {
        return mArrowMapManager.getTeslaGeoField();
    }

    public Boolean isNextTargetToLeft() {
        return mArrowMapManager.isNextTargetToLeft();
    }

}
