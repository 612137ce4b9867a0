package sk.elradex.nawi.trial.data;

/**
 * Newest app version announced by the licence server, and the days left to update to it.
 */
public class Version {

	private int version;
	private int daysToUpdate;

	public Version(int version, int daysToUpdate) {
		this.version = version;
		this.daysToUpdate = daysToUpdate;
	}

	/**
	 * Returns the version code, compared with the installed app's versionCode.
	 */
	public int getVersion() {
		return version;
	}

	public int getDaysToUpdate() {
		return daysToUpdate;
	}
}
