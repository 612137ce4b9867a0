/*
 * Shows diagrams grouped by country in an expandable list. Each child row is bound to a
 * DiagramData and highlighted when its path and name match the current default diagram. That
 * default starts from CommonFunctions and is re-read from the Globals preferences on every
 * notifyDataSetInvalidated call. Tapping a selected diagram stores it as the temporary default and
 * invalidates the adapter, so all rows and groups recolour against the new default.
 */
package sk.elradex.nawi.trial.views.expandable;

import android.app.Activity;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.data.DiagramData;
import sk.elradex.nawi.trial.data.ToastTypeEnum;
import sk.elradex.nawi.trial.library.CommonFunctions;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;

/**
 * The Adapter class for displaying elements in the ExpandableListView
 */
public class BoatExpandableListAdapter extends BaseExpandableListAdapter {

    public Activity activity;
    /**
     * Keyed by group position: getGroupCount returns the size and every lookup uses get(position),
     * so keys must run from 0 to size-1 without gaps, or a lookup returns null.
     */
    private final SparseArray<BoatGroup> groups;
    public LayoutInflater inflater;
    /**
     * Together with defaultDiagramName, this identifies the highlighted diagram; the group is a
     * slash plus a country, the same form isDefaultDiagram builds.
     */
    private String defaultDiagramGroup;
    private String defaultDiagramName;

    public BoatExpandableListAdapter(Activity act, SparseArray<BoatGroup> groups) {
        activity = act;
        this.groups = groups;
        inflater = act.getLayoutInflater();
        defaultDiagramGroup = CommonFunctions.getDefaultDiagramFilePath();
        defaultDiagramName = CommonFunctions.getDefaultDiagramFileName();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // hasStableIds returns false, so these ids are not relied on and every child and group
        // reports 0.
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        DiagramData diagramData = (DiagramData) getChild(groupPosition, childPosition);

        return prepareChildView(convertView, diagramData);
    }

    @Override
    public void notifyDataSetInvalidated() {
        // A temporary preference wins over the saved one; path and name fall back separately, so a
        // temporary name can pair with a saved path.
        defaultDiagramGroup = Globals.getInstance().getPrefsValues().getUserDiagramTempFilePath() == null ?
                Globals.getInstance().getPrefsValues().getUserDiagramFilePath() :
                Globals.getInstance().getPrefsValues().getUserDiagramTempFilePath();

        defaultDiagramName = Globals.getInstance().getPrefsValues().getUserDiagramTempFileName() == null ?
                Globals.getInstance().getPrefsValues().getUserDiagramFileName() :
                Globals.getInstance().getPrefsValues().getUserDiagramTempFileName();
        // The fields are refreshed before the super call so that rows redrawn after the
        // invalidation compare against the new default.
        super.notifyDataSetInvalidated();
    }

    private View prepareChildView(View view, DiagramData diagramData) {

        if (view == null) {
            // The listener is attached only when a row is first inflated; recycled rows keep it
            // and read their diagram from the tag, not from this bind's parameter.
            view = inflater.inflate(R.layout.diagram_chooser_element, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DiagramData diagram = (DiagramData) v.getTag();
                    // Taps on diagrams that are not selected do nothing.
                    if (diagram.isSelected()) {
                        Globals.getInstance().getPrefsValues().setUserDiagramTempFileName(diagram.getName());
                        // The path is stored with a leading slash so isDefaultDiagram compares
                        // like with like, e.g. country Alps is stored as /Alps.
                        Globals.getInstance().getPrefsValues().setUserDiagramTempFilePath("/" + diagram.getCountry());
                        CommonUtils.showToast(activity.getApplicationContext(),
                                activity.getResources().getString(R.string.mm_default_diagram_selected),
                                ToastTypeEnum.TUTORIAL,
                                Toast.LENGTH_SHORT);

                        //notify adapter that something happened and we need new information
                        notifyDataSetInvalidated();
                    }
                }
            });
        }

        // The tag is set on every bind, so the shared listener always sees the diagram a recycled
        // row now shows.
        view.setTag(diagramData);

        TextView textView = (TextView) view.findViewById(R.id.textViewDiagramName);

        // Both branches set the background and the text colour, so a recycled row never keeps the
        // highlight of an earlier diagram.
        if (isDefaultDiagram(diagramData)) {
            view.setBackgroundColor(view.getContext().getResources()
                    .getColor(R.color.my_holo_blue_light_color));
            textView.setTextColor(view.getContext().getResources()
                    .getColor(android.R.color.white));
        } else {
            view.setBackgroundColor(Color.WHITE);
            textView.setTextColor(view.getContext().getResources()
                    .getColor(android.R.color.black));
        }

        textView.setText(diagramData.getDisplayName());

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.diagram_chooser_group, null);
        }

        // The root is also cast to CheckedTextView below, so the group layout's root must be of
        // that type.
        CheckedTextView textView = (CheckedTextView) convertView.findViewById(R.id.checkedTextView);

        BoatGroup group = (BoatGroup) getGroup(groupPosition);

        // A group is drawn in dark blue when any of its diagrams is the default, marking where the
        // highlighted child sits.
        if (isDefaultGroup(group.getChildren())) {
            convertView.setBackgroundColor(convertView.getContext().getResources()
                    .getColor(R.color.my_holo_blue_dark_color));
            textView.setTextColor(convertView.getContext().getResources()
                    .getColor(android.R.color.white));
        } else {
            convertView.setBackgroundColor(convertView.getContext().getResources()
                    .getColor(R.color.my_lightgray_color));
            textView.setTextColor(convertView.getContext().getResources()
                    .getColor(android.R.color.black));
        }

        ((CheckedTextView) convertView).setText(group.string);
        ((CheckedTextView) convertView).setChecked(isExpanded);

        return convertView;
    }

    /**
     * Returns true at the first match; an empty group yields false.
     */
    private boolean isDefaultGroup(List<DiagramData> diagrams) {

        boolean result = false;

        for (DiagramData diagramData : diagrams) {

            if (isDefaultDiagram(diagramData)) {

                result = true;

                break;
            }
        }

        return result;
    }

    private boolean isDefaultDiagram(DiagramData diagramData) {

        // A null default matches nothing. Example: country Alps and name Sail give /Alps, which
        // must equal the stored path, while Sail must equal the stored name.
        return ("/" + diagramData.getCountry()).equals(defaultDiagramGroup) &&
                diagramData.getName().equals(defaultDiagramName);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Since no child is selectable, taps reach only each row's own OnClickListener set in
        // prepareChildView.
        return false;
    }
}
