package sk.elradex.nawi.trial.views.expandable;

import java.util.ArrayList;

import sk.elradex.nawi.trial.data.DiagramData;

/**
 * Class for holding groups for a ExpandableListView
 * which validate models as boats(DiagramData)
 */
public class BoatGroup extends AbstractGroup<DiagramData> {

    /**
     * Both constructors start with an empty, mutable child list, so children can be added at once.
     */
    public BoatGroup() {
        children = new ArrayList<DiagramData>();
    }

    public BoatGroup(String string) {
        this.string = string;
        children = new ArrayList<DiagramData>();
    }
}
