package sk.elradex.nawi.trial.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder class to keep last application state (and navigation route) to enable return back (undo).
 *
 */
public class AppStateList {

	/**
	 * Used as an undo stack: the last added entry is the first one read and removed.
	 */
	List<AppStateData> dataList = new ArrayList<AppStateData>();
	
	
	/**
	 * Returns null when there is nothing to undo.
	 */
	public AppStateData getLast() {
		return dataList.isEmpty() ? null : dataList.get(dataList.size() - 1);
	}
	
	public void add(AppStateData data) {
		dataList.add(data);
	}
	
	/**
	 * Does nothing on an empty list.
	 */
	public void removeLast() {
		if (!dataList.isEmpty()) {
			dataList.remove(dataList.size() - 1);
		}
	}

	public void clear() {
		dataList.clear();
	}
	
}
