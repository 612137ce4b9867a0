/*
 * Backs the map manager's expandable list of maps grouped by country; each row shows a map's name,
 * a status word and its size. Tapping a row flips the map's selected flag and invalidates the
 * adapter, except for the current default map and the system World map, which only show a toast.
 * notifyDataSetInvalidated also re-reads the default map from the Globals preferences, preferring
 * temporary values. setActionText turns the selected and local flags into one of four status
 * labels.
 */
package sk.elradex.nawi.trial.views.expandable;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.data.MapData;
import sk.elradex.nawi.trial.data.ToastTypeEnum;
import sk.elradex.nawi.trial.library.CommonFunctions;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;

/**
 * Adapter class for displaying elements in the ExpandableListView on Map Manager
 */
public class MapMngrExpandableListAdapter extends BaseExpandableListAdapter {

    public Activity activity;
    /**
     * Keyed by group position; since getGroupCount is the size and lookups use get(position), keys
     * must be 0 to size-1 with no gaps.
     */
    private final SparseArray<MapGroup> groups;
    public LayoutInflater inflater;
    /**
     * With defaultMapName, this identifies the map that cannot be toggled; it is a slash plus a
     * country, the same form isDefaultMap builds.
     */
    private String defaultMapGroup;
    private String defaultMapName;


    public MapMngrExpandableListAdapter(Activity act, SparseArray<MapGroup> groups) {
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
        // Every id is 0, which works because hasStableIds returns false.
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
        // The temporary preference is preferred over the saved one, and path and name each fall
        // back separately.
        defaultMapGroup = Globals.getInstance().getPrefsValues().getUserMapsTempFilePath() == null ?
                Globals.getInstance().getPrefsValues().getUserMapsFilePath() :
                Globals.getInstance().getPrefsValues().getUserMapsTempFilePath();

        defaultMapName = Globals.getInstance().getPrefsValues().getUserMapsTempFileName() == null ?
                Globals.getInstance().getPrefsValues().getUserMapsFileName() :
                Globals.getInstance().getPrefsValues().getUserMapsTempFileName();
        // The fields are updated before the super call so rows redrawn after a toggle see the
        // current default.
        super.notifyDataSetInvalidated();
    }

    private View prepareChildView(View view, MapData mapData) {

        if (view == null) {
            // The listener is created only for new rows; recycled rows keep it and read the bound
            // map from the tag.
            view = inflater.inflate(R.layout.map_manager_element, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapData mapData = (MapData) v.getTag();
                    // The default map is checked first, so a map that is both default and system
                    // gets the unselect-first toast.
                    if (isDefaultMap(mapData)) {
                        CommonUtils.showToast(activity.getApplicationContext(),
                                            activity.getResources().getString(R.string.mm_unselect_map_first),
                                            ToastTypeEnum.TUTORIAL,
                                            Toast.LENGTH_SHORT);
                    } else if(isSystemMap(mapData)) {
                        CommonUtils.showToast(activity.getApplicationContext(),
                                activity.getResources().getString(R.string.mm_system_map),
                                ToastTypeEnum.TUTORIAL,
                                Toast.LENGTH_SHORT);
                    } else {
                        //invert selected state
                        mapData.setSelected(!mapData.isSelected());
                        // Invalidating redraws the row so the status text changes, and it also
                        // re-reads the default map from preferences.
                        notifyDataSetInvalidated();
                    }
                }
            });
        }

        // The tag is refreshed on every bind so the shared listener toggles the map a recycled row
        // now shows.
        view.setTag(mapData);

        TextView mapName = (TextView) view.findViewById(R.id.textViewName);
        mapName.setText(mapData.getDisplayName());

        TextView mapAction = (TextView) view.findViewById(R.id.textViewAction);
        // The status colour set here is overwritten with grey below for locked maps, which is why
        // the unlocked branch calls it again to restore the colour.
        setActionText(mapAction, mapData);

        TextView mapSize = (TextView) view.findViewById(R.id.textViewSize);
        // Builds the size label, e.g. a size of 25 shows as 25 MB.
        mapSize.setText(new StringBuilder(String.valueOf(mapData.getSize()))
                .append(" MB").toString()
        );
        // The default and system maps cannot be toggled, so their name, status and size are greyed
        // out.
        if (isDefaultMap(mapData) || isSystemMap(mapData)) {
            mapName.setTextColor(activity.getResources()
                    .getColor(android.R.color.darker_gray));
            mapAction.setTextColor(activity.getResources()
                    .getColor(android.R.color.darker_gray));
            mapSize.setTextColor(activity.getResources()
                    .getColor(android.R.color.darker_gray));
        } else {
            mapName.setTextColor(activity.getResources()
                    .getColor(android.R.color.black));
            setActionText(mapAction, mapData);
            mapSize.setTextColor(activity.getResources()
                    .getColor(android.R.color.black));
        }

        return view;
    }

    /**
     * Four states: selected and local shows installed in black, selected and remote shows download
     * in green, unselected and local shows delete in red, unselected and remote shows available in
     * black.
     */
    public void setActionText(TextView action, MapData mapData) {

        if (mapData.isSelected()) {
            if (mapData.isLocal()) {
                action.setText(activity.getResources()
                        .getString(R.string.map_installed));
                action.setTextColor(activity.getResources()
                        .getColor(android.R.color.black));
            } else {
                action.setText(activity.getResources().getString(R.string.map_download));
                action.setTextColor(activity.getResources()
                        .getColor(R.color.my_green_color));
            }

        } else {
            if (mapData.isLocal()) {
                action.setText(activity.getResources()
                        .getString(R.string.map_delete));
                action.setTextColor(activity.getResources()
                        .getColor(R.color.my_red_color));
            } else {
                action.setText(activity.getResources()
                        .getString(R.string.map_available));
                action.setTextColor(activity.getResources()
                        .getColor(android.R.color.black));
            }
        }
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
            // This reuses the map chooser's group layout, whose root is cast to CheckedTextView
            // below; unlike the chooser, group headers are never highlighted here.
            convertView = inflater.inflate(R.layout.map_chooser_group, null);
        }

        MapGroup mapGroup = (MapGroup) getGroup(groupPosition);

        ((CheckedTextView) convertView).setText(mapGroup.string);
        ((CheckedTextView) convertView).setChecked(isExpanded);

        return convertView;
    }

    private boolean isDefaultMap(MapData mapData) {

        // A null default never matches; otherwise the slash-prefixed country must equal
        // defaultMapGroup and the name must equal defaultMapName.
        return ("/" + mapData.getCountry()).equals(defaultMapGroup) &&
                mapData.getName().equals(defaultMapName);
    }

    private boolean isSystemMap(MapData mapData) {

        // Matches only the map whose country and name are both World.
        return ("/" + mapData.getCountry()).equals("/World") &&
                mapData.getName().equals("World");
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // No child is selectable, so the OnClickListener from prepareChildView handles every tap.
        return false;
    }
}
