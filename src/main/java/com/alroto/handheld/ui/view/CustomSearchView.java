/*
 * Search box wrapping an EditText, with optional cancel and clear-all buttons enabled by two
 * boolean styled attributes read once in the constructor. A single SearchTarget listener gets
 * events according to the sub-interfaces it implements, checked with instanceof at each event.
 * setListener also caps input length. The context must be an Activity, because focus loss and the
 * search action hide the keyboard through that cast.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

import app.ui.listeners.ClickRouter;

import java.util.Objects;

import styles.Styleables;
import actions.ContinueClickListener;

public class CustomSearchView extends FrameLayout {
    public EditText searchEditText;
    public View inputClipper;
    /**
     * Null unless the cancel attribute is true; setCancelButtonVisibility relies on it being set.
     */
    public View    cancelButton;
    public boolean         cancelEnabled;
    /**
     * Null unless the clear-all attribute is true; setClearButtonVisibility relies on it being
     * set.
     */
    public View    clearAllButton;
    public boolean         clearAllEnabled;
    /**
     * Until setListener runs, every instanceof check fails and events are ignored.
     */
    public SearchTarget listener = null;

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AppUtil.describeObject(this);

        View view = inflate(context, R.layout.custom_search_view, this);
        // Index 0 is read as the cancel flag and index 1 as the clear-all flag, both false when
        // unset. recycle runs in finally, so the array is returned even if a read throws.
        TypedArray attributeArray = context.getTheme().obtainStyledAttributes(attrs, Styleables.customSearchViewAttrs, 0, 0);
        try {
            cancelEnabled = attributeArray.getBoolean(0, false);
            clearAllEnabled = attributeArray.getBoolean(1, false);
        } finally {
            attributeArray.recycle();
        }
        searchEditText = (EditText) view.findViewById(R.id.search_edit_text);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every edit, including setText.
                if (listener instanceof TextChangeListener) {
                    ((TextChangeListener) listener).onTextChanged2(s);
                }
            }
        });
        searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == searchEditText) {
                    if (!hasFocus) {
                        AppUtil.hideKeyboard((Activity) getContext());
                        // Change the hint to its original Text
                        searchEditText.setHint(getResources().getString(R.string.search));
                    } else {
                        // Since we are currently changing the hint on focus, we remove it when we do have the focus
                        searchEditText.setHint(null);
                    }
                    if (listener instanceof FocusListener) {
                        ((FocusListener) listener).onFocusChanged(hasFocus);
                    }
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action reaches an EditorActionListener first, whatever its id.
                if (listener instanceof EditorActionListener) {
                    ((EditorActionListener) listener).onEditorAction2(actionId, event);
                }
                // Only the search action hides the keyboard and consumes the event; other actions
                // return false so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AppUtil.hideKeyboard((Activity) getContext());
                    return true;
                }

                return false;
            }
        });
        inputClipper = view.findViewById(R.id.input_clipper);
        inputClipper.setOutlineProvider(HandheldUiUtils.cardImageOutline);
        inputClipper.setClipToOutline(true);

        // Buttons are looked up and wired only when enabled, so their fields stay null otherwise.
        if (cancelEnabled) {
            cancelButton = view.findViewById(R.id.cancel);
            cancelButton.setOnClickListener(new ContinueClickListener(12, this));
        }
        if (clearAllEnabled) {
            clearAllButton = view.findViewById(R.id.clear_all);
            clearAllButton.setOnClickListener(new ClickRouter(13,this));

        }
    }

    /**
     * Replaces the listener and installs one length filter from getMaxLength, dropping earlier
     * filters; a null listener throws here. With a maximum of 20, typed or pasted text is cut to
     * 20 characters.
     */
    public void setListener(SearchTarget listener) {
        this.listener = listener;
        if ((listener instanceof ClearAllListener) && !clearAllEnabled ||
                (listener instanceof CancelListener) && !cancelEnabled) {
            Objects.toString(listener);
        }
        InputFilter[] filterArray = new InputFilter[]{new InputFilter.LengthFilter(listener.getMaxLength())};
        searchEditText.setFilters(filterArray);
    }

    public String getText() {
        return searchEditText.getText().toString();
    }

    public void setText(String text) {
        searchEditText.setText(text);
    }

    @Override
    public void setBackground(Drawable background) {
        // The background goes to the edit text, not to this frame.
        searchEditText.setBackground(background);
    }

    public void setCancelButtonVisibility(boolean visible) {
        cancelButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setClearButtonVisibility(boolean visible) {
        clearAllButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Base contract carrying only the maximum input length. Each sub-interface below adds one
     * event, and a listener may implement several of them.
     */
    public interface SearchTarget {

        int getMaxLength();

    }

    public interface EditorActionListener extends SearchTarget {

        void onEditorAction2(int actionId, KeyEvent event);

    }

    public interface CancelListener extends SearchTarget {

        void onCancel();

    }

    public interface ClearAllListener extends SearchTarget {

        void onClearAll();

    }

    public interface FocusListener extends SearchTarget {

        void onFocusChanged(boolean hasFocus);

    }

    public interface TextChangeListener extends SearchTarget {

        void onTextChanged2(CharSequence s);

    }
}
