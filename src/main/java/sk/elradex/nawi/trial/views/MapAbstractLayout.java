/*
 * Builds the shared map screen: an osmdroid MapView fed by an MBTiles file from external storage,
 * plus location, compass and scale-bar overlays, an attribution button and a re-center button.
 * initLayout must run first, because it resolves the map file, creates the MBTileProvider and the
 * MapView, configures the view and adds it with the credit button; the other members then rely on
 * mapView and myLocationOverlay. onMeasure rescales the scale-bar offset and every path stroke to
 * the measured size. Location calls delegate to the location overlay and keep the zoom level in
 * preferences, and the layout registers the tile provider's broadcast receivers through its own
 * Context.
 */
package sk.elradex.nawi.trial.views;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

import sk.elradex.mbtilesmap.osmdroid.overlays.MyCompassOverlay;
import sk.elradex.mbtilesmap.osmdroid.overlays.MyScaleBarOverlay;
import sk.elradex.mbtilesmap.osmdroid.tileprovider.MBTileProvider;
import sk.elradex.mbtilesmap.osmdroid.views.CompassOrientationProvider;
import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.app.WebViewActivity;
import sk.elradex.nawi.trial.data.ToastTypeEnum;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;
import sk.elradex.nawi.trial.views.overlays.MyLocationMapOverlay;

/**
 * The prepare* helpers create their overlay only on the first call and return that same instance
 * afterwards; iconOverlay reaches the map only if it is set before prepareMapView runs.
 */
public abstract class MapAbstractLayout extends NavigateAbstractLayout implements IRegisterReceiver {

    protected Button mCreditLinkButton;
    protected MapView mapView;
    /**
     * When true, tapping the center button also turns follow mode back on; set through
     * setFollowLocationOnCenter.
     */
    protected boolean followLocationOnCenter;
    protected ImageButton mCenterLocationButton;
    protected ItemizedIconOverlay<OverlayItem> iconOverlay;
    /**
     * Path overlays whose stroke width onMeasure keeps in step with the view size; clearPaths
     * takes them off the map but leaves them in this list.
     */
    protected ArrayList<PathOverlay> myPathOverlays;
    protected MyCompassOverlay myCompassOverlay;
    protected MyScaleBarOverlay myScaleBarOverlay;
    /**
     * Starts at 5 in initLayout and becomes 1.5% of the smaller measured side on each measure
     * pass.
     */
    protected int paintStrokeWidth;
    /**
     * Holds the last result of getMyLocationPoint.
     */
    protected GeoPoint myGeoPoint;

    /**
     * Reads tiles from the chosen .mbtiles file; onDestroyActivity closes its database.
     */
    protected MBTileProvider provider;
    protected DefaultResourceProxyImpl resProxy;
    protected MyLocationMapOverlay myLocationOverlay;

    /**
     * Preferences always come from the Globals singleton here, whereas NavigateAbstractLayout's
     * constructors take them as a parameter.
     */
    public MapAbstractLayout(Context context, IMapManager mArrowMapManager) {
        super(context, mArrowMapManager, Globals.getInstance().getPrefsValues());
    }

    public MapAbstractLayout(Context context, IMapManager mArrowMapManager, AttributeSet attrs) {
        super(context, mArrowMapManager, attrs, Globals.getInstance().getPrefsValues());

    }

