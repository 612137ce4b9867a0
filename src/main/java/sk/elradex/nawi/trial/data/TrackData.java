package sk.elradex.nawi.trial.data;

/**
 * Track (.gpx) file data holder. The country is the name of the folder under /Nawi/Tracks that
 * holds the file.
 */
public class TrackData implements IGroupData, Comparable<TrackData> {

	private String name;
	private String country;
	private int size;
	private boolean selected; 	// is selected - with selected checkbox

	public TrackData(String name, String country, int size) {
		super();
		this.name = name;
		this.country = country;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public String getCountry() {
		return country;
	}

	/**
	 * Returns the file size in whole MB.
	 */
	public int getSize() {
		return size;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Returns displayed name - the part of the name after the first "_" char,
	 * or the whole name if it has no "_".
	 */
	public String getDisplayName() {
		return name.contains("_") ? name.substring(name.indexOf("_") + 1) : name;
	}

	/**
	 * Returns order number as position in displayed list (number before the first "_" char, 0 if none)
	 */
	public int getOrderNum() {
		int orderNum = 0;
		try {
			orderNum = name.contains("_") ? Integer.valueOf(name.substring(0, name.indexOf("_"))) :
				0;
		} catch (NumberFormatException e) {}

		return orderNum;
	}

	@Override
	public int hashCode() {
		// Hashes the name only, which matches equals.
		return 7 * 31 + (name == null ? 0 : name.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null){
			if (obj == this) {
				result = true;
			} else if (obj instanceof TrackData) {
				// Equality uses the name only; folder, size and selection are ignored.
				result = this.name.equals(((TrackData)obj).getName());
			}
		}
		return result;
	}

	/**
	 *  Orders by order number
	 */
	@Override
	public int compareTo(TrackData another) {
		return another.getOrderNum() < this.getOrderNum() ? 1
				: another.getOrderNum() > this.getOrderNum() ? -1 : 0;
	}
}
