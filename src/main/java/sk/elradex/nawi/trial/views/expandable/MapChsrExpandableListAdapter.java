/*
 * Lists maps grouped by country for choosing the default map. Each child row is bound to a MapData
 * and highlighted when its slash-prefixed country and name equal the current default path and
 * name. The default is first taken from CommonFunctions and, after every notifyDataSetInvalidated
 * call, from the Globals preferences. Tapping a selected map stores it as the temporary default
 * and invalidates the adapter; tapping an unselected map only shows a toast asking for a download
 * first.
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
import sk.elradex.nawi.trial.data.MapData;
import sk.elradex.nawi.trial.data.ToastTypeEnum;
import sk.elradex.nawi.trial.library.CommonFunctions;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;

/**
 * Adapter class for displaying elements in the ExpandableListView in Map Chooser
 */
public class MapChsrExpandableListAdapter extends BaseExpandableListAdapter {

    public Activity activity;
    /**
     * Group position is the key: getGroupCount is the size and lookups call get(position), so keys
     * must be contiguous from 0, or a lookup returns null.
     */
    private final SparseArray<MapGroup> groups;
    public LayoutInflater inflater;
    /**
     * Holds the default map's path as a slash plus a country, matching what isDefaultMap builds
     * from each MapData.
     */
    private String defaultMapGroup;
    private String defaultMapName;

    public MapChsrExpandableListAdapter(Activity act, SparseArray<MapGroup> groups) {
        activity = act;
        this.groups = groups;
        inflater = act.getLayoutInflater();
        defaultMapGroup = CommonFunctions.getDefaultMapFilePath();
        defaultMapName = CommonFunctions.getDefaultMapFileName();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids stay at 0 for every item because hasStableIds returns false.
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        MapData mapData = (MapData) getChild(groupPosition, childPosition);

        return prepareChildView(convertView, mapData);
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Each field prefers the temporary preference and falls back to the saved one on its own,
        // so a temporary name can be paired with a saved path.
        defaultMapGroup = Globals.getInstance().getPrefsValues().getUserMapsTempFilePath() == null ?
                Globals.getInstance().getPrefsValues().getUserMapsFilePath() :
                Globals.getInstance().getPrefsValues().getUserMapsTempFilePath();

        defaultMapName = Globals.getInstance().getPrefsValues().getUserMapsTempFileName() == null ?
                Globals.getInstance().getPrefsValues().getUserMapsFileName() :
                Globals.getInstance().getPrefsValues().getUserMapsTempFileName();
        // The fields change before the super call so that the redrawn rows compare against the new
        // default.
        super.notifyDataSetInvalidated();
    }

    private View prepareChildView(View view, MapData mapData) {

        if (view == null) {
            // The listener is added only to newly inflated rows; a recycled row reuses it and gets
            // the MapData it now shows from the tag.
            view = inflater.inflate(R.layout.map_chooser_element, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapData map = (MapData) v.getTag();
                    // Only selected maps can become the default; any other map gets the
                    // download-first toast instead.
                    if (map.isSelected()) {
                        Globals.getInstance().getPrefsValues().setUserMapsTempFileName(map.getName());
                        // The leading slash keeps the stored path in the form isDefaultMap
                        // compares against, e.g. country Alps becomes /Alps.
                        Globals.getInstance().getPrefsValues().setUserMapsTempFilePath("/" + map.getCountry());
                        CommonUtils.showToast(activity.getApplicationContext(),
                                activity.getResources().getString(R.string.mm_default_map_selected),
                                ToastTypeEnum.TUTORIAL,
                                Toast.LENGTH_SHORT);

                        //notify adapter that something happened and we need new information
                        notifyDataSetInvalidated();
                    } else CommonUtils.showToast(activity.getApplicationContext(),
                            activity.getResources().getString(R.string.mm_download_map_first),
                            ToastTypeEnum.TUTORIAL,
                            Toast.LENGTH_SHORT);
                }
            });
        }

        // The tag is refreshed on each bind so a recycled row's listener acts on the current map.
        view.setTag(mapData);

        TextView textView = (TextView) view.findViewById(R.id.textViewMapName);

        // Both branches set the background and the text colour, so a reused row drops any earlier
        // highlight.
        if (isDefaultMap(mapData)) {
            view.setBackgroundColor(view.getContext().getResources()
                    .getColor(R.color.my_holo_blue_light_color));
            textView.setTextColor(view.getContext().getResources()
                    .getColor(android.R.color.white));
        } else {
            view.setBackgroundColor(Color.WHITE);
            textView.setTextColor(view.getContext().getResources()
                    .getColor(android.R.color.black));
        }

        textView.setText(mapData.getDisplayName());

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
            convertView = inflater.inflate(R.layout.map_chooser_group, null);
        }

        MapGroup mapGroup = (MapGroup) getGroup(groupPosition);

        // The root is cast to CheckedTextView below, so the map_chooser_group layout's root must
        // be that type.
        CheckedTextView textView = (CheckedTextView) convertView
                .findViewById(R.id.checkedTextViewMapChooser);

        // The group header turns dark blue when any map in it is the default.
        if (isDefaultGroup(mapGroup.getChildren())) {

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

        ((CheckedTextView) convertView).setText(mapGroup.string);
        ((CheckedTextView) convertView).setChecked(isExpanded);

        return convertView;
    }

    private boolean isDefaultMap(MapData mapData) {

        // A null default never matches. Example: country Alps with name Base gives /Alps, which
        // must equal defaultMapGroup, and Base must equal defaultMapName.
        return ("/" + mapData.getCountry()).equals(defaultMapGroup) &&
                mapData.getName().equals(defaultMapName);
    }

    /**
     * Stops at the first default map; an empty list returns false.
     */
    private boolean isDefaultGroup(List<MapData> maps) {

        boolean result = false;

        for (MapData mapData : maps) {

            if (isDefaultMap(mapData)) {

                result = true;

                break;
            }
        }

        return result;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable, so taps are handled only by the OnClickListener attached in
        // prepareChildView.
        return false;
    }
}
