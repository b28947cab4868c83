/*
 * Finds, when created, a dismiss listener of the class stored in the fragment's arguments, and
 * calls it once the fragment is really destroyed. The listener is looked up first in the parent
 * fragment and the activity's other fragments, then in the activity, either through a
 * ListenerProvider or because the candidate itself is of the listener class. Fragments must be
 * built through create, since onCreate reads the listener class from the arguments. The fragment
 * pauses its PausableExecutor in onPause and resumes it in onResume, and dismissSafely sends its
 * removal through that same executor.
 */
package com.alroto.android.starzcommon.util.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.imageloading.ClassParcelable;
import app.imageloading.PausableExecutor;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.List;

public abstract class ListenedFragment<F extends ListenedFragment, FL extends ListenedFragment.DismissListener<F>> extends Fragment implements PausableExecutor.PausableExecutorProvider {
    public String tag = AppUtil.describeObject(this);
    /**
     * Filled in by onCreate. If it is already non-null before onCreate while listenerAssigned is
     * still false, onCreate throws, so callers cannot set it by hand.
     */
    public FL listener = null;
    public Class<FL> listenerClass;
    /**
     * Becomes true at the end of onCreate, so a later onCreate on the same instance finds a
     * non-null listener without throwing and resolves it again.
     */
    public boolean listenerAssigned = false;
    /**
     * True from onSaveInstanceState until the next onResume or onDestroy; while it is set,
     * onDestroy does not call onDismiss.
     */
    public boolean stateSaved = false;
    public final PausableExecutor pausableExecutor = new PausableExecutor(this);
    /**
     * Set in onDestroy just before the listener is told, except during a configuration change.
     */
    public boolean dismissing = false;

