package sk.elradex.nawi.trial.utils;

import android.location.Location;

import java.math.BigDecimal;

import sk.elradex.nawi.trial.app.Constants;
import sk.elradex.nawi.trial.data.SailData;

/**
 * Searches for one turn point C between start A and destination B using polar-diagram speeds.
 * Throughout, Constants.INFINITE_TIME is the time of an unsailable or not yet found course.
 */
public class TurnLocNewCalculator {

	private SailData optimalSailData;
	private SailData alterSailData;
	
	private float directDistanceAB;

	private int counter;
	private int minAlpha;
	private float minTime;
	private int storedGama;
	private float storedDistAB;

	private float speedAC, speedCB;
	private int windCourseAC, windCourseCB;
	private float time, timeAC, timeCB;
	private float distanceAC, distanceCB;
	private int courseAC, courseCB;

	private float directSpeedAB;
	private float directTimeAB;
	
	private float minTime2;
	private int minAlpha2;
	private float storedDistAB2;
	private float storedSpeedAC2, storedSpeedCB2;
	private float storedTimeAC2, storedTimeCB2;
	private float storedDistanceAC2, storedDistanceCB2;	
	
	private float storedSpeedAC, storedSpeedCB;
	private float storedTimeAC, storedTimeCB;
	private float storedDistanceAC, storedDistanceCB;	

	public TurnLocNewCalculator() {
		init();
	}

	public void setDirectDistanceAB(float directDistanceAB) {
		this.directDistanceAB = directDistanceAB;
	}

	public void init() {
		directDistanceAB = 0.0f;
		counter = 0;
		minAlpha = 360;
		minTime = Constants.INFINITE_TIME;
		minTime2 = Constants.INFINITE_TIME;
		storedGama = 0;

		directSpeedAB = 0.0f;
		storedSpeedAC = 0.0f;
		storedSpeedCB = 0.0f;

		directTimeAB = 0.0f;
		storedDistAB = 0.0f;

		minAlpha2 = 0;		
		storedSpeedAC2 = 0.0f;
		storedSpeedCB2 = 0.0f;

		optimalSailData = null;
		alterSailData = null;
	}

	public int getCounter() {
		return counter;
	}
	
	public int getOptimalAlpha() {
		return minAlpha;
	}

	public int getAlterAlpha() {
		return minAlpha2;
	}	

	public int getStoredGama() {
		return storedGama;
	}

	public double getOptimalTime() {
		return Math.toDegrees(minTime);
	}

	public double getDirectTimeToDest() {
		return Math.toDegrees(directTimeAB);
	}

	public double getDirectSpeedToDest() {
		return directSpeedAB;
	}

	public double getSpeedToTurn() {
		return storedSpeedAC;
	}
	
	public double getSpeedTurnToDest() {
		return storedSpeedCB;
	}

	public SailData getOptimalSailData() {
		return optimalSailData;
	}
	
	public SailData getAlterSailData() {
		return alterSailData;
	}
	
    public Location findTurnLocation2(Location locA, Location locB, int alpha, int gama) {
    	
    	float bearingAB, bearingBA;
    	float bearingAC, bearingBC;
    	float beta;
    	
    	// A turn angle of 0 or 360 means sailing straight to B, so there is no turn point.
    	if (alpha == 0 || alpha == 360)
    		return null;

        bearingAB = locA.bearingTo(locB);
        bearingBA = locB.bearingTo(locA);
        
        // Example: bearingAB 90, alpha 20, gama 60 gives a first leg at 110 from A and beta 40, so
        // the line from B runs at 230. The legs meet south of AB, and the boat turns by gama (110
        // to 50) at C.
        bearingAC = CommonUtils.floatTo360(alpha + bearingAB);
        beta = gama - Math.abs(alpha);
        beta = CommonUtils.floatTo360(beta);
        
        // The sign of alpha picks the side of AB where C lies, so beta is added to or subtracted
        // from the back bearing.
        if (alpha < 0) {
        	bearingBC = CommonUtils.floatTo360(bearingBA + beta);
        } else {
        	bearingBC =  CommonUtils.floatTo360(bearingBA - beta);
        }

        return calculate(locA, bearingAC, locB, bearingBC);
    }

