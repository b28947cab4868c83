/*
 * Shows FAQ question sets loaded through a CollectionViewModel and follows its load state machine
 * as the observer. An error state shows a message dialog and pauses the machine, the
 * populate-presenters state hands work back to the machine, and the populate-UI state fills either
 * a list or a container of expandable items, whichever the inflated layout provides. Tapping a
 * list row marks it selected and opens QuestionActivity with that set. The pausable executor is
 * flagged paused in onPause and resumed in onResume.
 */
package com.alroto.handheld.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import app.content.QuestionSet;
import app.dialogs.DrawableDialog;
import app.imageloading.PausableExecutor;
import app.network.ErrorUtils;

import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.CollectionViewModel;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.QuestionActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;

public class FaqFragment
    extends Fragment
    implements android.widget.AdapterView.OnItemClickListener, MiscActivity.FragmentIdProvider, Observer, PausableExecutor.PausableExecutorProvider {

    /**
     * Created only in the populate-UI state, at the same time the item click listener is set, so
     * onItemClick never runs before it exists.
     */
    public FaqListAdapter adapter;
    public LinearLayout container;
    /**
     * Handed out through getPausableExecutor, so work queued on it follows this fragment's pause
     * and resume.
     */
    public final PausableExecutor pausableExecutor;
    public CollectionViewModel progressHelper;
    public ListView listView;

    public FaqFragment()
    {
        AppUtil.describeObject(this);
        pausableExecutor = new PausableExecutor(this);
    }

    @Override
    public int getFragmentId()
    {
        return 117;
    }

    @Override
    public PausableExecutor getPausableExecutor()
    {
        return pausableExecutor;
    }

    @Override
    public void onChanged(Object stateObject) {
        // The observed value must be a LoadStateViewModel.State, and it is matched by identity
        // against the state fields of its own machine.
        LoadStateViewModel.State state = (LoadStateViewModel.State)stateObject;
        LoadStateViewModel.StateMachine stateMachine = state.owner;
        stateMachine.logState();
        if (state == stateMachine.errorPromptState) {
            DrawableDialog.showMessageDialog(ErrorUtils.getNetworkProblemMessage(stateMachine.getVolleyError(), getResources()), ErrorUtils.getUserMessage(stateMachine.getVolleyError(), getResources()), null, this);
            // The machine is paused with this fragment after the dialog is shown, and nothing else
            // in this call runs.
            stateMachine.onPaused(this);
            return;
        }
        if (state == stateMachine.populatePresentersState) {
            stateMachine.populatePresenters(this);
            return;
        } else if (state != stateMachine.populateUiState) {
            return;
        }

        // The list and the container are both fed from the same items2 collection, cast to raw
        // lists.
        adapter = new FaqListAdapter(getContext(), (ArrayList) progressHelper.items2);
        // findViewById returns null when the layout lacks that view, so each target is filled only
        // if present.
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }

        if (container != null) {
            for (QuestionSet currFaqPage : (ArrayList<QuestionSet>) (ArrayList) progressHelper.items2) {
                // Each question set becomes its own expandable FaqItemView.
                container.addView(new FaqItemView(getContext(), currFaqPage));
            }
        }
        // Marks the refresh done only after the views are filled.
        stateMachine.onRefreshDone();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        ViewGroup result = (ViewGroup) inflater.inflate(R.layout.faq_fragment_main, null);

        listView = (ListView) result.findViewById(R.id.main_faq_list);
        this.container = (LinearLayout) result.findViewById(R.id.component_container);

        return result;
    }

    @Override
    public void onItemClick( AdapterView<?> listView, View component, int position, long id ) {
        BaseActivity activity = (BaseActivity)getActivity();
        // The position indexes adapter.items, the same list the ListView shows.
        final QuestionSet selectedFaq = adapter.items.get(position);

        // Stores the selection in the adapter and redraws its rows before the question screen
        // starts.
        adapter.selectedItem = selectedFaq;
        adapter.notifyDataSetChanged();

        Intent screenIntent = new Intent(activity, QuestionActivity.class);
        screenIntent.putExtra("faq_obj", selectedFaq);
        activity.startActivity( screenIntent);
    }

    @Override
    public void onPause() {
        // The flag is set before super.onPause, so the executor is marked paused by the time the
        // base fragment pauses.
        pausableExecutor.paused = true;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        pausableExecutor.resume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.faq);
        
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.faq, true);
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated(view, savedInstanceState);
        // Obtained here rather than in onCreateView, with this fragment as both owner and
        // observer; onAttached is told whether a saved state exists.
        progressHelper = LoadStateViewModel.obtainViewModel(this, this, CollectionViewModel.class);
        progressHelper.onAttached(this, savedInstanceState != null);
    }
}
