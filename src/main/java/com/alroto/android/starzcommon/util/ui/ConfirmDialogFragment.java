/*
 * Builds a confirm dialog from its arguments. newInstance stores the button labels in the
 * fragment's argument bundle. onCreateView inflates the layout, binds every button to one shared
 * debounced click listener and shows, labels or hides each button from those arguments. The click
 * listener then forwards the pressed button to the ConfirmDialogListener and closes the dialog.
 * The negative and positive buttons must exist in the layout; the cancel button is optional.
 */
package com.alroto.android.starzcommon.util.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alroto.starzplay.android.R;

/**
 * Dialog with a negative, a positive and an optional cancel button.
 */
public abstract class ConfirmDialogFragment<D extends ConfirmDialogFragment<D, DL>,
                                            DL extends ConfirmDialogFragment.ConfirmDialogListener<D>
                                            > extends TypedDialogFragment<D, DL> {


    /**
     * Built through BaseDialogFragment.create, whose argument bundle is then extended. The cancel
     * label is always stored as null here, so a text cancel button created this way is hidden,
     * while an image cancel button still shows.
     */
    public static <D extends ConfirmDialogFragment<D, DL>,
                   DL extends ConfirmDialogFragment.ConfirmDialogListener<D>
                   > ConfirmDialogFragment newInstance(Class<D> classFragment,
                                                       Class<DL> cListener,
                                                       String title, String message,
                                                       String positiveButtonText,
                                                       String negativeButtonText) {

        ConfirmDialogFragment iD = (ConfirmDialogFragment) BaseDialogFragment.create(classFragment, cListener, title, message, -1);
        Bundle b = iD.getArguments();
        b.putString("NEGATIVE_BUTTON_TEXT", negativeButtonText);
        b.putString("POSITIVE_BUTTON_TEXT", positiveButtonText);
        b.putString("CANCEL_BUTTON_TEXT", null);

        return iD;
    }

    /**
     * Set in onCreateView and compared by identity in the click listener to tell which button was
     * pressed.
     */
    public View negativeButtonView;
    public View positiveButtonView;
    public View cancelButtonView;

    @Override
    public final int getBackgroundResId() {
        return R.color.base_confirm_dialog_overlay;
    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.confirm_dialog, null, false);
    }

    /**
     * Wrapped in a DebouncedClickListener. stateSaved is set before the listener callback runs and
     * is reset only when the view matches none of the three buttons. onButtonHandled runs after
     * every click, even when no listener is set or the view is unknown.
     */
    public final DebouncedClickListener buttonClickListener = new DebouncedClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                stateSaved = true;
                // Dispatch is by view identity; the cancel button is reported through onDismiss of
                // the inherited dismiss listener, not through a separate callback.
                if (v == negativeButtonView) {
                    ((ConfirmDialogListener<D>) listener).onNegativeButtonClicked((D) ConfirmDialogFragment.this);
                } else if (v == positiveButtonView) {
                    ((ConfirmDialogListener<D>) listener).onPositiveButtonClicked((D) ConfirmDialogFragment.this);
                } else if (v == cancelButtonView) {
                    ((ConfirmDialogListener<D>) listener).onDismiss((D) ConfirmDialogFragment.this);
                } else {
                    stateSaved = false;
                }
            }
            onButtonHandled();
        }
    });

    /**
     * Runs after every click on the dialog: a confirm dialog closes once a button was handled.
     */
    protected void onButtonHandled() {
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // titleView is read further down, so super.onCreateView must have set it before this
        // point.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // A layout without a negative or positive button throws here; only the cancel button is
        // checked for null.
        negativeButtonView = v.findViewById(R.id.negativeButton);
        negativeButtonView.setOnClickListener(buttonClickListener);
        positiveButtonView = v.findViewById(R.id.positiveButton);
        positiveButtonView.setOnClickListener(buttonClickListener);
        cancelButtonView = v.findViewById(R.id.cancelButton);
        if (cancelButtonView != null) {
            cancelButtonView.setOnClickListener(buttonClickListener);
        }

        Bundle b = getArguments();
        // With an empty title the top pane and its separator are hidden; each is optional in the
        // layout and checked before use.
        if (TextUtils.isEmpty(titleView.getText())) {
            if (v.findViewById(R.id.top_pane) != null) {
                v.findViewById(R.id.top_pane).setVisibility(View.GONE);
            }
            if (v.findViewById(R.id.separator_top) != null) {
                v.findViewById(R.id.separator_top).setVisibility(View.GONE);
            }
        }
        // A non-null label becomes the text of a TextView button, while a button that is an
        // ActionCallback gets onAction and ignores the label. A null negative label leaves the
        // button as the layout defines it.
        if (b.getString("NEGATIVE_BUTTON_TEXT") != null) {
            if (negativeButtonView  instanceof TextView) {
                ((TextView) negativeButtonView ).setText(b.getString("NEGATIVE_BUTTON_TEXT"));
            }
            else if (negativeButtonView instanceof ActionCallback){
                ((ActionCallback)negativeButtonView).onAction();
            }
        }
        // Unlike the negative button, a null positive label hides the positive button and the
        // separator between the buttons.
        if (b.getString("POSITIVE_BUTTON_TEXT") != null) {
            if (positiveButtonView  instanceof TextView) {
                ((TextView) positiveButtonView ).setText(b.getString("POSITIVE_BUTTON_TEXT"));
            }
            else if (positiveButtonView instanceof ActionCallback){
                ((ActionCallback)positiveButtonView).onAction();
            }
        } else {
            if (v.findViewById(R.id.separator_buttons) != null) {
                v.findViewById(R.id.separator_buttons).setVisibility(View.GONE);
            }
            positiveButtonView.setVisibility(View.GONE);
        }
        if (cancelButtonView != null) {
            // An ImageView cancel button is always shown whatever its label argument; any other
            // cancel button follows the same label rules as the positive button, with its own
            // separator.
            if (cancelButtonView instanceof ImageView) {
                cancelButtonView.setVisibility(View.VISIBLE); // general display for icon buttons
            } else if (b.getString("CANCEL_BUTTON_TEXT") != null) {
                if (cancelButtonView  instanceof TextView) {
                    ((TextView) cancelButtonView ).setText(b.getString("CANCEL_BUTTON_TEXT"));
                }
                else if (cancelButtonView instanceof ActionCallback){
                    ((ActionCallback)cancelButtonView).onAction();
                }
            } else {
                if (v.findViewById(R.id.separator_buttons_cancel) != null) {
                    v.findViewById(R.id.separator_buttons_cancel).setVisibility(View.GONE);
                }
                cancelButtonView.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Callbacks receive the dialog itself, typed as the concrete subclass D; cancel goes to the
     * inherited dismiss callback.
     */
    public interface ConfirmDialogListener<D extends ConfirmDialogFragment> extends BaseDialogFragment.DismissListener<D> {
        public void onNegativeButtonClicked(D dialog);

        public void onPositiveButtonClicked(D dialog);
    }
}