	/**
	 * Skuši najsť optimálnu polohu zvratu medzi polohou A a B. K dispozícii je:
	 * A (start - loď) B (cieľ) Zo začiatočného smeru A vedie lúč oproti smeru
	 * vetra Cez ramená gama sa dá dostať do bodu B pomocou riešenia priemetu
	 * trojuholníka ABC: 180-GAMA = ALFA1+ALFA2, pričom ALFA3 = ALFA2 (Vrcholový
	 * uhol rovnoramenného trojuholníka) a základňa BC je kolmá na vektor vetra.
	 * 
	 * @param distanceAB
	 *            - Vzdialenosť medzi polohou lode A a cieľovou polohou B
	 * @param gama
	 *            - Uhol ramien lúča oproti smeru vetra
	 * @param tau_0
	 *            - Smer k cieľovej polohe B v znázornení s y-os
	 * @param tau_v
	 *            - Smer vetra v znázornení s y-os
	 * @param windForce
	 *            - Veľkosť vetra
	 * @throws Exception
	 */
	public void findOptimalBearing(float distanceAB, int gama, float tau_0, int tau_v, int windForce)
			throws Exception {

		final int eta1 = 45;
		final int eta2 = 140;

		float eta = CommonUtils.bearingsAbsoluteDifference(tau_v, tau_0);

		// Only upwind (eta up to 45) and downwind (eta 140 or more) courses are searched. Between
		// them nothing is stored, and the results keep their previous values, the sentinels after
		// init.
		if (eta <= eta1) {
			findOptimalBearing2(distanceAB, gama, tau_0, tau_v, windForce);
		} else if (eta >= eta2) {
			// Downwind, every gama from 1 to 90 is tried, so the tack angle is searched as well as
			// the turn.
			for (int i = 1; i <= 90; i++) {
				// v oboch ramenách hľadaj
				findOptimalBearing2(distanceAB, i, tau_0, tau_v, windForce);
			}
		}
	}

	/**
	 * Hľadá optimálny uhol ALPHA zvratu postupne v ramenách gama
	 * 
	 * @param distanceAB
	 * @param gama
	 * @param tau_0
	 * @param tau_v
	 * @param windForce
	 * @throws Exception
	 */
	private void findOptimalBearing2(float distanceAB, int gama, float tau_0, int tau_v, int windForce)
			throws Exception {

		int loopCounter = gama;

		// The turn offset is limited to gama and never exceeds 90.
		if (gama < 90) {
			loopCounter = gama;
		} else {
			loopCounter = 90;
		}

		for (int i = -loopCounter; i <= loopCounter; i++) {

			counter = i;
			
			courseAC = Math.round(tau_0) + i;
			// Wind angle relative to the leg, used as the polar key. A missing key gives speed 0,
			// which becomes the infinite time below.
			windCourseAC = CommonUtils.intTo360(tau_v - courseAC);
			speedAC = Globals.getInstance().getPolarDiagram().getPolarDiagramValue(windForce, windCourseAC);

			// The second leg lies gama away from the first, on the side opposite to i.
			courseCB = i < 0 ? courseAC + gama : courseAC - gama;
			windCourseCB = CommonUtils.intTo360(tau_v - courseCB);
			speedCB = Globals.getInstance().getPolarDiagram().getPolarDiagramValue(windForce, windCourseCB);

			// Law of sines in triangle ABC, with |i| at A, gama-|i| at B and 180-gama at C.
			// Example: AB 10, gama 90, i 45 gives AC = CB = 7.07. i 0 gives AC = AB and CB = 0.
			distanceAC = (float) (distanceAB * Math.sin(Math.toRadians(gama - Math.abs(i))) / Math
					.sin(Math.toRadians(180 - gama)));
			timeAC = speedAC == 0 ? Constants.INFINITE_TIME : distanceAC / speedAC;

			distanceCB = (float) (distanceAB * Math.sin(Math.toRadians(Math.abs(i))) / Math
					.sin(Math.toRadians(180 - gama)));
			timeCB = speedCB == 0 ? Constants.INFINITE_TIME : distanceCB / speedCB;

			time = timeAC + timeCB;
			// Rounding to 6 decimals lets times that differ only in float noise pass the == test
			// in storeOptimalSolution.
			time = new BigDecimal(time).setScale(6, BigDecimal.ROUND_HALF_UP).floatValue();

			storeOptimalSolution(i, gama);
		}
	}	
	  
