/*
 * Holds the selected index into the call-types string array of one fragment and shows it on the
 * floating button. bindView must run before selectType, because selectType writes to the button
 * that bindView finds.
 */
package calls;

import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import solredor.FreeCall.R;

/**
 * The call types behind the call-type button (R.array.call_types). Selecting with next set moves
 * on to the following type; the button's description and a toast show the type selected.
 */
public class CallTypeController {
    private final Fragment fragment;
    private View button;
    private int selectedType;

    public CallTypeController(Fragment fragment) {
        this.fragment = fragment;
    }

    public void bindView(View view) {
        button = view.findViewById(R.id.fab_selected_call_type);
        // Reapplies the kept index to a newly bound view without a toast, so the selection
        // survives the view being recreated.
        selectType(selectedType, false);
    }

    public int getSelectedType() {
        return selectedType;
    }

    public void selectType(int type, boolean next) {
        String[] types = fragment.getResources().getStringArray(R.array.call_types);
        // The index wraps around: with 3 types, next from 2 gives (2+1)%3 = 0, and without next a
        // type of 4 gives 1.
        selectedType = (next ? type + 1 : type) % types.length;
        button.setContentDescription(types[selectedType]);
        if (next) {
            Toast.makeText(fragment.getContext(), types[selectedType], Toast.LENGTH_SHORT).show();
        }
    }
}