    /**
     * Pops the back stack entry of this name, itself included (and any above it). Returns false
     * when fragOrActivity has no fragment manager, no entry has the name or the call throws;
     * dismissSafely then removes the fragment directly.
     */
    public static boolean popChildBackStack(androidx.lifecycle.LifecycleOwner fragOrActivity, String backStackTag) {
        androidx.fragment.app.FragmentManager childFM = getChildFragmentManagerOf(fragOrActivity);
        if (childFM == null) {
            return false;
        }
        try {
            return childFM.popBackStackImmediate(backStackTag, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);

        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * For a fragment this gives its child manager, for an activity its support manager, and null
     * for any other owner. The dismissal code relies on null to mean that nothing can be popped.
     */
    public static androidx.fragment.app.FragmentManager getChildFragmentManagerOf(androidx.lifecycle.LifecycleOwner fragOrActivity) {
        return (
                fragOrActivity instanceof Fragment ? ((Fragment) fragOrActivity).getChildFragmentManager() : (
                        fragOrActivity instanceof androidx.fragment.app.FragmentActivity ? ((androidx.fragment.app.FragmentActivity) fragOrActivity).getSupportFragmentManager() : null));
    }

    @Override
    public PausableExecutor getPausableExecutor() {
        return pausableExecutor;
    }

    // creates the fragment and stores the listener class in its arguments
    @SuppressWarnings("unchecked")
    public static <FL extends DismissListener<F>, F extends ListenedFragment<F, FL>> F create(Class<F> fragmentClass, Class<FL> listenerClass) {
        F f;
        try {
            // Needs a public no-argument constructor, which is why the empty constructor below
            // exists; reflection failures are rethrown unchecked.
            f = fragmentClass.newInstance();
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("DEV ERROR ", e);
        }
        Bundle args = new Bundle();
        // onCreate reads this key back without a null check, so a fragment added without these
        // arguments fails there.
        args.putParcelable("LISTENER_CLASS", new ClassParcelable(listenerClass));
        f.setArguments(args);
        return f;
    }

    public ListenedFragment() {
        super();
    }

    /**
     * Tries the activity as a ListenerProvider first, then the activity itself as a
     * DismissListener. A cast mismatch leaves listener as it was, so it can stay null.
     */
    private void resolveListener() {
        if (getActivity() instanceof ListenerProvider) {
            try {
                listener = listenerClass.cast(((ListenerProvider) getActivity()).getListener(this));
            } catch (ClassCastException e) {
                // provided listener is not of the expected listener class
            }
        }
        if (listener == null) {
            if (getActivity() instanceof DismissListener<?>) {
                try {
                    listener = listenerClass.cast(getActivity());
                } catch (ClassCastException e) {
                    // activity is not of the expected listener class
                }
            }
        }
    }


    public final void dismissSafely() {
        final F dismissable = (F) this;
        pausableExecutor.execute(pausableExecutor.wrapTask("ListenedFragment.dismiss", new Runnable() {
            @Override
            public void run() {
                // The fragment lives in its parent fragment's child manager if it has a parent,
                // and otherwise in the activity's manager.
                androidx.lifecycle.LifecycleOwner parent = dismissable.getParentFragment();
                if (parent == null) {
                    parent = dismissable.getActivity();
                }
                // The fragment's own tag is used as the back-stack name, so popping only succeeds
                // when it was added to the back stack under that tag.
                boolean popped = popChildBackStack(parent, dismissable.getTag());
                if (!popped) {
                    // nothing was popped - remove the fragment through the parent's fragment manager
                    androidx.fragment.app.FragmentManager fm = getChildFragmentManagerOf(parent);
                    androidx.fragment.app.FragmentTransaction mFragmentTransaction = fm.beginTransaction();
                    mFragmentTransaction.remove(dismissable);
                    mFragmentTransaction.commit();
                }
            }
        }));
    }

    public interface DismissListener<F extends ListenedFragment> {
        void onDismiss(F fragment);
    }

    public interface ListenerProvider {
        DismissListener<?> getListener(ListenedFragment listenedFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rejects a listener set from outside before the first onCreate.
        if (listener != null)
            if (!listenerAssigned)
                throw new RuntimeException("DEV ERROR - NO MORE PERMITTED TO SPECIFY LISTENER EXPLICITLY");
        Bundle args = getArguments();
        listenerClass = (Class<FL>) ((ClassParcelable) args.getParcelable("LISTENER_CLASS")).clazz;
        Fragment parent = getParentFragment();
        // A child fragment searches fragments before the activity. The parent is put at index 0 so
        // it is tried first, and the first fragment that yields a listener of the right class ends
        // the loop.
        if (parent != null) {
            List<Fragment> fragments = AppUtil.getAllFragments(getActivity());
            fragments.add(0, parent);
            for (Fragment fragment : fragments) {
                if (fragment instanceof ListenerProvider) {
                    try {
                        listener = listenerClass.cast(((ListenerProvider) fragment).getListener(this));
                    } catch (ClassCastException e) {
                        // provided listener is not of the expected listener class
                    }
                }
                if (listener == null) {
                    if (fragment instanceof DismissListener<?>) {
                        try {
                            listener = listenerClass.cast(fragment);
                        } catch (ClassCastException e) {
                            // fragment is not of the expected listener class
                        }
                    }
                }
                if (listener != null)
                    break;
            }
        } else {
            resolveListener();
        }
        // Falls back to the activity when no fragment matched. When there is no parent this
        // repeats the lookup already done above.
        if (listener == null)
            resolveListener();
        listenerAssigned = true;
    }

    @Override
    public void onDestroy() {
        // A destroy caused by a configuration change is not a dismissal, so the listener is not
        // called.
        if (null != getActivity() && getActivity().isChangingConfigurations()) {
            super.onDestroy();
            return;
        }

        dismissing = true;
        // A destroy that follows onSaveInstanceState keeps the fragment's state, so it is not
        // reported as a dismissal.
        if (listener != null && !stateSaved)
            listener.onDismiss((F) this);
        stateSaved = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pausing before super.onPause stops executor tasks from running while the fragment is
        // leaving the foreground.
        pausableExecutor.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only after super.onResume, so tasks that were held back run against a resumed
        // fragment.
        pausableExecutor.resume();
        stateSaved = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

}