	/**
	 * Hľadá optimálny uhol ALPHA zvratu postupne v ramenách gama
	 * 
	 * @param i
	 * @param distanceAB
	 * @param gama
	 * @param tau_0
	 * @param tau_v
	 * @param windForce
	 * @throws Exception
	 */
	public void findOptimalBearing2(int i, float distanceAB, int gama, float tau_0, int tau_v, int windForce)
			throws Exception {

			// Same evaluation as the private overload, but for a single given offset i. Results go
			// through the same storeOptimalSolution.
			counter = i;
			
			courseAC = Math.round(tau_0) + i;
			windCourseAC = CommonUtils.intTo360(tau_v - courseAC);
			speedAC = Globals.getInstance().getPolarDiagram().getPolarDiagramValue(windForce, windCourseAC);

			courseCB = i < 0 ? courseAC + gama : courseAC - gama;
			windCourseCB = CommonUtils.intTo360(tau_v - courseCB);
			speedCB = Globals.getInstance().getPolarDiagram().getPolarDiagramValue(windForce, windCourseCB);

			distanceAC = (float) (distanceAB * Math.sin(Math.toRadians(gama - Math.abs(i))) / Math
					.sin(Math.toRadians(180 - gama)));
			timeAC = speedAC == 0 ? Constants.INFINITE_TIME : distanceAC / speedAC;

			distanceCB = (float) (distanceAB * Math.sin(Math.toRadians(Math.abs(i))) / Math
					.sin(Math.toRadians(180 - gama)));
			timeCB = speedCB == 0 ? Constants.INFINITE_TIME : distanceCB / speedCB;

			time = timeAC + timeCB;
			time = new BigDecimal(time).setScale(6, BigDecimal.ROUND_HALF_UP).floatValue();

			storeOptimalSolution(i, gama);
	}	
	
	/**
	 * Find direct speed to destination
	 * 
	 * @param distanceAB
	 * @param tau_0
	 * @param tau_v
	 * @param windForce
	 * @throws Exception
	 */
	public void findDirectSpeedToDest(float distanceAB, float tau_0, int tau_v, int windForce) throws Exception {

		int windCourseAB = (tau_v + 360 - Math.round(tau_0)) % 360;
		directSpeedAB = Globals.getInstance().getPolarDiagram().getPolarDiagramValue(windForce, windCourseAB);
		// A zero polar speed marks the direct course unsailable with the infinite time.
		directTimeAB = directSpeedAB == 0 ? Constants.INFINITE_TIME : distanceAB / directSpeedAB;
	}
	

	public double findSpeedInPolarDiagram(int tau_v, int tau_0, int windSpeed) throws Exception{
		int windCourseAB = (tau_v + 360 - tau_0) % 360;
		return Globals.getInstance().getPolarDiagram().getPolarDiagramValue(windSpeed, windCourseAB);
	}

