package sk.elradex.nawi.trial.views.expandable;

import java.util.ArrayList;

import sk.elradex.nawi.trial.data.TrackData;

/**
 * Class for holding groups for a ExpandableListView
 * which validate models as tracks(TrackData)
 */
public class TrackGroup extends AbstractGroup<TrackData> {

    /**
     * Both constructors start with an empty, mutable child list, so children can be added at once.
     */
    public TrackGroup() {
        children = new ArrayList<TrackData>();
    }

    public TrackGroup(String string) {
        this.string = string;
        children = new ArrayList<TrackData>();
    }
}
