/*
 * Describes one diagram entry in a selectable list: its name, country, size text, checkbox and
 * default flags, and an optional bounding box given by two corner locations. The name carries both
 * a sort key and a label, split at its first underscore; getOrderNum and getDisplayName read
 * these, and compareTo sorts by that number. Identity, for equals and hashCode, rests on the name
 * alone.
 */
package sk.elradex.nawi.trial.data;

import android.location.Location;

public class DiagramData implements IGroupData, Comparable<DiagramData> {
	
	private String name;
	private String country;
	private String size;
	private boolean selected; 	// with selected checkbox 
	private boolean isDefaultMap;
	
	private Location leftBottomLocation;
	private Location rightTopLocation;
	
	
	public DiagramData(String name, String country, String size,
			boolean selected, boolean isDefaultMap) {
		super();
		this.name = name;
		this.country = country;
		this.size = size;
		this.selected = selected;
		this.isDefaultMap = isDefaultMap;
	}

	/**
	 * Fills the corner locations too; the shorter constructor leaves them null.
	 */
	public DiagramData(String name, String country, String size,
			boolean selected, boolean isDefaultMap, Location leftBottomLocation, Location rightTopLocation) {
		super();
		this.name = name;
		this.country = country;
		this.size = size;
		this.selected = selected;
		this.isDefaultMap = isDefaultMap;
		this.leftBottomLocation = leftBottomLocation;
		this.rightTopLocation = rightTopLocation;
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

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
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
	
    /**
     *  Returns displayed name - the part of the name after the first "_" char,
     * or the whole name if it has no "_".
     */
    public String getDisplayName() {
    	// Only the first underscore splits: "2_a_b" shows as "a_b".
    	return name.contains("_") ? name.substring(name.indexOf("_") + 1) :
    		name;
    }
    
    /**
     * Returns order number as position in displayed list (number before the first "_" char, 0 if none)
     * 
     * @return
     */
    public int getOrderNum() {
    	int orderNum = 0;
    	try {
    		// Parses the text before the first underscore: "3_Lakes" gives 3, "Lakes" gives 0, and
    		// "x_Lakes" fails to parse and also gives 0.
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
		// Depends only on name, matching equals, so entries that differ just in flags or bounds
		// hash alike and count as equal.
		return 7 * 31 + (name == null ? 0 : name.hashCode());
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null){
			if (obj == this) {
				result = true;
			} else if (obj instanceof DiagramData) {
				result = this.name.equals(((DiagramData)obj).getName());
			}
		} // if
		return result;
	}
	
	/**
	 *  Orders by order number
	 */
	@Override
	public int compareTo(DiagramData another) {
		// Ascending by order number, so 2 sorts before 5; entries with equal numbers, such as two
		// unnumbered ones, compare as 0.
		return another.getOrderNum() < this.getOrderNum() ? 1
				: another.getOrderNum() > this.getOrderNum() ? -1 : 0;
	}

}
