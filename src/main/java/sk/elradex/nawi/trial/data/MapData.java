/*
 * Describes one map file offered for selection: its name, country, numeric size, checkbox, default
 * and local flags, and an optional bounding box from two corner locations. As with diagrams, the
 * name encodes a list position before its first underscore and a label after it. getOrderNum feeds
 * compareTo for sorting, while equals and hashCode use the name only.
 */
package sk.elradex.nawi.trial.data;

import android.location.Location;

/**
 * Map file data holder
 *
 */
public class MapData implements IGroupData, Comparable<MapData> {
	
	private String name;
	private String country;
	private int size;
	private boolean selected; 	// is selected - with selected checkbox 
	private boolean isDefaultMap;
	private boolean isLocal;

	private Location leftBottomLocation;
	private Location rightTopLocation;

	
	public MapData(String name, String country, int size,
			boolean selected, boolean isDefaultMap, boolean isLocal) {
		super();
		this.name = name;
		this.country = country;
		this.size = size;
		this.selected = selected;
		this.isDefaultMap = isDefaultMap;
		this.isLocal = isLocal;
	}


	public MapData(String name, String country, int size, boolean selected,
			boolean isDefaultMap, Location leftBottomLocation, Location rightTopLocation, boolean isLocal) {
		super();
		this.name = name;
		this.country = country;
		this.size = size;
		this.selected = selected;
		this.isDefaultMap = isDefaultMap;
		this.leftBottomLocation = leftBottomLocation;
		this.rightTopLocation = rightTopLocation;
		this.isLocal = isLocal;
	}

	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getCountry() {
		return country;
	}


	public void setCountry(String country) {
		this.country = country;
	}


	public int getSize() {
		return size;
	}


	public void setSize(int size) {
		this.size = size;
	}


	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isDefaultMap() {
		return isDefaultMap;
	}

	public void setDefaultMap(boolean isDefaultMap) {
		this.isDefaultMap = isDefaultMap;
	}

	public boolean isLocal() {
		return isLocal;
	}


	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}


	/**
	 * Takes the text after the first underscore. For names containing "Open" it then turns commas
	 * into dots and remaining underscores into commas, in that order so the two do not mix. For
	 * example, "2_Open_Sea,1" becomes "Open_Sea,1", then "Open_Sea.1", then "Open,Sea.1".
	 */
	public String getDisplayName() {
		String displayName = name.contains("_") ? name.substring(name.indexOf("_") + 1) :
			name;
		if (name.contains("Open")) {
			displayName = displayName.replace(",", ".").replace("_", ",");
		}
    	return displayName;
	}
	

    /**
     * Returns map order number as position in displayed maps list
     * 
     * @return
     */
    public int getOrderNum() {
    	int orderNum = 0;
    	try {
    		// A missing or non-numeric prefix leaves the order at 0, so such maps sort before
    		// positively numbered ones.
    		orderNum = name.contains("_") ? Integer.valueOf(name.substring(0, name.indexOf("_"))) :
    			0;
    	} catch (NumberFormatException e) {}
    	
    	return orderNum;
    }


	public Location getLeftBottomLocation() {
		return leftBottomLocation;
	}


	public void setLeftBottomLocation(Location leftBottomLocation) {
		this.leftBottomLocation = leftBottomLocation;
	}


	public Location getRightTopLocation() {
		return rightTopLocation;
	}


	public void setRightTopLocation(Location rightTopLocation) {
		this.rightTopLocation = rightTopLocation;
	}


	@Override
	public int hashCode() {
		// Built from name only, consistent with equals, so two entries with the same name land in
		// one hash bucket and count as equal.
		return 7 * 31 + (name == null ? 0 : name.hashCode());
	}
	
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null){
			if (obj == this) {
				result = true;
			} else if (obj instanceof MapData) {
				result = this.name.equals(((MapData)obj).getName());
			}
		} // if
		return result;
	}
	
	/**
	 *  Orders by map order number
	 */
	@Override
	public int compareTo(MapData another) {
		// Ascending by order number; equal numbers compare as 0, so a stable sort keeps their
		// input order.
		return another.getOrderNum() < this.getOrderNum() ? 1
				: another.getOrderNum() > this.getOrderNum() ? -1 : 0;
	}

	
}
