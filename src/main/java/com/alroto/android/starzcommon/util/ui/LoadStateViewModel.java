/*
 * Base view model that runs a screen's loading through a LiveData state machine. The host reacts
 * to states by calling back into it, for example populatePresenters, launchRegistration or
 * onPaused, while setValue chains the automatic steps itself. A start or loaded check asks
 * tryLoadData whether a fetch is running; if not, it runs the first DataLoader without results on
 * the background executor, and otherwise moves on to building presenters, which by default happens
 * in a posted LoadTask. The items list of built PresenterFactory objects also serves as the lock
 * for the loading fields. Later results go through onResult, which re-checks stale data or
 * requests a rebuild depending on the state.
 */
package com.alroto.android.starzcommon.util.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.util.AppUtil;
import app.browse.PlaylistGridFragment;
import app.cards.CardPresenter;
import app.content.CarouselItem;
import app.content.Content;
import app.content.ContentBlock;
import app.content.ContentUtils;
import app.content.JsonEntity;
import description.DescriptionBuilder;
import appcompat.DispatchRunnable;
import app.imageloading.PausableExecutor;
import types.ContentType;
import app.network.ErrorUtils;
import app.cards2.CategoryRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the data loading state of a screen.
 * The host observes {@link #stateMachine} as a livedata to react on state changes.
 */
public abstract class LoadStateViewModel extends ViewModel {
    // -- misc
    public String logTag = AppUtil.describeObject(this);
    /**
     * True once onCleared has run for this model.
     */
    public boolean cleared;

    // -- states
    public static final class State {
        public final StateMachine owner;
        public final String label;

        public State(StateMachine owner, String label) {
            this.owner = owner;
            this.label = label;
        }

        @Override
        public final String toString() {
            return label;
        }
    }
    /**
     * Each State is an instance owned by this machine, so states are compared by identity and a
     * State from another machine never matches.
     */
    public static final class StateMachine extends LiveData<State> {
        /**
         * Holds a state posted from a background thread until it is applied; setValue clears it.
         */
        public State pendingState;
        public final LoadStateViewModel owner;
        /**
         * Records the last load entry point taken, startLoadState or checkStaleDataState.
         */
        public State lastState;
        /**
         * The state held just before the latest switch to idle; used to tell apart an idle entered
         * from the error prompt.
         */
        public State previousState;
        /**
         * Set by onPaused when the error prompt is dismissed while the executor is paused;
         * onResult reads it and then resets it.
         */
        public boolean pendingRefresh = false;
        /**
         * Error passed with the latest transition; replaced, possibly by null, on every transition
         * even when setValue keeps the current state.
         */
        public Exception error;

        public final State idleState = new State(this, "Idle");
        public final State startLoadState = new State(this, "Start_DATA_Load");
        public final State loadingState = new State(this, "DATA_Loading");
        public final State loadedCheckState = new State(this, "DATA_Loaded_Check");
        public final State waitReadinessState = new State(this, "WAIT_READINESS_LISTENER");
        public final State checkStaleDataState = new State(this, "Check_Stale_Data");
        public final State populatePresentersState = new State(this, "Populate_UI_Presenters_NEEDED");
        public final State populatingPresentersState = new State(this, "Populating_UI_Presenters_ONGOING");
        public final State populateUiState = new State(this, "Populate_UI_NEEDED");
        public final State specialRefreshOngoingState = new State(this, "Special_Refresh_ONGOING");
        public final State specialRefreshNeededState = new State(this, "Special_Refresh_NEEDED");
        public final State errorPromptState = new State(this, "Error_Prompt_NEEDED");
        public final State authLoginState = new State(this, "ActivationNeedAuthLogin");

        public StateMachine(LoadStateViewModel owner) {
            this.owner = owner;
        }

        public final State getState() {
            return getValue();
        }

        public final void goTo(State dst) {
            transitionTo(null, dst, false);
        }

        public final void transitionTo(Exception error, State next, boolean forceReload) {
            this.error = error;
            // Entering the populating state keeps the forceReload set when population was
            // requested, instead of resetting it to the false passed here.
            if (next != populatingPresentersState)
                owner.forceReload = forceReload;
            // -- remember the state we were in before going idle
            if (next == idleState) previousState = getValue();

            // postValue delivers later, so pendingState exposes the target at once; for example, a
            // background goTo(idleState) leaves getValue unchanged until the post runs, while
            // previousState is already updated.
            if (AppUtil.isMainThread()) {
                setValue(next);
            } else {
                pendingState = next;
                postValue(next);
            }
        }

        public final void onRefreshDone() {
            transitionTo(null, idleState, false);
        }

        /**
         * Returns the stored error only when it is a VolleyError, otherwise null.
         */
        public final VolleyError getVolleyError() {
            Exception exception = error;
            return (exception instanceof VolleyError) ? ((VolleyError) exception) : null;
        }

        /**
         * Acts only in authLoginState. It reads the registration-for-operation flag from the
         * intent when the owner is an Activity, and adds the error's correlation id to the extras
         * when a VolleyError is stored.
         */
        public final void launchRegistration(LifecycleOwner context) {
            if (getValue() != authLoginState) {
                return;
            }

            VolleyError error = getVolleyError();

            boolean forOperation = false;
            if (context instanceof Activity) {
                Activity activity = ((Activity) context);
                if (activity.getIntent() != null) {
                    forOperation = activity.getIntent()
                            .getBooleanExtra("com.alroto.android.auth.Activity.REGISTRATION.For.Operation", false);
                }
            }

            Bundle extras = new Bundle();
            if (error != null) {
                extras.putString("com.alroto.android.auth.Activity.ComingFromError",
                        ErrorUtils.getCorrelationId(error));
            }
            StarzCommonNav.launchAuth(context, 3,
                    forOperation,
                    null,
                    extras);

            // authLoginState is one of the states from which a loaded check is accepted, so
            // loading is re-evaluated right after authentication is launched.
            transitionTo(null, loadedCheckState, false);
        }

        public final void onPaused(LifecycleOwner context) {
            final State currentState = getValue();

            // -- only clears up the error prompt state
            if (currentState != errorPromptState) {
                return;
            }
            // With a paused executor the flag makes the next onResult without an explicit flag
            // skip the stale-data check for this idle; otherwise that check runs.
            if (context instanceof PausableExecutor.PausableExecutorProvider
                    && ((PausableExecutor.PausableExecutorProvider) context).getPausableExecutor().paused) {
                pendingRefresh = true;
            }
            transitionTo(null, idleState, false);
        }

        public final void logState() {
        }

        /**
         * Must only be called in populatePresentersState or it throws. startLoad returning true
         * means presenters are still being built asynchronously; false means they are ready, so
         * the UI can be populated at once.
         */
        public final void populatePresenters(LifecycleOwner context) {
            if (getValue() != populatePresentersState) {
                throw new RuntimeException("DEV ERROR " + getValue());
            } else {
                if (owner.startLoad(context, owner.forceReload)) {
                    transitionTo(null, populatingPresentersState, false);
                } else {
                    transitionTo(null, populateUiState, false);
                }
            }
        }

        /**
         * Runs every applied transition on the main thread. The start, loaded-check and
         * stale-check states are transient, each choosing its successor at once through a nested
         * goTo.
         */
        @Override
        public final void setValue(State next) {
            // The state is being applied now, so no posted state is outstanding from this call's
            // point of view.
            pendingState = null;
            State curState = getValue();
            final LoadStateViewModel owner = this.owner;
            // Example: if tryLoadData(true) returns true, lastLoadTime is stamped and the state
            // moves to loading. If it returns false and a loader has no results, that loader runs
            // and the state moves to loading, keeping an earlier stamp. If all loaders are done,
            // the state moves to populatePresentersState.
            if (next == startLoadState) {
                owner.onBeforeLoad();

                lastState = startLoadState;
                super.setValue(next);

                // The first argument true marks the initial load; CollectionViewModel, for
                // instance, starts its feed request only then.
                final boolean needsLoading = owner.tryLoadData(true, false);
                if (needsLoading) {
                    owner.lastLoadTime = System.currentTimeMillis();
                    goTo(loadingState);
                } else {
                    DataLoader dataLoader = findPendingLoader(owner);
                    if (dataLoader != null) {
                        if (owner.lastLoadTime == null) {
                            owner.lastLoadTime = System.currentTimeMillis();
                        }
                        runLoader(owner, dataLoader);
                        goTo(loadingState);
                    } else {
                        goTo(populatePresentersState);
                    }
                }
            } else if (next == loadedCheckState) {
                // loadedCheck is ignored from any other state. That includes the error prompt and
                // idle entered from the error prompt, so a reload cannot replace a shown error.
                // Population counts only once isLoading is false; built items that wait for a
                // stopped screen (populate UI) are built again, as they miss the new data.
                if (curState == loadingState ||
                        curState == populatePresentersState ||
                        curState == populateUiState ||
                        (curState == idleState && previousState != errorPromptState) ||
                        curState == authLoginState ||
                        (curState == populatingPresentersState && owner.isLoading() == false) ||
                        curState == waitReadinessState
                ) {
                    super.setValue(next);
                    // Here tryLoadData(false) only asks whether a fetch is still running. When
                    // nothing runs and no loader is pending, canLoadMore decides between building
                    // presenters now and going idle.
                    if (owner.tryLoadData(false, false)) {
                        goTo(loadingState);
                    } else {
                        DataLoader dataLoader = findPendingLoader(owner);
                        if (dataLoader != null) {
                            runLoader(owner, dataLoader);
                            goTo(loadingState);
                        } else if (owner.canLoadMore() == false) {
                            goTo(populatePresentersState);
                        } else {
                            goTo(idleState);
                        }
                    }
                }
            } else if (next == checkStaleDataState) {
                owner.onBeforeLoad();

                lastState = checkStaleDataState;
                super.setValue(next);

                // Unlike the start path, no lastLoadTime stamp is taken, and a running fetch
                // discards pendingResult so a later onResult decides afresh.
                final boolean needsLoading = owner.tryLoadData(false, false);
                if (needsLoading) {
                    owner.pendingResult = null;
                    goTo(loadingState);
                } else {
                    DataLoader dataLoader = findPendingLoader(owner);
                    if (dataLoader != null) {
                        runLoader(owner, dataLoader);
                        goTo(loadingState);
                    } else {
                        // With everything loaded, a result kept by onResult becomes the
                        // ignoreCurState argument of requestRefresh; for example, true bypasses
                        // the state check and rebuilds presenters.
                        Boolean pendingResult = owner.pendingResult;
                        if (pendingResult != null) {
                            owner.requestRefresh(pendingResult, false);
                            // -- reset for next tracking
                            owner.pendingResult = null;
                        } else {
                            goTo(idleState);
                        }
                    }
                }
            } else if (next == errorPromptState) {
                // An error arriving while idle, including an idle entered from a dismissed prompt,
                // or while already prompting, keeps the current state, so the prompt is not
                // reopened.
                if (curState == idleState || curState == errorPromptState) {
                    return; // keep the current state
                } else {
                    super.setValue(next);
                }
            } else {
                super.setValue(next);
            }
        }

    }
    /**
     * The one machine of this model; hosts subscribe through obtainViewModel.
     */
    public final StateMachine stateMachine = new StateMachine(this);
    // -- data loaders
    public abstract class DataLoader<T> {
        /**
         * Null until the loader has produced results; findPendingLoader treats null as pending, so
         * an empty list counts as done.
         */
        public List<T> results = null;

        public DataLoader() {
            AppUtil.describeObject(this);
        }

        public abstract ArrayList load() throws Exception;
    }
    /**
     * Returns the first loader, in getDataLoaders order, whose results are still null; null when
     * all have results or the list is empty, as by default.
     */
    public static DataLoader findPendingLoader(LoadStateViewModel model) {
        List<DataLoader<?>> dataLoaders = model.getDataLoaders();
        for (DataLoader<?> dataLoader : dataLoaders) {
            if (dataLoader.results == null) {
                return dataLoader;
            }
        }
        return null;
    }

    // -- runs the loader on the background executor
    public static void runLoader(LoadStateViewModel owner, final DataLoader dataLoader) {
        // Runs asynchronously; callers move to loadingState right after scheduling.
        AppUtil.backgroundExecutor.execute(new DispatchRunnable(owner, 17, dataLoader));
    }


    // -- some timing fields
    public long loadStartedAt = 0;
    /**
     * Together with loadStartedAt > 0, a non-null thread is what isLoading reports and what
     * cancelLoad interrupts; both are read under the items lock.
     */
    public Thread loadThread = null;
    public boolean keepState = false;
    /**
     * Overwritten by every transition except into populatingPresentersState; populatePresenters
     * passes it to startLoad.
     */
    public boolean forceReload = false;
    /**
     * Result flag kept by onResult for the stale-data check: null means none, and a running fetch
     * clears it.
     */
    public Boolean pendingResult = null;

    /**
     * Scopes the model to the fragment when the owner is one, otherwise casts the owner to
     * FragmentActivity; ViewModelProvider returns the same instance for the same class and owner,
     * so state survives configuration changes.
     */
    public static <T extends LoadStateViewModel> T obtainViewModel(LifecycleOwner context, Observer<State> stateObserver, Class<T> viewModelClass) {
        ViewModelProvider viewModelProvider = context instanceof Fragment ?
                new ViewModelProvider(((Fragment) context)) :
                new ViewModelProvider(((FragmentActivity) context));
        LoadStateViewModel viewModel = viewModelProvider
                .get(viewModelClass);
        // -- observe, will eventually "unregister" ourselves automatically when the parent lifecycle is destroyed
        viewModel.stateMachine.observe(context, stateObserver);
        return (T) viewModel;
    }

    // ---------- utility methods for using us -----------
    public final void reloadData() {
        // A reload is dropped while waiting for authentication or readiness; in other states, the
        // loaded check itself ignores the states it does not accept.
        if (stateMachine.getValue() == stateMachine.authLoginState) {
            return;
        }

        if (stateMachine.getValue() == stateMachine.waitReadinessState) {
            // -- ignore
            return;
        }

        stateMachine.transitionTo(null, stateMachine.loadedCheckState, false);
    }

    public final void onLoadError(VolleyError error) {
        // The error is stored even when setValue then keeps the current state.
        stateMachine.transitionTo(error, stateMachine.errorPromptState, false);
    }

    public final void onFatalError(VolleyError error) {
        // Fatal errors go to authLoginState, which the host resolves through launchRegistration.
        stateMachine.transitionTo(error, stateMachine.authLoginState, false);
    }

    public final void setState(State nextState) {
        stateMachine.transitionTo(null, nextState, false);
    }

    public Boolean getForcedRefresh() {
        return null;
    }

    /**
     * First attachment, with no state yet, starts loading. Re-attaching while idle rebuilds
     * presenters when autoRefresh allows it and neither a loading display nor a skip is requested;
     * otherwise it only repopulates the UI from existing items. During an ongoing population with
     * autoRefresh, the build is cancelled and restarted; other states are left alone.
     */
    public final void onAttached(LifecycleOwner context, boolean autoRefresh) {
        State curState = stateMachine.getValue();
        final boolean shouldShowLoading = shouldShowLoading();

        if (curState == null) {
            stateMachine.transitionTo(null, stateMachine.startLoadState, false);
        } else {
            if (curState == stateMachine.idleState) {
                if (autoRefresh && shouldShowLoading == false && shouldSkipLoad(context) == false) {
                    stateMachine.transitionTo(null, stateMachine.populatePresentersState, autoRefresh);
                } else {
                    stateMachine.transitionTo(null, stateMachine.populateUiState, false);
                }
            } else if (autoRefresh && shouldShowLoading == false
                    && curState == stateMachine.populatingPresentersState) {
                // -- restart the ongoing population
                cancelLoad();
                stateMachine.transitionTo(null, stateMachine.populatePresentersState, autoRefresh);
            }
        }
    }

    public boolean shouldSkipLoad(LifecycleOwner owner) {
        return false;
    }

    public boolean shouldShowLoading() {
        return ((this instanceof PlaylistGridFragment) == false);
    }


    public void onBeforeLoad() {

    }
    /**
     * Posts a LoadTask with the flag, owner, activity and resources to the background executor and
     * returns true, meaning population continues asynchronously; overrides returning false let the
     * UI populate at once.
     */
    public boolean startLoad(LifecycleOwner owner, boolean forceReload) {
        FragmentActivity activity = AppUtil.getActivityOf(owner);
        Resources resources = AppUtil.getResourcesOf(owner);

        AppUtil.backgroundExecutor.execute(new LoadTask(this, forceReload, owner, activity, resources));

        return true;
    }

    public final boolean isIdle() {
        State curState = stateMachine.getValue();
        // Null counts as idle because no load has started yet.
        return curState == stateMachine.idleState || curState == null;
    }

    public final boolean isLoading() {
        // Synchronised on items, the same lock cancelLoad holds.
        synchronized (items) {
            return loadStartedAt > 0 && loadThread != null;
        }
    }


    /**
     * Accepted only when idle or already populating, unless ignoreCurState is set. Any running
     * build is interrupted first and keepState is stored before presenters are rebuilt. The result
     * tells whether the refresh was accepted.
     */
    public final boolean requestRefresh(boolean ignoreCurState, boolean keepState) {
        State curState = stateMachine.getValue();
        if (curState == stateMachine.idleState || curState == stateMachine.populatingPresentersState || ignoreCurState) {
            cancelLoad();
            this.keepState = keepState;
            stateMachine.goTo(stateMachine.populatePresentersState);
            return true;
        } else {
            return false;
        }
    }

    public final void cancelLoad() {
        synchronized (items) {
            // Interrupts only when a load is marked as started; the build stops only if its thread
            // reacts to interruption, and a failing interrupt is ignored.
            if (loadStartedAt > 0 && loadThread != null) {
                try {
                    loadThread.interrupt();
                } catch (Throwable ex) {

                }
                return;
            }
        }
    }

    /**
     * Hands the items list to the adapter under the lock, so no other thread can change it during
     * setItems.
     */
    public final void bindItems(RowAdapter target, RowAdapter.ItemSettledListener itemSettledListener) {
        synchronized (items) {
            target.setItems(items, itemSettledListener);
        }
    }

    /**
     * Movies show the title without a subtitle over two lines, seasoned series add season info
     * while incomplete, episodes show title and duration without a subtitle, and bonus content
     * shows duration without a subtitle; other types keep the builder's defaults. Returns null for
     * null content.
     */
    public static DescriptionBuilder createDetailSettings(Content content, Resources resources) {
        if (content != null) {
            DescriptionBuilder pd = new DescriptionBuilder(content, resources);
            ContentType contentType = content.contentType;
            if (contentType == ContentType.Movie) {
                pd.showTitle();
                pd.setShowSubtitle(false);
                pd.setMaxLines(2);
            } else if (contentType == ContentType.SeriesSeasoned) {
                pd.showTitle();
                if (content.isComplete() == false) {
                    pd.showSeasonInfo();
                }
                pd.setMaxLines(2);
            } else if (contentType == ContentType.Episode) {
                pd.showTitle();
                pd.showDuration();
                pd.setShowSubtitle(false);
            } else if (contentType == ContentType.Bonus) {
                pd.showDuration();
                pd.setShowSubtitle(false);
            }
            return pd;
        }
        return null;
    }

    /**
     * Titles episodes by their subtitle, falling back to the parent's name when that is empty, and
     * other content by its name. Carousel items resolve through their deep link's block, and
     * blocks use their own title.
     */
    public static final class EpisodeTextProvider implements CardPresenter.TextProvider {
        @Override
        public final CharSequence getTitle(JsonEntity entity, Resources resources) {
            Content content = null;
            if ((content = ContentUtils.toContent(entity)) != null) {
                if (content.contentType == ContentType.Episode) {
                    CharSequence title = content.subtitle;
                    if (TextUtils.isEmpty(title) && content.getParent() != null) {
                        title = content.getParent().getName();
                    }
                    return title;
                } else return content.getName();
            }
            if (entity instanceof CarouselItem) {
                com.alroto.android.starzcommon.IntegrationActivity.DeepLinkData link = ((CarouselItem) entity).getIntegration(resources);
                ContentBlock contentBlock = link == null ? null : link.getBlock();
                if (contentBlock != null) {
                    // The block is resolved by the same rules through this recursive call.
                    return getTitle(contentBlock, resources);
                }
            }
            if (entity instanceof ContentBlock) {
                return ((ContentBlock) entity).title;
            }
            return null;
        }

        @Override
        public final CharSequence getSubtitle(JsonEntity entity, Resources resources) {
            Content content = null;
            if ((content = ContentUtils.toContent(entity)) != null) {
                if (content.contentType == ContentType.Episode) {
                    // Only episodes get a subtitle line, taken from sortTitle.
                    CharSequence title = content.sortTitle;
                    return title;
                }
            }
            return null;
        }

        @Override
        public final int getMaxLines() {
            return 0;
        }

        @Override
        public final boolean isMultiline() {
            return true;
        }
    }


    /**
     * Yields text only for tablet resources or TV devices, otherwise null for both lines. Titles
     * follow the content, carousel and block rules without the episode case, and subtitles come
     * from createDetailSettings.
     */
    public static final class DetailTextProvider implements CardPresenter.TextProvider {
        @Override
        public final CharSequence getTitle(JsonEntity entity, Resources resources) {
            if (AppUtil.isTabletResources(resources) || AppUtil.isTvDevice) {
                Content content = null;
                if ((content = ContentUtils.toContent(entity)) != null) {
                    return content.getName();
                }
                if (entity instanceof CarouselItem) {
                    com.alroto.android.starzcommon.IntegrationActivity.DeepLinkData link = ((CarouselItem) entity).getIntegration(resources);
                    ContentBlock contentBlock = link == null ? null : link.getBlock();
                    if (contentBlock != null) {
                        return getTitle(contentBlock, resources);
                    }
                }
                if (entity instanceof ContentBlock) {
                    return ((ContentBlock) entity).title;
                }
            }
            return null;
        }

        @Override
        public final CharSequence getSubtitle(JsonEntity entity, Resources resources) {
            if (AppUtil.isTabletResources(resources) || AppUtil.isTvDevice) {
                Content content = null;
                if ((content = ContentUtils.toContent(entity)) != null) {
                    // Content is non-null here, so createDetailSettings returns a builder.
                    return createDetailSettings(content, resources).build();
                }
            }
            return null;
        }

        @Override
        public final int getMaxLines() {
            return 0;
        }

        @Override
        public final boolean isMultiline() {
            return false;
        }
    }


    /**
     * Default has no loaders, so findPendingLoader returns null and the machine moves on.
     */
    public List<DataLoader<?>> getDataLoaders() {
        return Collections.emptyList();
    }

    /**
     * Default reports no fetch in progress, for the initial (true) and follow-up (false) calls
     * alike.
     */
    public boolean tryLoadData(boolean toggleState, boolean forceSchedule) {
        return false;

    }

    public List filterItems(Resources resources, List list) {
        return list;
    }

    public abstract List<PresenterFactory> buildItems(Activity activity, Resources resources, boolean keepState);

    /**
     * Consulted only by the loaded check: false builds presenters at once, while true leaves the
     * model idle.
     */
    public boolean canLoadMore() {
        return false;
    }

    public final int getItemCount() {
        synchronized (items) {
            return items.size();
        }
    }

    @Override
    public void onCleared() {
        cleared = true;
    }

    // ------------- basic shared implementations --------------
    public final ArrayList<PresenterFactory> items = new ArrayList<>();
    /**
     * Stamped when a start load begins a fetch, or when it first runs a loader with no stamp yet;
     * null before that.
     */
    public Long lastLoadTime = null;
    public final DetailTextProvider detailTextProvider = new DetailTextProvider();
    public final EpisodeTextProvider episodeTextProvider = new EpisodeTextProvider();

    // -- decides whether the stale data has to be re-checked after a result
    public final void onResult(Boolean forceRefresh) {
        // Outside idle with no explicit flag, only an ongoing population reacts, and only if
        // getForcedRefresh returns true: the build is cancelled and stale data re-checked. When
        // idle or given a flag, the stale check runs with the flag kept, unless no flag is given
        // and an idle reached from the error prompt has pendingRefresh set.
        State curState = stateMachine.getValue();
        pendingResult = null;

        // Throws if no state exists yet, before onAttached has started loading.
        if (curState == null) {
            throw new RuntimeException("DEV ERROR");
        }
        if (curState != stateMachine.idleState && forceRefresh == null) {
            if (curState == stateMachine.populatingPresentersState) {
                Boolean forcedRefresh = getForcedRefresh();
                if (forcedRefresh != null && forcedRefresh == true) {
                    cancelLoad();
                    stateMachine.transitionTo(null, stateMachine.checkStaleDataState, false);
                }
            }
        } else if (forceRefresh != null
                || stateMachine.previousState != stateMachine.errorPromptState
                || stateMachine.pendingRefresh == false) {
            pendingResult = forceRefresh;
            stateMachine.transitionTo(null, stateMachine.checkStaleDataState, false);
        }

        // -- reset control
        stateMachine.pendingRefresh = false;
    }

    public final boolean isItemsEmpty() {
        synchronized (items) {
            return items.isEmpty();
        }
    }

    public interface ItemVisitor {
        // -- return number of changed/visited
        int visit(PresenterFactory pf, int adapterPosition);
    }

    // ------------------------
    // -- visit single item
    public final int visitItem(ItemVisitor visitor, int position, LifecycleOwner lifecycleOwner) {
        // Returns 0 when isLifecycleReady reports the lifecycle not ready, or for an out-of-range
        // or null item. The item is read under the lock but visited outside it, so the list may
        // change while the visitor runs.
        if (AppUtil.isLifecycleReady(lifecycleOwner, false) == false) {
            return 0;
        }
        PresenterFactory pf = null;
        synchronized (items) {
            if (position >= 0 && position < items.size()) {
                pf = items.get(position);
            }
        }
        if (pf == null) {
            return 0;
        }

        int visited = visitor.visit(pf, position);
        return visited;
    }

    // -- visit all items
    public final int visitAll(ItemVisitor visitor, LifecycleOwner lifecycleOwner) {
        if (AppUtil.isLifecycleReady(lifecycleOwner, false) == false) {
            return 0;
        }
        int changed = 0;
        // Unlike visitItem, the visitor runs while the lock is held, so other threads cannot
        // change the list mid-walk; adapterPosition always equals i here.
        synchronized (items) {
            int adapterPosition = 0;
            for (int i = 0; i < items.size(); i++, adapterPosition++) {
                PresenterFactory pf = items.get(i);
                changed += visitor.visit(pf, adapterPosition);
            }
        }
        return changed;
    }

    public final int toAdapterPosition(int p) {
        synchronized (items) {
            // Example: with a CategoryRow at index 2, item 5 maps to 3; with none, indexOfItemType
            // returns -1 and 5 maps to 6.
            return p - indexOfItemType(CategoryRow.class);
        }
    }

    /**
     * Matches the exact class, not subclasses, skips null entries, and returns the first index or
     * -1.
     */
    public final int indexOfItemType(Class<? extends PresenterFactory> pfClass) {
        synchronized (items) {
            int index = 0;
            for (PresenterFactory pf : items) {
                if (pf != null && pfClass.equals(pf.getClass())) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    public final String describeState(String op) {
        return op + " , state:" + stateMachine.getValue() + " , idledState:" + stateMachine.previousState + " , " + stateMachine.owner.logTag + ", err:" + stateMachine.error;
    }
}
