/*
 * Builds a list screen from its arguments. When "ListType" carries the Events value, the trace
 * manager's events fill a plain one-item-per-line list; otherwise the list stays empty. A header
 * row above the list shows the "ClientId" argument.
 */
package app.debugsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import solredor.MobileVoip.enums.EventListType;

import tracing.TraceManager;

/** The events of its "ListType" argument, newest first, under its "ClientId". */
public class EventListFragment extends SettingsBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        List<String> events = new ArrayList<>();
        // Any other ListType, a missing key or no arguments at all leave the list empty, so only
        // the header shows. The default -1 never equals Events (0).
        if (args != null && args.getInt("ListType", -1) == EventListType.Events.m_iValue) {
            events = TraceManager.getInstance().getEvents();
        }
        ListView list = new ListView(getActivity());
        TextView header = new TextView(getActivity());
        header.setText("ClientId: " + (args != null ? args.getString("ClientId") : ""));
        // The false flag makes the header row not selectable, so tapping it does nothing.
        list.addHeaderView(header, null, false);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, events));
        return list;
    }
}