	/**
	 * Uloží a prepíše najlepšie výsledky hľadania v ďaľších iteráciach
	 * 
	 * @param alpha
	 * @param gama
	 */
	private void storeOptimalSolution(int alpha, int gama) {
		
		// a solution as fast as the best one with the same gama becomes the alternative turn
		if (minTime == time && storedGama == gama) {
			// Among equally fast turns, the smaller |alpha| stays best and the other becomes the
			// alternative. With equal |alpha| (mirror turns), the later one becomes best and the
			// earlier one the alternative.
			if (Math.abs(minAlpha) < Math.abs(alpha)) {
				minAlpha2 = alpha;
				minTime2 = time;
				storedSpeedAC2 = speedAC;
				storedSpeedCB2 = speedCB;
				storedTimeAC2 = timeAC;
				storedTimeCB2 = timeCB;
				storedDistanceAC2 = distanceAC;
				storedDistanceCB2 = distanceCB;
				storedDistAB2 = distanceAC + distanceCB;
				return;
			}
			minAlpha2 = minAlpha;
			minTime2 = minTime;
			storedSpeedAC2 = storedSpeedAC;
			storedSpeedCB2 = storedSpeedCB;
			storedTimeAC2 = storedTimeAC;
			storedTimeCB2 = storedTimeCB;
			storedDistanceAC2 = storedDistanceAC;
			storedDistanceCB2 = storedDistanceCB;
			storedDistAB2 = storedDistAB ;
		}
		
		// Because of >=, a later equally fast turn replaces the best one.
		if (minTime >= time) {
			minAlpha = alpha;
			minTime = time;
			storedGama = gama;

			storedSpeedAC = speedAC;
			storedSpeedCB = speedCB;
			storedTimeAC = timeAC;
			storedTimeCB = timeCB;
			
			storedDistanceAC = distanceAC;
			storedDistanceCB = distanceCB;
			storedDistAB = distanceAC + distanceCB;			
		}	

	}

	/**
	 * Skontroluje, či bol nájdený optimálny zvrat. Ak áno, pripraví polohu
	 * zvratu. Ak nie nastaví priamu polohu k cieľu AB.
	 * 
	 * @param startLocation
	 *            - aktuálna lokácia lode
	 * @param turnLocation
	 *            - nájdená lokácia zvratu
	 * @param alterTurnLocation
	 *            - nájdená alternatívna lokácia zvratu
	 * @param destLocation
	 *            - nájdená dest
	 * @param tauV
	 *            - aktuálny smer vetra
	 */
	public void storeSolutions(Location startLocation, Location turnLocation, Location alterTurnLocation, Location destLocation,
			int tauV) {
		float timeDifference = Constants.INFINITE_TIME;

		// nastav lokáciu k cieľu AB
		if (turnLocation == null) {
			// Without a turn point, the direct course is reported as the optimum.
			minTime = directTimeAB;
			storedSpeedCB = directSpeedAB;
			storedDistAB = directDistanceAB;
		}

		// timeDifference stays at the infinite time when the direct course is unsailable.
		if (directTimeAB != Constants.INFINITE_TIME) {
			timeDifference = directTimeAB - minTime;
		}

		if (minTime != Constants.INFINITE_TIME) {
			optimalSailData = new SailData(minAlpha, minTime, timeDifference, storedDistAB, storedDistAB
					- directDistanceAB, storedSpeedAC, storedSpeedCB, storedTimeAC, storedTimeCB, storedDistanceAC, storedDistanceCB, startLocation,
					turnLocation, destLocation);
		} else {
			// No finite time was found, so the record uses direct-course times and distances and
			// carries no turn point.
			optimalSailData = new SailData(minAlpha, minTime, timeDifference, storedDistAB, storedDistAB
					- directDistanceAB, storedSpeedAC, storedSpeedCB, directTimeAB, directTimeAB, directDistanceAB, directDistanceAB, startLocation,
					null, destLocation);
		}
		
		if (directTimeAB == Constants.INFINITE_TIME) {
			timeDifference = Constants.INFINITE_TIME;
		} else {
			timeDifference = directTimeAB - minTime2;
		}
		
		// Built only when an equally fast alternative was stored and its location exists.
		// Otherwise alterSailData keeps its earlier value, which is null after init.
		if (alterTurnLocation != null && minTime2 != Constants.INFINITE_TIME) {
			alterSailData = new SailData(minAlpha2, minTime2, timeDifference,
					storedDistAB2, storedDistAB2 - directDistanceAB,
					storedSpeedAC2, storedSpeedCB2, storedTimeAC2, storedTimeCB2, 
					storedDistanceAC2, storedDistanceCB2,
					startLocation, alterTurnLocation, destLocation);
		}	
	}


