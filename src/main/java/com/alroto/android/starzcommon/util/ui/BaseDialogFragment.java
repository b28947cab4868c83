/*
 * A full-window dialog fragment base. Subclasses supply the content view and window background,
 * and it fills an optional title and message from its arguments and reports dismissal. create()
 * builds a subclass by reflection and stores the title, description, listener class and style in
 * its arguments. show() passes the dialog to PausableExecutor together with a fragment manager or
 * a transaction. onCreateView looks for a dismiss listener in the parent fragment, then in the
 * fragments AppUtil.getAllFragments returns, then in the activity. A layout-change listener keeps
 * the message scroller expanded and focusable only while the text overflows. onDismiss notifies
 * the owner and the listener unless the activity is changing configuration.
 */
package com.alroto.android.starzcommon.util.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import java.util.List;

import app.imageloading.ClassParcelable;
import app.imageloading.PausableExecutor;

public abstract class BaseDialogFragment<
		D extends BaseDialogFragment,
		DL extends BaseDialogFragment.DismissListener<D>
> extends DialogFragment {

	/**
	 * Argument keys: create() writes them, and onCreate and onCreateView read them back.
	 */
	private static final String MESSAGE_TITLE = "MESSAGE_TITLE";
	private static final String MESSAGE_DESCRIPTION = "MESSAGE_DESCRIPTION";
	private static final String LISTENER_CLASS = "LISTENER_CLASS";
	private static final String STYLE_ID = "STYLE_ID";

	public final static int NO_STYLE = 0;

	private final String tag = AppUtil.describeObject(this);

	/**
	 * Filled from the LISTENER_CLASS argument in onCreateView. Every listener candidate is cast to
	 * this class, so a candidate of another type is rejected.
	 */
	private Class<DL> listenerClass;

	public DL listener = null;
	/**
	 * Becomes true after the first listener resolution in onCreateView, so a re-created view does
	 * not hit the check that throws when a listener was assigned from outside.
	 */
	private boolean listenerAttached = false;
	/**
	 * Set in onDismiss and never reset here.
	 */
	public boolean dismissed = false;
	/**
	 * Character offset into the message text. updateScrollState scrolls to the line holding it,
	 * and null means no scrolling.
	 */
	private Integer scrollOffset = null;
	/**
	 * True from onSaveInstanceState until the next onResume or dismissal. While it is true, the
	 * dismiss listener is skipped.
	 */
	public boolean stateSaved = false;
	/**
	 * Set by onCancel so that onDismiss can choose onCancel over onConfirm. It is cleared after
	 * every dismissal that is not caused by a configuration change.
	 */
	private boolean cancelled = false;

	public TextView titleView;
	private TextView messageView;
	private ScrollView scrollView;

	/**
	 * Attached to the root view in onViewCreated. Heights are only known after layout, so every
	 * layout pass re-checks whether the message overflows.
	 */
	private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// make sure the content we have is really scrollable actully - otherwise refresh
			if(!(scrollView != null))
				return;

			updateScrollState();
		}
	};

	/**
	 * Switches the scroller between two modes. Example: a message 800 px tall in a scroller
	 * measured at 500 px gives MATCH_PARENT, weight 1, focusable, top-start text and a focus
	 * request. A 300 px message gives WRAP_CONTENT, weight 0, not focusable and centred text. The
	 * early return when the scroller is already in the target mode avoids calling setLayoutParams,
	 * which would trigger another layout and this listener again.
	 */
	private void updateScrollState() {
		// make sure the content we have is really scrollable actully - otherwise refresh
		if(!(scrollView != null))
			return;

		boolean currentState = isContentScrollable();
		int contentHeight = currentState ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;

		
		// don't refresh when we don't need to...
		ViewGroup.LayoutParams params = scrollView.getLayoutParams();
		if(	(scrollView.isFocusable() == currentState) &&
			(scrollView.isFocusableInTouchMode() == currentState) &&
			(params.height == contentHeight))
		{
			return;
		}

		// OK - a change needs to happen so do the actual refresh...
		params.height = contentHeight;
		if(params instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) params).weight = contentHeight == ViewGroup.LayoutParams.MATCH_PARENT ? 1f : 0f;
		}

		scrollView.setLayoutParams(params);
		scrollView.setFocusable(currentState);
		scrollView.setFocusableInTouchMode(currentState);

		messageView.setGravity(currentState ? Gravity.START | Gravity.TOP : Gravity.CENTER);

		if(currentState)
			scrollView.requestFocus();

		// Scrolls so that the line holding the stored character offset starts at the top. For
		// example, an offset that falls on the fourth line scrolls to that line's top pixel.
		if(scrollOffset != null) {
			Layout layout = messageView.getLayout();
			int line = layout.getLineForOffset(scrollOffset);
			int heightOffset = layout.getLineTop(line);
			scrollView.scrollTo(0, heightOffset);
		}
	}

	/**
	 * Returns false until the message has been laid out (height above 0), and true only once it is
	 * taller than the scroller's measured height.
	 */
	private boolean isContentScrollable()
	{
		return (scrollView != null) &&
				(messageView.getHeight() > 0) &&
				(messageView.getHeight() > scrollView.getMeasuredHeight());
	}

	/**
	 * The returns the Dismiss Listener to be used for the dialog
	 */
	public interface ListenerProvider {
		/**
		 * The result is cast to the dialog's listener class, and a wrongly typed answer is
		 * ignored.
		 */
		@Nullable
		DismissListener<?> getListener(BaseDialogFragment dialog);
	}

	/**
	 * Activity fallback. The activity is first asked as a ListenerProvider, then, if listener is
	 * still null, cast itself as a DismissListener. A failed cast leaves listener unassigned.
	 */
	private void resolveListener() {
		if(getActivity() instanceof ListenerProvider) {
			try {
				listener = listenerClass.cast(((ListenerProvider) getActivity()).getListener(this));
			}
			catch(ClassCastException e) {
				// the provided listener is not of the expected type
			}
		}

		if(listener == null) {
			if(getActivity() instanceof DismissListener) {
				try {
					listener = listenerClass.cast(getActivity());
				}
				catch(ClassCastException e) {
					// the activity is not a listener of the expected type
				}
			}
		}
	}

	/**
	 * Needs a public no-argument constructor on the given type, and reflection failures are
	 * rethrown as RuntimeException. Callers may add further arguments to the returned dialog, as
	 * InfoDialogFragment.create does.
	 */
	public static <DL extends DismissListener<D>,D extends BaseDialogFragment<D,DL>> D create(
			@NonNull Class<D> type, @NonNull Class<DL> listenerClass,
			String title, String description,
			int styleId) {
        D dlg;
        try {
            dlg = type.newInstance();
        } catch (java.lang.InstantiationException e) {
            throw new RuntimeException("DEV ERROR ",e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("DEV ERROR ",e);
        }

        Bundle args = new Bundle();
        args.putString(MESSAGE_TITLE,title);
        args.putString(MESSAGE_DESCRIPTION,description);
		// Read back in onCreateView to set listenerClass.
		args.putParcelable(LISTENER_CLASS,new ClassParcelable(listenerClass));
		args.putInt(STYLE_ID,styleId);
        dlg.setArguments(args);

        return dlg;
    }

	/** a suclass must call this version of 'show' - versus [show(FragmentManager,String)] **/
    public static void show(BaseDialogFragment dialog, String caller, @NonNull LifecycleOwner owner, @Nullable FragmentTransaction transaction) {
		// Without a transaction, the fragment manager comes from the owner: a fragment's child
		// manager or an activity's support manager, and any other owner throws. An owner that
		// implements DialogActionListener is also passed on. With a transaction, both stay null
		// and FragmentCommitter gets the transaction instead.
		DialogActionListener dialogActionListener = null;
		FragmentManager fm = null;
		if(transaction == null) {
			if(owner instanceof Fragment) {
				fm = ((Fragment)owner).getChildFragmentManager();
			}
			else if(owner instanceof FragmentActivity) {
				fm = ((FragmentActivity)owner).getSupportFragmentManager();
			}
			else {
				throw new RuntimeException("DEV ERROR");
			}
			if(owner instanceof DialogActionListener) {
				dialogActionListener = (DialogActionListener)owner;
			}
		}

		// The commit is handed to PausableExecutor.executeOnOwner for this owner and caller
		// instead of being done here.
		PausableExecutor.executeOnOwner(new FragmentCommitter(fm, dialog, caller, dialogActionListener, transaction), owner, caller);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // FEATURE_NO_TITLE has to be requested before any content is set, which is why it is done
        // while the dialog is built. The window is then pinned at 0,0, fills the screen without
        // dimming and uses the subclass background.
        Dialog dialog = new SafeDialog(getContext(),getTheme());

        // set the sizes of the window
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(getBackgroundResId());
        window.setGravity(Gravity.START|Gravity.TOP);

        WindowManager.LayoutParams winParams = window.getAttributes();
        // Clears only the dim-behind bit and keeps the other window flags.
        winParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        winParams.x = 0;
        winParams.y = 0;
        winParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        winParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(winParams);


        return dialog;
    }

    /**
     * Called from onCreateView. Views with the ids dialog_root, dialog_title, dialog_text and
     * dialog_text_scroller are used if the returned view contains them.
     */
    public abstract View createContentView(LayoutInflater inflater);

	@DrawableRes
	public abstract int getBackgroundResId();

	/**
	 * Does nothing while no view exists. An empty message together with messageId <= 0 hides the
	 * text and the scroller. Otherwise non-empty text takes priority over the resource id, so
	 * ("Hi", id, null) shows "Hi". The offset is kept for the next updateScrollState.
	 */
	public final void setMessage(CharSequence message, @StringRes int messageId, @Nullable Integer offset)
	{
		if(messageView == null)
			return;

		if(TextUtils.isEmpty(message) && (messageId <= 0))
		{
			messageView.setVisibility(View.GONE);
			if(scrollView != null)
				scrollView.setVisibility(View.GONE);
			return;
		}

		if(scrollView != null)
			scrollView.setVisibility(View.VISIBLE);

		scrollOffset = offset;
		messageView.setVisibility(View.VISIBLE);
		if(!TextUtils.isEmpty(message))
			messageView.setText(message);
		else
			messageView.setText(messageId);
	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// BASE_DIALOG is used only when there are no arguments or no STYLE_ID entry.
		int styleId = R.style.BASE_DIALOG;
		if(args != null)
			styleId = args.getInt(STYLE_ID, R.style.BASE_DIALOG);

		// apply the style explicitly
		setStyle(STYLE_NORMAL,styleId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View root = createContentView(inflater);

		// we would like the root one to pick the elevation up....
		View dialogRoot = root.findViewById(R.id.dialog_root);
        if(dialogRoot != null)
        {
			// customize the elevation explicitly here as otherwise it doesn't get picked up
			float elevation = getResources().getDimensionPixelSize(R.dimen.default_dialog_elevation);
			ViewCompat.setElevation(dialogRoot,elevation);
		}

		titleView = root.findViewById(R.id.dialog_title);
		messageView = root.findViewById(R.id.dialog_text);
		scrollView = root.findViewById(R.id.dialog_text_scroller);

		// A listener present before the first resolution could only have been assigned directly by
		// the caller, so it is refused.
		if((listener != null) && !listenerAttached)
		{
			throw new RuntimeException("DEV ERROR - NO MORE PERMITTED TO SPECIFY LISTENER EXPLICITLY");
		}

		Bundle arguments = getArguments();
		// Expects the arguments written by create(); both the arguments bundle and the
		// LISTENER_CLASS entry are dereferenced without checks.
		listenerClass = (Class<DL>) ((ClassParcelable)arguments.getParcelable(LISTENER_CLASS)).clazz;

		// The parent fragment goes first in the candidate list, followed by the fragments found
		// for the activity. The first candidate that yields a listener of the right type ends the
		// search.
		if(getParentFragment() != null) {
			// Some fragment (means not the base Activity as a default) as the owner
			Fragment owner = getParentFragment();

			List<Fragment> foundOnes = AppUtil.getAllFragments(getActivity());
			foundOnes.add(0,owner);

			// attempt to find ONE (if possible) of type listener <DL>
			for(Fragment fragment : foundOnes) {
				if(fragment instanceof ListenerProvider) {
					try {
						// A ListenerProvider answer that is null or wrongly typed falls through to
						// testing the fragment itself as a DismissListener.
						listener = listenerClass.cast(((ListenerProvider) fragment).getListener(BaseDialogFragment.this));
					}
					catch(ClassCastException e) {
						// the provided listener is not of the expected type
					}
				}
				if(listener == null) {
					if(fragment instanceof DismissListener) {
						try {
							listener = listenerClass.cast(fragment);
						}
						catch(ClassCastException e) {
							// the fragment is not a listener of the expected type
						}
					}
				}
				if(listener == null)
					continue;

				break;
			}
		}
		else
		{
			// the parent is the Activity (base UI) as the refer point
			resolveListener();
		}

		// fall back to the activity
		if(listener == null)
		{
			resolveListener();
		}
		
		// Later onCreateView calls still resolve again but no longer throw.
		listenerAttached = true;

		// Deal with Title / MEssage as relevant
		if(arguments.getString(MESSAGE_TITLE) != null)
        {
			if(titleView != null)
					titleView.setText(arguments.getString(MESSAGE_TITLE));
        }

		// A description argument is passed with messageId -1, so the resource path never applies.
		// Without one, text already in the layout only refreshes the scroll mode, and an empty
		// message is hidden.
		if((arguments.getString(MESSAGE_DESCRIPTION) != null) &&
				messageView != null)
		{
			setMessage(arguments.getString(MESSAGE_DESCRIPTION),-1,null);
		}
		else
		{
			if((messageView != null) && !TextUtils.isEmpty(messageView.getText()))
			{
				// text already set - refresh the scrolling state
				if(scrollView != null)
					updateScrollState();
			}
			else if((messageView != null) && TextUtils.isEmpty(messageView.getText()))
			{
				messageView.setVisibility(View.GONE);
				if(scrollView != null)
					scrollView.setVisibility(View.GONE);
			}
		}

		// Hides the title when neither the argument nor the layout supplied any text.
		if((titleView != null) && (TextUtils.isEmpty(titleView.getText())))
		{
			titleView.setVisibility(View.GONE);
		}

		return root;
	}

	/**
	 * Clears the references to the title and message views.
	 */
	@Override
	public final void onDestroyView() {
		super.onDestroyView();

		// destroy the references so objects don't survive for too long (edge case)
		titleView = null;
		messageView = null;
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);

		// Cancelling also dismisses, so onDismiss reads this flag afterwards.
		cancelled = true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Some fragment (means not the base Activity as a default) as the owner
		Object owner = getParentFragment() != null ? getParentFragment() : getActivity();

		super.onDismiss(dialog);

		// When the activity is recreating for a configuration change, all callbacks and flag
		// updates are skipped. A null activity still counts as a real dismissal.
		if(((getActivity() == null) || !getActivity().isChangingConfigurations()))
		{
			if(owner instanceof DialogActionListener)
			{
				if(cancelled)
					((DialogActionListener)owner).onCancel();
				else
					((DialogActionListener)owner).onConfirm();
			}
			cancelled = false;

			dismissed = true;
			// The listener is skipped after state was saved or when AppUtil.isLifecycleReady
			// reports false. stateSaved is reset either way.
			if((listener != null) && !stateSaved && AppUtil.isLifecycleReady(BaseDialogFragment.this,false))
			{
				listener.onDismiss((D) BaseDialogFragment.this);
			}

			stateSaved = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Allows later dismissals to notify the listener again.
		stateSaved = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		stateSaved = true;
	}

    /**
     * Implemented by the owner. onConfirm runs for any dismissal that was not a cancel, including
     * a call to dismiss().
     */
    public interface DialogActionListener
    {
		void onConfirm();
		void onCancel();

		/**
		 * Called once the dialog has been shown through its fragment manager.
		 */
		default void onShown() {
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);

		// Registered on every newly created view so that overflow is re-checked after each layout.
		getView().addOnLayoutChangeListener(layoutChangeListener);
	}

	/**
	 * Resolved from fragments or the activity by matching the class passed to create().
	 */
	public interface DismissListener<D extends BaseDialogFragment>
	{
		void onDismiss(D dialog);
    }
}
