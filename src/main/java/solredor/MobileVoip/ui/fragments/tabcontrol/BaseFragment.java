/*
 * Gives the app's fragments a broadcast subscription tied to their lifetime, plus shortcuts to the
 * hosting activity. onCreate builds the subscription on the fragment's context and calls the
 * registerBroadcastReceivers hook, and onDestroy unsubscribes everything, so subclasses only
 * override the hook.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import analytics.Tracker;

import shared.MobileVoip.BroadcastSubscription;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * Base of the app's fragments. The broadcasts a fragment subscribes to in
 * registerBroadcastReceivers reach it from its creation to its destruction.
 */
public class BaseFragment extends Fragment {
    /** The host shows a detail fragment for the fragment it comes from. */
    public interface OnDisplayDetailFragmentListener {
        void onDisplayDetailFragment(Bundle args, Fragment from, Fragment detail, String tag, Boolean clearBackStack);
    }

    protected TabFragmentType m_eTabFragmentType;
    protected BodyFragmentType m_eBodyFragmentType;
    protected String mTitle;
    protected OnDisplayDetailFragmentListener m_onItemSelectedListener;
    protected Tracker mTracker = Tracker.getInstance();
    private BroadcastSubscription subscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subscription = new BroadcastSubscription(requireContext());
        // The hook runs inside BaseFragment.onCreate, so a subclass that calls super.onCreate
        // first has not yet run the rest of its own onCreate when it registers.
        registerBroadcastReceivers(subscription);
    }

    @Override
    public void onDestroy() {
        // Unsubscribing before super.onDestroy means no callback reaches the fragment during or
        // after its destruction.
        subscription.unsubscribeAll();
        super.onDestroy();
    }

    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
    }

    public MobileVoipApplication getApp() {
        // Null while detached. The methods below call getActivity() directly and so need the
        // fragment attached.
        return getActivity() != null ? (MobileVoipApplication) getActivity().getApplication() : null;
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public Resources getBaseResources() {
        return getActivity().getResources();
    }

    public String getPackageName() {
        return getActivity().getPackageName();
    }

    public String getFragmentTag() {
        return getTag();
    }
}
