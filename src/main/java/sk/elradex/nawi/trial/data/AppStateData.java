/*
 * Bundles one calculation state with a pair of routes, an optimal one and an alternative one, as a
 * plain mutable holder.
 */
package sk.elradex.nawi.trial.data;

public class AppStateData {

	private AppStateEnum appState;
	
	private RouteData optimalRouteData;
	
	private RouteData alterRouteData;

	
	public AppStateData(AppStateEnum appState, RouteData optimalRouteData,
			RouteData alterRouteData) {
		super();
		this.appState = appState;
		this.optimalRouteData = optimalRouteData;
		this.alterRouteData = alterRouteData;
	}

	/**
	 * Swaps the optimal and alternative routes so the alternative becomes optimal. With no
	 * alternative (null) nothing changes, so the optimal route is never replaced by null. Calling
	 * it twice restores the original order.
	 */
	public void switchRouteData() {
		if (alterRouteData != null) {
			RouteData tempOptimalRouteData = optimalRouteData;
			optimalRouteData = alterRouteData;
			alterRouteData = tempOptimalRouteData;
		}
	}
	
	public AppStateEnum getAppState() {
		return appState;
	}

	public void setAppState(AppStateEnum appState) {
		this.appState = appState;
	}

	public RouteData getOptimalRouteData() {
		return optimalRouteData;
	}

	public void setOptimalRouteData(RouteData optimalRouteData) {
		this.optimalRouteData = optimalRouteData;
	}

	public RouteData getAlterRouteData() {
		return alterRouteData;
	}

	public void setAlterRouteData(RouteData alterRouteData) {
		this.alterRouteData = alterRouteData;
	}
	
}
