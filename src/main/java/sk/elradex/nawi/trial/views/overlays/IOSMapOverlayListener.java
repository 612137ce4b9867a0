/*
 * Callbacks through which map overlays ask their host to refresh its view.
 */
package sk.elradex.nawi.trial.views.overlays;

public interface IOSMapOverlayListener {
	
	void updateView();

	void updateView(String logText);
	
	void updateView(int event);
	
}
