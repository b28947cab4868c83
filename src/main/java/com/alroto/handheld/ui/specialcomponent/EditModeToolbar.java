/*
 * Switches a screen between a normal toolbar and an edit toolbar with delete, cancel, a select-all
 * checkbox and a selected-count label, and reports user actions to an EditModeListener. attach
 * must run before any other method, because it looks up and caches the views that setEditMode,
 * updateSelectionCount and the click handlers use. Clicks on edit and cancel change the mode
 * before calling the listener, while delete only forwards the click. Changes to the select-all
 * checkbox reach the listener unless a programmatic update turns them off, as updateSelectionCount
 * does.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import java.util.Objects;

public final class EditModeToolbar implements View.OnClickListener, AppCompatCheckBox.OnCheckedChangeListener {

    public interface EditModeListener {
        void onEditStarted();

        void onCancelClicked();

        void onDeleteClicked();

        void onSelectAllChanged(Boolean selectAll);
    }

    public Toolbar toolbar;
    public View editToolbar;
    public Button deleteButton;
    public Button cancelButton;
    public AppCompatCheckBox selectAllCheckBox;//used for select all check box
    public View editButton;
    public EditModeListener listener;
    public boolean editMode;
    public TextView selectedCountView;
    public EditModeToolbar() {
        AppUtil.describeObject(this);
    }

    public final void attach(FragmentActivity activity, Toolbar toolbar) {
        // Lookups run only when a different toolbar is passed; attaching the same toolbar again
        // reuses the cached views but still registers the listeners and resets to non-edit mode.
        if (this.toolbar != toolbar) {
            // we've not attached the toolbar yet
            this.toolbar = toolbar;

            editToolbar = this.toolbar.getRootView().findViewById(R.id.edit_toolbar);
            deleteButton = (Button) editToolbar.findViewById(R.id.delete);
            cancelButton = (Button) editToolbar.findViewById(R.id.cancel);
            selectAllCheckBox = (AppCompatCheckBox) editToolbar.findViewById(R.id.select_all_checkbox);
            // The checkbox and the count label may sit outside the edit toolbar, so the window's
            // whole root view is searched when the edit toolbar lacks them.
            if(selectAllCheckBox == null){
                selectAllCheckBox = (AppCompatCheckBox) this.toolbar.getRootView().findViewById(R.id.select_all_checkbox);
                Objects.toString(selectAllCheckBox);
            }

            selectedCountView = (TextView) editToolbar.findViewById(R.id.count_selected_viewer);
            if(selectedCountView == null) {
                selectedCountView = (TextView) this.toolbar.getRootView().findViewById(R.id.count_selected_viewer);
                Objects.toString(selectedCountView);
            }

            editButton = toolbar.findViewById(R.id.toolbar_edit);
            // Adds a right padding of 16 dp, converted to pixels for this activity's display.
            if (AppUtil.isTabletContext(activity) || AppUtil.isAppInitialized()) {
                editButton.setPadding(0, 0, AppUtil.dpToPx(16.0f, activity.getResources()), 0);
            }
        }

        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        selectAllCheckBox.setOnCheckedChangeListener(this);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(this);

        // Every attach ends in non-edit mode, which also unchecks select-all.
        setEditMode(false);
    }

    /**
     * The two toolbars swap with INVISIBLE, so each keeps its layout space, while the count and
     * checkbox use GONE and take no space outside edit mode.
     */
    public final void setEditMode(boolean edit) {
        editMode = edit;

        toolbar.setVisibility(edit ? View.INVISIBLE : View.VISIBLE);
        editToolbar.setVisibility(edit ? View.VISIBLE : View.INVISIBLE);
        selectedCountView.setVisibility(edit ? View.VISIBLE : View.GONE);
        selectAllCheckBox.setVisibility(edit ? View.VISIBLE : View.GONE);

        if(!edit) {
            // The listener is still registered here, so leaving edit mode with select-all checked
            // reports onSelectAllChanged(false).
            selectAllCheckBox.setChecked(false);
        }
    }

    public final boolean isEditModeActive() {
        // The null check makes this return false before attach instead of throwing.
        return toolbar != null && editMode && (editToolbar.getVisibility() == View.VISIBLE);
    }

    /**
     * notifyListeners is a boxed Boolean, so passing null throws NullPointerException when it is
     * unboxed.
     */
    public final void setSelectAllChecked(Boolean notifyListeners, boolean isChecked) {
        // Removing the listener for the duration of setChecked keeps this change from reaching
        // onSelectAllChanged.
        if(!notifyListeners) {
            //disable notifying listener whenever select all checkbox is being to be selected
            selectAllCheckBox.setOnCheckedChangeListener(null);
        }
        selectAllCheckBox.setChecked(isChecked);
        if(!notifyListeners) {
            //re-enable it
            selectAllCheckBox.setOnCheckedChangeListener(this);
        }

    }

    public final void setEditToolbarVisible(boolean visible) {
        editButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Hiding the edit button also leaves edit mode and disables delete; showing it changes
        // nothing else, so delete keeps whatever enabled state it had.
        if (!visible) {
            setEditMode(visible);
            deleteButton.setEnabled(visible);
        }
    }

    public final void updateSelectionCount(int selectedCount, int totalItems) {
        // The plural form is chosen by count and then filled in: for 3, getQuantityString picks
        // the form for 3 and format inserts 3.
        selectedCountView.setText(String.format(selectedCountView.getResources().getQuantityString(R.plurals.selected_item_count, selectedCount), selectedCount));
        // Select-all shows checked only when every item is selected and there is at least one: 5
        // of 5 gives true, 0 of 5 and 0 of 0 give false.
        boolean t = (selectedCount >= totalItems) && (selectedCount > 0);
        // Passing false keeps this sync from being reported back to the listener as a user's
        // select-all.
        setSelectAllChecked(false,t);
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
            listener.onSelectAllChanged(isChecked);
        }
    }

    @Override
    public final void onClick(View v) {
        // The clicked view is matched by identity against the cached buttons; any other view is
        // ignored.
        if (v == cancelButton) {
            setEditMode(false);
            if (listener != null) {
                listener.onCancelClicked();
            }
        } else if (v == editButton) {
            setEditMode(true);
            if (listener != null) {
                listener.onEditStarted();
            }
        } else if (v == deleteButton) {
            if (listener != null) {
                listener.onDeleteClicked();
            }
        }
    }

}
