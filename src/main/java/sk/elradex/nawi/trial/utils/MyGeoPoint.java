/*
 * Mutable holder for two boxed integer coordinates, latE6 and lngE6, both null until set.
 */
package sk.elradex.nawi.trial.utils;

public class MyGeoPoint {

	Integer latE6 = null;
	Integer lngE6 = null;
	
	

	public Integer getLatE6() {
		return latE6;
	}

	public void setLatE6(Integer latE6) {
		this.latE6 = latE6;
	}

	public Integer getLngE6() {
		return lngE6;
	}

	public void setLngE6(Integer lngE6) {
		this.lngE6 = lngE6;
	}
}
