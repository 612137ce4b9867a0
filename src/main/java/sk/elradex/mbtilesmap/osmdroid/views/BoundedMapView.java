package sk.elradex.mbtilesmap.osmdroid.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.Scroller;

import microsoft.mappoint.TileSystem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

/**
 * BoundedMapView is a map extension to offer zooming and restricting scrolling
 * area.
 */
public class BoundedMapView extends MapView {

	protected Rect mScrollableAreaLimit;
	protected BoundingBoxE6 box;

	/***************************************************************
	 * public methods
	 *******************************************************/

	public BoundedMapView(Context context, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider) {
		super(context, aTileProvider.getTileSource().getTileSizePixels(), resourceProxy, aTileProvider);
	}

	/**
	 * Set the bounding box of the scrollable area of the map in latitude and
	 * longitude. Pass null to remove scrolling limit.
	 * 
	 * @param boundingBox
	 */
	@Override
	public void setScrollableAreaLimit(BoundingBoxE6 boundingBox) {
		// Limits are stored as pixels at zoom 22, so scrollTo can get any lower zoom with a right
		// shift by (22 - zoom). For example, x = 4096 at zoom 22 becomes 4096 >> 10 = 4 at zoom
		// 12.
		int worldSize_2 = TileSystem.MapSize(MAXIMUM_ZOOMLEVEL) / 2;
		if (boundingBox == null) {
			mScrollableAreaLimit = null;
		} else {
			Point topLeft = TileSystem.LatLongToPixelXY(boundingBox.getLatNorthE6() / 1E6, boundingBox.getLonWestE6() / 1E6, MAXIMUM_ZOOMLEVEL, null);

			// Moves the origin from the top-left corner to the world centre.
			topLeft.offset(-worldSize_2, -worldSize_2);
			Point bottomRight = TileSystem.LatLongToPixelXY(boundingBox.getLatSouthE6() / 1E6, boundingBox.getLonEastE6() / 1E6, MAXIMUM_ZOOMLEVEL, null);
			bottomRight.offset(-worldSize_2, -worldSize_2);
			// pixel coordinates at zoom level 22, shifted so that the world
			// centre is 0, 0 (as in the map view scroll coordinates)
			this.mScrollableAreaLimit = new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);

		}
	}

	/**
	 * Overridden to limit the scrolling to <code>mScrollableAreaLimit</code>.
	 */
	@Override
	public void scrollTo(int x, int y) {
		// x wraps around by whole world widths, so the map repeats horizontally. y is clamped to
		// the world's top and bottom edges.
		int worldSize_2 = TileSystem.MapSize(getZoomLevel(true)) / 2;
		while (x < -worldSize_2)
			x += worldSize_2 * 2;
		while (x > worldSize_2)
			x -= worldSize_2 * 2;
		if (y < -worldSize_2)
			y = -worldSize_2;
		if (y > worldSize_2)
			y = worldSize_2;

		if (mScrollableAreaLimit != null) {
			// this means we can restrict scroll
			int zoomDiff = MAXIMUM_ZOOMLEVEL - getZoomLevel();
			// An arithmetic shift keeps the sign of west and north values, rounding toward
			// negative infinity.
			int minX = mScrollableAreaLimit.left >> zoomDiff;
			int minY = mScrollableAreaLimit.top >> zoomDiff;
			int maxX = mScrollableAreaLimit.right >> zoomDiff;
			int maxY = mScrollableAreaLimit.bottom >> zoomDiff;
			// now, let's check if we are inside 'rectangle'
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;

			if (y < minY)
				y = minY;
			else if (y > maxY)
				y = maxY;
		}
		super.scrollTo(x, y);
		// Listeners receive the wrapped and clamped coordinates, not the requested ones.
		if (this.mListener != null) {
			final ScrollEvent event = new ScrollEvent(this, x, y);
			this.mListener.onScroll(event);
		}
	}

	@Override
	public void computeScroll() {
		final Scroller mScroller = getScroller();
		final int mZoomLevel = this.getZoomLevel(false);
		// When the scroller finishes, the current zoom level is committed. Scroll steps are
		// applied only while no zoom animation is moving toward a different level.
		if (mScroller.computeScrollOffset()) {
			if (mScroller.isFinished()) {
				this.getController().setZoom(mZoomLevel);
			} else {
				final int targetZoomLevel = getZoomLevel();
				if (targetZoomLevel == mZoomLevel) {
					this.scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				}
			}
			postInvalidate(); // Keep on drawing until the animation has
								// finished.
		}
	}

}
