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
	 * @param heading
	 * @param bearingToTarget
	 * @return
	 */
	float updateData(float heading, float bearingToTarget);

}