	/**
	 * Intersection of two great-circle paths, each given by a start location
	 * and a bearing.
	 * 
	 * @param latlng1
	 * @param brng1
	 * @param latlng2
	 * @param brng2
	 * @return intersection point or null if there is no single intersection
	 */
	private Location calculate(Location latlng1, float brng1, Location latlng2, float brng2) {
		Location point;

		double lat1, lon1;
		double lat2, lon2;

		double dLat, dLon;
		double dist12;

		double brng13, brng23;
		double brngA;
		double brngB;
		double brng12, brng21;

		double alpha1, alpha2;
		double alpha3;
		double dist13, dist13al, dist13a2;
		double lat3, lon3;
		double dLon13;

		lat1 = Math.toRadians(latlng1.getLatitude());
		lon1 = Math.toRadians(latlng1.getLongitude());

		lat2 = Math.toRadians(latlng2.getLatitude());
		lon2 = Math.toRadians(latlng2.getLongitude());

		brng13 = Math.toRadians(brng1);
		brng23 = Math.toRadians(brng2);

		dLat = (lat2 - lat1);
		dLon = (lon2 - lon1);
		// Haversine angular distance in radians. Identical points give 0, and then no intersection
		// is returned.
		dist12 = 2 * Math.asin(Math.sqrt(Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2)
				* Math.sin(dLon / 2) * Math.sin(dLon / 2)));
		if (dist12 == 0) {
			return null;
		}

		brngA = Math.acos((Math.sin(lat2) - Math.sin(lat1) * Math.cos(dist12)) / (Math.sin(dist12) * Math.cos(lat1)));
		brngB = Math.acos((Math.sin(lat1) - Math.sin(lat2) * Math.cos(dist12)) / (Math.sin(dist12) * Math.cos(lat2)));

		// B lies east of A when sin(lon2 - lon1) > 0. That decides whether brngA or 2π minus brngA
		// is the bearing from point 1 to point 2.
		if (Math.sin(lon2 - lon1) > 0) {
			brng12 = brngA;
			brng21 = 2 * Math.PI - brngB;
		} else {
			brng12 = 2 * Math.PI - brngA;
			brng21 = brngB;
		}

		// alpha1 = brng13 - brng12
		alpha1 = (brng13 - brng12 + Math.PI) % (2 * Math.PI) - Math.PI;
		// alpha2 = brng21 - brng23
		alpha2 = (brng21 - brng23 + Math.PI) % (2 * Math.PI) - Math.PI;

		// Angles between the base line and each path. Only their sine and cosine are used below,
		// so the range left by % does not matter.
		if (Math.sin(alpha1) == 0 && Math.sin(alpha2) == 0) {
			return null; // infinite intersections
		}

		if (Math.sin(alpha1) * Math.sin(alpha2) < 0) {
			return null; // ambiguous intersection
		}

		alpha3 = Math.acos(-Math.cos(alpha1) * Math.cos(alpha2) + Math.sin(alpha1) * Math.sin(alpha2)
				* Math.cos(dist12));

		dist13al = Math.sin(dist12) * Math.sin(alpha1) * Math.sin(alpha2);
		dist13a2 = Math.cos(alpha2) + Math.cos(alpha1) * Math.cos(alpha3);

		dist13 = Math.atan2(dist13al, dist13a2);

		lat3 = Math.asin(Math.sin(lat1) * Math.cos(dist13) + Math.cos(lat1) * Math.sin(dist13) * Math.cos(brng13));

		dLon13 = Math.atan2(Math.sin(brng13) * Math.sin(dist13) * Math.cos(lat1), Math.cos(dist13) - Math.sin(lat1)
				* Math.sin(lat3));
		lon3 = lon1 + dLon13;
		lon3 = (lon3 + 3 * Math.PI) % (2 * Math.PI) - Math.PI; // normalise to -180..+180

		// acos or asin of arguments pushed just outside [-1, 1] give NaN, which ends here as null.
		if (Double.isNaN(lat3) || Double.isNaN(lon3)) {
			return null;
		}

		// Only latitude and longitude are set on the returned Location.
		point = new Location("mock");
		point.setLatitude(Math.toDegrees(lat3));
		point.setLongitude(Math.toDegrees(lon3));

		return point;
	}
}
