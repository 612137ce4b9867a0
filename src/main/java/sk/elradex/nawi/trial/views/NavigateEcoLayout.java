/*
 * Lightweight navigation screen with no map: it shows the eco-mode compass arrow, the
 * magnetic-field label and the location-searching button, and takes fixes straight from an
 * IMyLocationProvider. Each constructor builds the views at once. onStartActivity starts the
 * provider with this layout as its consumer, and onLocationChanged stores each fix for getLastFix
 * and asks the registered overlay listener to redraw.
 */
package sk.elradex.nawi.trial.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.data.ToastTypeEnum;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;

public class NavigateEcoLayout extends NavigateAbstractLayout implements IMyLocationConsumer {
    /**
     * Set in the constructors; disableMyLocation checks it for null before stopping.
     */
    public IMyLocationProvider mMyLocationProvider;
    /**
     * Only the last registered listener is kept; location updates call its updateView.
     */
    private IOSMapOverlayListener mOverlayListener;
    /**
     * Latest fix, seeded from the provider's last known location when it starts.
     */
    private Location mLocation;

    public NavigateEcoLayout(Context context, IMapManager mArrowMapManager, IMyLocationProvider mMyLocationProvider) {
        super(context, mArrowMapManager, Globals.getInstance().getPrefsValues());
        this.mMyLocationProvider = mMyLocationProvider;
        initLayout();
    }

    public NavigateEcoLayout(Context context, ArrowMapManager mArrowMapManager, AttributeSet attrs, int defStyle, IMyLocationProvider mMyLocationProvider) {
        super(context, mArrowMapManager, attrs, defStyle, Globals.getInstance().getPrefsValues());
        this.mMyLocationProvider = mMyLocationProvider;
        initLayout();
    }

    public NavigateEcoLayout(Context context, ArrowMapManager mArrowMapManager, AttributeSet attrs, IMyLocationProvider mMyLocationProvider) {
        super(context, mArrowMapManager, attrs, Globals.getInstance().getPrefsValues());
        this.mMyLocationProvider = mMyLocationProvider;
        initLayout();
    }

    @Override
    public void onStartActivity() {
        // Starts the provider before the superclass hook runs.
        enableMyLocation();
        super.onStartActivity();
    }

    @Override
    public void onStopActivity() {
        super.onStopActivity();
    }

    @Override
    public void registerOverlayListener(IOSMapOverlayListener mOverlayListener) {
        super.registerOverlayListener(mOverlayListener);
        this.mOverlayListener = mOverlayListener;
    }

    private void initLayout() {

        // true selects eco mode for the arrow; the order of addView sets drawing order, so the
        // button lands on top.
        this.addView(prepareArrowView(true));
        this.addView(prepareMagneticFieldView());
        this.addView(prepareLocationSearchingBtnView());
    }

    public boolean enableMyLocation() {
        boolean result = mMyLocationProvider.startLocationProvider(this);
        // A false result leaves mLocation unchanged.
        if (result) {
            mLocation = mMyLocationProvider.getLastKnownLocation();
        }

        return result;
    }

    public void disableMyLocation() {
        if (mMyLocationProvider != null) {
            mMyLocationProvider.stopLocationProvider();
        }
    }

    @Override
    public void onLocationChanged(Location location, IMyLocationProvider myLocationProvider) {
        mLocation = location;
        // Without a listener the fix is only stored; with one, updateView gets 0 on each fix.
        if (mOverlayListener != null) {
            mOverlayListener.updateView(0);
        }
    }

    @Override
    protected Location getLastFix() {
        return mLocation;
    }

    @Override
    ImageButton prepareLocationSearchingBtnView() {
        this.mLocationSearchingButton = new ImageButton(this.getContext());
        this.mLocationSearchingButton.setImageResource(R.drawable.ic_device_location_searching);
        this.mLocationSearchingButton.getBackground().setAlpha(0);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // This button sits a fixed 5 px from the top-left corner, unlike the map layout's button
        // whose margin depends on screen size.
        buttonLayoutParams.setMargins(5, 5, 0, 0);

        this.mLocationSearchingButton.setLayoutParams(buttonLayoutParams);
        this.mLocationSearchingButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonUtils.showToast(getContext(), "Location searching", ToastTypeEnum.INFO);
            }
        });

        return this.mLocationSearchingButton;
    }

}
