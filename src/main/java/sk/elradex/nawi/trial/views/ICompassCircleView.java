package sk.elradex.nawi.trial.views;

/**
 * Arrow view containing a compass over image.
 */
public interface ICompassCircleView {

	// ===========================================================
	// Methods
	// ===========================================================
	
	/**
	 * Updates the values in ArrowView
	 * @param currentLocBearing
	 * @param accuracy
	 * @return
	 */
	float updateData(float currentLocBearing, float accuracy);

}
