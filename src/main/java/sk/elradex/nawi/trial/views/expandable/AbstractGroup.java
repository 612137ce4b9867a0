package sk.elradex.nawi.trial.views.expandable;

import java.util.List;

/**
 * Group of an ExpandableListView: its title and its child models. Subclasses create the child
 * list.
 */
public abstract class AbstractGroup<T> {

    public String string;
    public List<T> children;

    public String getString() {
        return string;
    }

    public List<T> getChildren() {
        return children;
    }
}
