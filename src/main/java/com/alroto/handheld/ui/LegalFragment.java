/*
 * Shows the legal menu as a list built in onViewCreated from the loaded app configuration, and
 * keeps a pausable executor in step with the fragment's lifecycle. onCreateView must run first,
 * because onViewCreated finds the list through rootView. onItemClick reads rows from the adapter
 * that onViewCreated builds.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.activation.LoaderRegistry;
import app.content.AppConfig;
import app.imageloading.PausableExecutor;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.MiscActivity;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;

/**
 * Legal menu of (title, fragment id) rows. Tapping a row asks the parent GdprFragmentFactory to
 * show that id.
 */
public class LegalFragment
        extends Fragment
        implements MiscActivity.FragmentIdProvider, AdapterView.OnItemClickListener, PausableExecutor.PausableExecutorProvider {
    /**
     * Created in the constructor with this fragment as provider, so it exists before any lifecycle
     * callback and is what getPausableExecutor returns.
     */
    public final PausableExecutor executor;
    public LegalListAdapter adapter;
    public ViewGroup rootView;

    public LegalFragment() {
        AppUtil.describeObject(this);
        executor = new PausableExecutor(this);
    }

    @Override
    public int getFragmentId() {
        // Fixed id reported through MiscActivity.FragmentIdProvider, distinct from the ids the
        // menu rows carry.
        return 130;
    }

    @Override
    public PausableExecutor getPausableExecutor() {
        return executor;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_legal, null);
        return rootView;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's second value is the fragment id to open. The parent must be a
        // GdprFragmentFactory or the cast throws.
        Pair<String, Integer> item = (Pair<String, Integer>) adapter.getItem(position);
        int fragmentId = item.second.intValue();
        ((GdprFragmentFactory) getParentFragment()).showSubsetting(fragmentId, true);
    }

    @Override
    public void onPause() {
        // The flag is set before super.onPause and resume() runs after super.onResume, so the
        // executor is marked paused whenever the fragment is not resumed.
        executor.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        executor.resume();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppConfig config = LoaderRegistry.getInstance().configurationLoader.getData();
        // The CCPA flag adds two rows. Without it the order is privacy notice 119, cookie
        // preferences 116, terms 120. With it, California rights 128 comes second and do not sell
        // 127 last, five rows in all, so the same position maps to a different id in each case.
        boolean ccpa = config.ccpaEnabled;
        ArrayList<Pair<String, Integer>> items = new ArrayList<Pair<String, Integer>>();
        items.add(new Pair<String, Integer>(getResources().getString(R.string.cpra_privacy_notice),
                Integer.valueOf(119)));
        if (ccpa) {
            items.add(new Pair<String, Integer>(getResources().getString(R.string.california_privacy_rights),
                    Integer.valueOf(128)));
        }
        items.add(new Pair<String, Integer>(getResources().getString(R.string.cookie_preferences),
                Integer.valueOf(116)));
        items.add(new Pair<String, Integer>(getResources().getString(R.string.terms_of_use),
                Integer.valueOf(120)));
        if (ccpa) {
            items.add(new Pair<String, Integer>(getResources().getString(R.string.do_not_sell_my_info),
                    Integer.valueOf(127)));
        }
        adapter = new LegalListAdapter(getContext(), items);
        ((ListView) rootView.findViewById(R.id.legal_listview)).setAdapter(adapter);
        ((ListView) rootView.findViewById(R.id.legal_listview)).setOnItemClickListener(this);
    }
}
