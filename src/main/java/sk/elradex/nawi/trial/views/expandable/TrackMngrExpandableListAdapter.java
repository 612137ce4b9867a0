/*
 * Backs an expandable list of track groups, each holding TrackData children, and highlights the
 * default track and its group in blue with white text. groups is read by position with
 * SparseArray.get, so its keys are expected to run from 0 to size-1; a missing key returns null
 * and the count and view methods would throw. The default is held in defaultTrackGroup ("/" plus
 * country) and defaultTrackName, first from CommonFunctions and later from the preferences
 * whenever notifyDataSetInvalidated runs. A child row click writes the temporary track preferences
 * and calls notifyDataSetInvalidated, which reloads the default and redraws every row.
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

import java.util.Iterator;
import java.util.List;

import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.data.MapData;
import sk.elradex.nawi.trial.data.TrackData;
import sk.elradex.nawi.trial.library.CommonFunctions;
import sk.elradex.nawi.trial.utils.Globals;

public class TrackMngrExpandableListAdapter extends BaseExpandableListAdapter {

	public Activity activity;

	private String defaultTrackGroup;

	private String defaultTrackName;

	public LayoutInflater inflater;

	/**
	 * Keyed by group position; the adapter reads from this array but never changes it.
	 */
	private final SparseArray<TrackGroup> groups;

	public TrackMngrExpandableListAdapter(Activity act,
			SparseArray<TrackGroup> groups) {
		activity = act;
		this.groups = groups;
		inflater = act.getLayoutInflater();
		defaultTrackGroup = CommonFunctions.getDefaultTrackFilePath();
		defaultTrackName = CommonFunctions.getDefaultTrackFileName();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).children.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every id is 0; this is workable only because hasStableIds returns false, so the list
		// never relies on ids.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		return prepareChildView(convertView,
				(TrackData) getChild(groupPosition, childPosition));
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
		// The group layout's root view must be a CheckedTextView, since it is cast to one below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.track_chooser_group, null);
		}
		TrackGroup group = (TrackGroup) getGroup(groupPosition);

		// A group counts as default only if its path matches and one of its children has the
		// default name; the path match alone is not enough.
		if (isDefaultGroup(group)) {

			convertView.setBackgroundColor(convertView
					.getContext().getResources()
					.getColor(R.color.my_holo_blue_dark_color));

			((CheckedTextView) convertView).setTextColor(convertView
					.getContext().getResources().getColor(android.R.color.white));

		} else {

			convertView.setBackgroundColor(convertView
					.getContext().getResources()
					.getColor(R.color.my_lightgray_color));

			((CheckedTextView) convertView).setTextColor(convertView
					.getContext().getResources().getColor(android.R.color.black));

		}

		((CheckedTextView) convertView).setText(group.string);

		((CheckedTextView) convertView).setChecked(isExpanded);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are not selectable through the list; clicks are handled by the listener that
		// prepareChildView attaches to each child row.
		return false;
	}

	@Override
	public void notifyDataSetInvalidated() {

		// A temporary path, set when a track is clicked or a default row is drawn, wins over the
		// stored path. Only null falls back, so an empty temporary value is still used as is.
		defaultTrackGroup = (Globals.getInstance().getPrefsValues()
				.getUserTracksTempFilePath() == null) ? Globals.getInstance()
				.getPrefsValues().getUserTracksFilePath() : Globals
				.getInstance().getPrefsValues().getUserTracksTempFilePath();

		defaultTrackName = (Globals.getInstance().getPrefsValues()
				.getUserTracksTempFileName() == null) ? Globals.getInstance()
				.getPrefsValues().getUserTracksFileName() : Globals
				.getInstance().getPrefsValues().getUserTracksTempFileName();

		// Runs after both fields are updated, so the redraw already uses the new default.
		super.notifyDataSetInvalidated();
	}

	private boolean isDefaultTrack(TrackData track) {
		// Example: country "Slovakia" and name "Tatry" match when defaultTrackGroup is "/Slovakia"
		// and defaultTrackName is "Tatry".
		return ((("/" + track.getCountry()).equals(defaultTrackGroup) && track
				.getName().equals(defaultTrackName)));
	}

	@SuppressWarnings("unused")
	private boolean isSystemMap(MapData map) {
		return ((("/" + map.getCountry()).equals("/World") && map.getName()
				.equals("World")));
	}

	private boolean isDefaultGroup(TrackGroup group) {

		if (("/" + group.getString()).equals(defaultTrackGroup)) {

			List<TrackData> tracks = group.getChildren();

			for (TrackData track : tracks) {

				if (track.getName().equals(defaultTrackName)) {
					return true;
				}

			}

		}

		return false;
	}

	private View prepareChildView(View convertView, TrackData track) {

		View resultView = convertView;

		// The listener is attached only when a row is inflated. Recycled rows keep it, which is
		// why it reads the track from the view tag at click time and not from the track passed in
		// here.
		if (resultView == null) {

			resultView = inflater.inflate(R.layout.track_chooser_element, null);

			resultView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					TrackData clickedTrack = (TrackData) view.getTag();

					// Clicking the current default clears both temporary values; clicking any
					// other track makes it the temporary default.
					if (isDefaultTrack(clickedTrack)) {

						Globals.getInstance().getPrefsValues()
								.setUserTracksTempFileName("");
						Globals.getInstance().getPrefsValues()
								.setUserTracksTempFilePath("");

					} else {

						Globals.getInstance().getPrefsValues()
								.setUserTracksTempFileName(clickedTrack.getName());
						Globals.getInstance().getPrefsValues()
								.setUserTracksTempFilePath("/" + clickedTrack.getCountry());
					}

					clickedTrack.setSelected(!clickedTrack.isSelected());

					notifyDataSetInvalidated();

				}
			});

		}

		// The tag must be set on every bind, reused rows included, or a click would act on the
		// track the row showed before.
		resultView.setTag(track);

		TextView textViewName = (TextView) resultView
				.findViewById(R.id.textViewName);
		textViewName.setText(track.getDisplayName());

		if (isDefaultTrack(track)) {

			resultView.setBackgroundColor(activity.getBaseContext()
					.getResources()
					.getColor(R.color.my_holo_blue_dark_color));

			textViewName.setTextColor(activity.getBaseContext().getResources()
					.getColor(android.R.color.white));

			// Drawing the default row also writes it back as the temporary choice, so the
			// preferences follow whichever track is shown as default.
			Globals.getInstance().getPrefsValues()
					.setUserTracksTempFileName(track.getName());
			Globals.getInstance().getPrefsValues()
					.setUserTracksTempFilePath("/" + track.getCountry());

		} else {

			resultView.setBackgroundColor(activity.getBaseContext()
					.getResources().getColor(R.color.my_lightgray_color));

			textViewName.setTextColor(activity.getBaseContext().getResources()
					.getColor(android.R.color.black));

		}

		return resultView;
	}

}
