package sk.elradex.nawi.trial.views.expandable;

import java.util.ArrayList;

import sk.elradex.nawi.trial.data.MapData;

/**
 * Class for holding groups for a ExpandableListView
 * which validate models as maps(MapData)
 */
public class MapGroup extends AbstractGroup<MapData> {

    /**
     * Both constructors start with an empty, mutable child list, so children can be added at once.
     */
    public MapGroup() {
        children = new ArrayList<MapData>();
    }

    public MapGroup(String string) {
        this.string = string;
        this.children = new ArrayList<>();
    }
}