    public MapAbstractLayout(Context context, IMapManager mArrowMapManager, AttributeSet attrs, int defStyle) {
        super(context, mArrowMapManager, attrs, defStyle, Globals.getInstance().getPrefsValues());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Pins the scale bar 10 px from the left and 10 px plus 1.5 text heights above the map
        // bottom, e.g. a 1000 px tall map with 20 px text gives y = 1000 - 10 - 30 = 960.
        myScaleBarOverlay.setScaleBarOffset(10f, mapView.getMeasuredHeight() - 10 - (int) (myScaleBarOverlay.getTextPaint().getTextSize() * 1.5));
        // Example: a 720 x 1280 spec gives min 720 × 0.015 = 10.8, truncated to 10 px.
        paintStrokeWidth = (int) ((Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec)) * 0.015));

        // paintStrokeWidth je proporcni velikosti plochy, dle ktere se vypocita
        // sirka tahu kresleni cesty
        for (PathOverlay paths : myPathOverlays) {
            paths.getPaint().setStrokeWidth(paintStrokeWidth);
        }

        // Redraws so the new offset and stroke widths show at once.
        this.mapView.invalidate();
    }

    @Override
    public void onDestroyActivity() {
        // Releases the MBTiles database and drops cached tiles when the hosting activity is
        // destroyed.
        provider.closeDatabase();
        this.mapView.getTileProvider().clearTileCache();
    }

    @Override
    protected Location getLastFix() {
        // Feeds NavigateAbstractLayout.getMyLocation; a null here makes it fall back to
        // preferences and then to the global last known location.
        return myLocationOverlay.getLastFix();
    }

    /**
     * Order matters: initMapTiles creates mapView, which prepareMapView then configures, and the
     * credit button is added after the map so it draws on top. Throws when no map file can be
     * found.
     */
    protected void initLayout() throws Exception {

        // Created before any measure pass, since onMeasure iterates it.
        myPathOverlays = new ArrayList<PathOverlay>();
        paintStrokeWidth = 5;
        initMapTiles();
        prepareMapView();
        this.addView(mapView);
        this.mapView.invalidate();
        this.addView(prepareCreditLinkBtnView());

    }

    /**
     * The annotation only covers the setLayerType call, which the SDK check below keeps away from
     * older devices.
     */
    @TargetApi(11)
    protected void prepareMapView() {
        RelativeLayout.LayoutParams mapViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        this.mapView.setLayoutParams(mapViewLayoutParams);

        this.mapView.setBuiltInZoomControls(true);
        this.mapView.setMultiTouchControls(true);
        // Tiles come only from the local MBTiles file, so no network fetching.
        this.mapView.setUseDataConnection(false);
        this.mapView.getController().setZoom(mapView.getZoomLevel());

        // Only added if a subclass set it before this runs.
        if (iconOverlay != null) {
            this.mapView.getOverlays().add(iconOverlay);
        }

        // Creates the location overlay but does not add it to mapView's overlays here.
        prepareLocationOverlay();

        // od API 11 se mapa kresli do softwarove vrstvy
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

    /**
     * Lazily creates the location overlay once; later calls return the same instance.
     */
    protected MyLocationMapOverlay prepareLocationOverlay() {
        if (myLocationOverlay == null) {
            myLocationOverlay = new MyLocationMapOverlay(this.getContext(), null, this.mapView, null, null);

        }
        return myLocationOverlay;
    }

    /**
     * Creation and the first offset happen once, but the unit choice is re-applied on every call
     * so a changed preference takes effect. The first offset sits at 35% of the screen height,
     * e.g. 560 px on a 1600 px display, until onMeasure moves it to the map bottom.
     */
    protected MyScaleBarOverlay prepareScaleBarOverlay() {
        if (myScaleBarOverlay == null) {
            myScaleBarOverlay = new MyScaleBarOverlay(this.getContext());
            myScaleBarOverlay.setEnableAdjustLength(true);

            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            int screenHeight = displayMetrics.heightPixels;
            myScaleBarOverlay.setScaleBarOffset(10f, (int) (screenHeight * 0.35));
        }
        if (mPrefsValues.useMetricUnits()) {
            myScaleBarOverlay.setMetric();
        } else {
            myScaleBarOverlay.setNautical();
        }

        return myScaleBarOverlay;
    }

    /**
     * Creates the compass overlay once with its own orientation provider and turns the compass on
     * right away.
     */
    protected MyCompassOverlay prepareCompassOverlay() {
        if (myCompassOverlay == null) {

            CompassOrientationProvider internalCompassOrientationProvider = new CompassOrientationProvider(this.getContext());
            myCompassOverlay = new MyCompassOverlay(this.getContext(), internalCompassOrientationProvider, mapView);
            myCompassOverlay.enableCompass(internalCompassOrientationProvider);
        }
        return myCompassOverlay;
    }

    @Override
    ImageButton prepareLocationSearchingBtnView() {

        WindowManager windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The radius is 20 unless the shorter screen side exceeds 350 px, then side / 38 in
        // integer division; e.g. 720 gives 18 and a left margin of 108 px, while 350 or less gives
        // 120 px.
        int compassFrameW = Math.min(display.getWidth(), display.getHeight());
        float compassRadius = 20;
        if (compassFrameW > 350) {
            compassRadius = compassFrameW / 38;
        }


        this.mLocationSearchingButton = new ImageButton(this.getContext());
        this.mLocationSearchingButton.setImageResource(R.drawable.ic_device_location_searching);
        // Alpha 0 hides the button background so only the icon shows.
        this.mLocationSearchingButton.getBackground().setAlpha(0);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        buttonLayoutParams.setMargins((int) compassRadius * 6, 0, 0, 0);

        this.mLocationSearchingButton.setLayoutParams(buttonLayoutParams);
        this.mLocationSearchingButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonUtils.showToast(getContext(), "Location searching", ToastTypeEnum.INFO);
            }
        });

        return this.mLocationSearchingButton;
    }

    private void initMapTiles() throws Exception {

        resProxy = new DefaultResourceProxyImpl(this.getContext().getApplicationContext());
        String mapsExternalFolder = "/Nawi/Maps";

        // Without mounted external storage the folder stays the root-level path /Nawi/Maps.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mapsExternalFolder = Environment.getExternalStorageDirectory() + mapsExternalFolder;
        }

        String fileName = mPrefsValues.getUserMapsFileName();
        File myFile;
        // A null user file name means no user map is chosen.
        if (fileName == null) {
            fileName = mPrefsValues.getSystemMapsFileName();
            myFile = prepareMapFile(mapsExternalFolder + "/World", fileName);
        } else {
            String dir = mPrefsValues.getUserMapsFilePath();
            myFile = prepareMapFile(mapsExternalFolder + dir, fileName);
            // The fallback looks for the system map in "/World", as the branch above does.
            // Clearing the user file name makes later starts go straight to the system map.
            if (myFile == null || !myFile.exists()) {
                fileName = mPrefsValues.getSystemMapsFileName();
                myFile = prepareMapFile(mapsExternalFolder + "/World", fileName);
                mPrefsValues.setUserMapsFileName(null);
            }
        }
        // Fails when neither file exists; initLayout passes the exception on with the localized
        // loading error.
        if (myFile == null || !myFile.exists()) {
            throw new Exception(this.getContext().getResources().getString(R.string.error_map_loading));
        }

        // Detaches a provider left from an earlier call before replacing it.
        if (provider != null) {
            this.provider.detach();
        }
        provider = new MBTileProvider(this, myFile);
        // The MapView takes its tile size from what the MBTiles source reports.
        this.mapView = new MapView(this.getContext().getApplicationContext(), this.provider.getTileSource().getTileSizePixels(), this.resProxy, this.provider);
    }

    /**
     * Appends the .mbtiles extension; an empty name returns null, which callers treat like a
     * missing file. Example: folder /sdcard/Nawi/Maps/World and name base give
     * /sdcard/Nawi/Maps/World/base.mbtiles.
     */
    private static File prepareMapFile(String mapsExternalFolder, String fileName) {
        File myFile = null;
        if (!fileName.equals("")) {
            fileName = fileName + ".mbtiles";
            myFile = new File(mapsExternalFolder, fileName);
        }
        return myFile;
    }

    private Button prepareCreditLinkBtnView() {

        this.mCreditLinkButton = new Button(this.getContext());
        this.mCreditLinkButton.setText("\u00a9 OpenStreetMap");
        this.mCreditLinkButton.setTextSize(12);
        this.mCreditLinkButton.setTextColor(getResources().getColor(android.R.color.black));
        this.mCreditLinkButton.getBackground().setAlpha(0);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                60);

        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayoutParams.setMargins(0, 0, 0, 0);

        this.mCreditLinkButton.setLayoutParams(buttonLayoutParams);
        this.mCreditLinkButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent creditintent = new Intent(getContext(),
                        WebViewActivity.class);
                // WebViewActivity reads the address under the extra key "url"; it is passed
                // without a scheme.
                creditintent.putExtra("url", "www.openstreetmap.org/copyright");
                getContext().startActivity(creditintent);
            }
        });

        return this.mCreditLinkButton;
    }

    /**
     * Inflated without a parent, so the layout params set below are the only ones it gets.
     */
    protected ImageButton prepareCenterLocationBtnView() {

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mCenterLocationButton = (ImageButton) inflater.inflate(R.layout.light_button, null);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayoutParams.setMargins(0, 10, 10, 0);

        this.mCenterLocationButton.setLayoutParams(buttonLayoutParams);
        this.mCenterLocationButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // getMyLocationPoint falls back from the overlay to preferences to the global last
                // location; follow mode comes back only when followLocationOnCenter is set, then
                // the button hides until showCenterButton.
                mapView.getController().animateTo(getMyLocationPoint());
                if (followLocationOnCenter) {
                    myLocationOverlay.enableFollowLocation();
                }
                hideCenterButtons();
            }
        });
        this.mCenterLocationButton.setImageResource(R.drawable.ic_device_access_location_found);

        return this.mCenterLocationButton;
    }

    @Override
    public void registerOverlayListener(IOSMapOverlayListener mOverlayListener) {
        // The listener goes both to the map manager, through the superclass, and to the location
        // overlay.
        super.registerOverlayListener(mOverlayListener);
        myLocationOverlay.registerOverlayListener(mOverlayListener);
    }

    @Override
    public void unregisterOverlayListener(IOSMapOverlayListener mOverlayListener) {
        super.unregisterOverlayListener(mOverlayListener);
        // The location overlay keeps the one listener registerOverlayListener gave it; it goes too.
        myLocationOverlay.registerOverlayListener(null);
    }

    public void enableMyLocation() {
        myLocationOverlay.enableMyLocation();
        // A stored zoom of 0 means none was saved, so the current zoom is kept; disableMyLocation
        // saves the zoom that this restores.
        this.mapView.getController().setZoom(mPrefsValues.getZoomLevel() == 0 ? this.mapView.getZoomLevel() : mPrefsValues.getZoomLevel());
    }

    public void disableMyLocation() {
        myLocationOverlay.disableMyLocation();
        mPrefsValues.setZoomLevel(this.mapView.getZoomLevel());//uloz zoom level
    }

    public void enableFollowLocation() {
        myLocationOverlay.enableFollowLocation();
        // Same zoom restore rule as enableMyLocation.
        this.mapView.getController().setZoom(mPrefsValues.getZoomLevel() == 0 ? this.mapView.getZoomLevel() : mPrefsValues.getZoomLevel());
    }

    public void disableFollowLocation() {
        myLocationOverlay.disableFollowLocation();
    }

    public GeoPoint getMyLocationPoint() {
        // Tries the overlay's live location, then the saved current point, then the global last
        // known location.
        myGeoPoint = myLocationOverlay.getMyLocation();
        if (myGeoPoint == null) {
            myGeoPoint = mPrefsValues.getCurrentPoint();
        }
        if (myGeoPoint == null) {
            myGeoPoint = new GeoPoint(Globals.getInstance().getLastKnownLocation());
        }
        return myGeoPoint;
    }

    public void showCenterButton() {
        // bringToFront lifts the button above the map view added earlier.
        mCenterLocationButton.bringToFront();
        mCenterLocationButton.setVisibility(View.VISIBLE);
    }

    protected void hideCenterButtons() {
        // INVISIBLE keeps the button's place in the layout.
        mCenterLocationButton.setVisibility(View.INVISIBLE);
    }

    public void setFollowLocationOnCenter(boolean value) {
        followLocationOnCenter = value;
    }

    public MapView getMapView() {
        return mapView;
    }

    public void clearPaths() {
        // Removes the paths from the map only; myPathOverlays still holds them, so onMeasure keeps
        // resizing them.
        for (PathOverlay paths : myPathOverlays) {
            mapView.getOverlays().remove(paths);
        }
    }

    public void setFixedLocation(Location fixedLocation) {
        myLocationOverlay.setFixedLocation(fixedLocation);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // IRegisterReceiver callbacks from the tile provider, which is built with this layout, go
        // through the view's Context.
        return this.getContext().registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        this.getContext().unregisterReceiver(receiver);
    }
}
