/*
 * Holds the view-all filter selections (one content type plus any number of release-year and
 * runtime ranges) and binds them to the drawer's widgets. The constructor finds each widget, gives
 * every toggle a ContentTypeTag carrying its range, registers itself as listener, and can restore
 * selections saved in a Bundle under three keys. Clear-all resets the selection fields and the
 * widgets together. Done closes the drawer, and closing is what makes FilterDrawerToggle compare
 * buildAppliedKey with appliedFilterKey and hand this object to the host. The selection fields,
 * appliedFilterKey and filterHost are public and are read directly by that toggle.
 */
package com.alroto.handheld.util;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.specialcomponent.ContentTypeFilter;
import com.alroto.handheld.ui.specialcomponent.ViewAllCheckFilter;
import com.alroto.starzplay.android.R;

import types.ContentType;
import filter.ContentTypeTag;

import java.util.ArrayList;

public final class FilterDrawer extends FilterDrawerBase implements ContentTypeFilter.ContentTypeListener, ViewAllCheckFilter.FilterListener {
    /**
     * Key of the selection last handed to the host; null means nothing has been applied yet, so
     * the next drawer close always applies.
     */
    public String appliedFilterKey;
    public TextView clearAllButton;
    public ContentTypeFilter contentTypeFilter;
    /**
     * When null, closing the drawer applies nothing; FilterDrawerToggle casts a non-null host to
     * ViewAllFragment, so any host set here must be one.
     */
    public FilterHost filterHost;
    public ViewAllCheckFilter releaseYear1960Toggle;
    public ViewAllCheckFilter releaseYear1970Toggle;
    public ViewAllCheckFilter releaseYear1980Toggle;
    public ViewAllCheckFilter releaseYear1990Toggle;
    public ViewAllCheckFilter releaseYear2000Toggle;
    public ViewAllCheckFilter releaseYear2010Toggle;
    public ViewAllCheckFilter releaseYear2020Toggle;
    public ViewAllCheckFilter releaseYearBefore1960Toggle;
    public ViewAllCheckFilter runTime20To40Toggle;
    public ViewAllCheckFilter runTime40To60Toggle;
    public ViewAllCheckFilter runTimeOver60Toggle;
    public ViewAllCheckFilter runTimeUnder20Toggle;
    /**
     * ContentType.NA marks "no content-type filter"; hasSelection treats this starting value as no
     * selection.
     */
    public ContentTypeTag selectedContentType = new ContentTypeTag(EventStreamProperty.content_type_filter_all.getTag(), ContentType.NA);
    public ArrayList<ContentTypeTag> selectedReleaseYears = new ArrayList<>();
    public ArrayList<ContentTypeTag> selectedRuntimes = new ArrayList<>();

    public FilterDrawer(AppCompatActivity activity, DrawerLayout drawerLayout, Bundle bundle) {
        super(activity, drawerLayout);
        TextView textView = (TextView) drawerLayout.findViewById(R.id.clear_all);
        this.clearAllButton = textView;
        // Clearing from this button passes true, so a cleared-filters event is sent; other callers
        // can clear silently.
        textView.setOnClickListener(v -> clearFilters(true));
        // Starts disabled; it is enabled again only by the restore step at the end of this
        // constructor.
        setClearAllEnabled(false);
        ((TextView) drawerLayout.findViewById(R.id.done)).setOnClickListener(v -> closeDrawerIfOpen());
        ContentTypeFilter contentTypeFilter = (ContentTypeFilter) drawerLayout.findViewById(R.id.content_type_filter);
        this.contentTypeFilter = contentTypeFilter;
        contentTypeFilter.setListener(this);
        ViewAllCheckFilter toggle2020 = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_2020_toggle);
        this.releaseYear2020Toggle = toggle2020;
        // Year ranges adjoin without overlap, each upper bound one below the next lower bound
        // (2010 to 2019, then 2020 to 9999).
        toggle2020.setTag(new ContentTypeTag(EventStreamProperty.release_year_filter_2020.getTag(), ContentTypeTag.FilterType.ReleaseYear, 2020, 9999));
        this.releaseYear2020Toggle.setListener(this);
        ViewAllCheckFilter toggle2010 = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_2010_toggle);
        this.releaseYear2010Toggle = toggle2010;
        toggle2010.setTag(new ContentTypeTag(EventStreamProperty.release_year_filter_2010.getTag(), ContentTypeTag.FilterType.ReleaseYear, 2010, 2019));
        this.releaseYear2010Toggle.setListener(this);
        ViewAllCheckFilter toggle2000 = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_2000_toggle);
        this.releaseYear2000Toggle = toggle2000;
        toggle2000.setTag(new ContentTypeTag(EventStreamProperty.release_year_filter_2000.getTag(), ContentTypeTag.FilterType.ReleaseYear, 2000, 2009));
        this.releaseYear2000Toggle.setListener(this);
        ViewAllCheckFilter toggle1990 = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_1990_toggle);
        this.releaseYear1990Toggle = toggle1990;
        toggle1990.setTag(new ContentTypeTag(EventStreamProperty.release_year_filter_1990.getTag(), ContentTypeTag.FilterType.ReleaseYear, 1990, 1999));
        this.releaseYear1990Toggle.setListener(this);
        ViewAllCheckFilter toggle1980 = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_1980_toggle);
        this.releaseYear1980Toggle = toggle1980;
        toggle1980.setTag(new ContentTypeTag(EventStreamProperty.release_year_filter_1980.getTag(), ContentTypeTag.FilterType.ReleaseYear, 1980, 1989));
        this.releaseYear1980Toggle.setListener(this);
        ViewAllCheckFilter toggle1970 = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_1970_toggle);
        this.releaseYear1970Toggle = toggle1970;
        toggle1970.setTag(new ContentTypeTag(EventStreamProperty.release_year_filter_1970.getTag(), ContentTypeTag.FilterType.ReleaseYear, 1970, 1979));
        this.releaseYear1970Toggle.setListener(this);
        ViewAllCheckFilter toggle1960 = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_1960_toggle);
        this.releaseYear1960Toggle = toggle1960;
        toggle1960.setTag(new ContentTypeTag(EventStreamProperty.release_year_filter_1960.getTag(), ContentTypeTag.FilterType.ReleaseYear, 1960, 1969));
        this.releaseYear1960Toggle.setListener(this);
        ViewAllCheckFilter toggleBefore1960 = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_lt_1960_toggle);
        this.releaseYearBefore1960Toggle = toggleBefore1960;
        // The lowest year range starts at 0, so it catches every year below 1960.
        toggleBefore1960.setTag(new ContentTypeTag(EventStreamProperty.release_year_filter_lt1960.getTag(), ContentTypeTag.FilterType.ReleaseYear, 0, 1959));
        this.releaseYearBefore1960Toggle.setListener(this);
        ViewAllCheckFilter toggleUnder20 = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.rt_under_20_toggle);
        this.runTimeUnder20Toggle = toggleUnder20;
        // Runtime ranges also adjoin: 0 to 1199, 1200 to 2399, 2400 to 3599, then 3600 to 99999.
        toggleUnder20.setTag(new ContentTypeTag(EventStreamProperty.run_time_filter_lt20.getTag(), ContentTypeTag.FilterType.RunTime, 0, 1199));
        this.runTimeUnder20Toggle.setListener(this);
        ViewAllCheckFilter toggle20To40 = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.rt_20_40_toggle);
        this.runTime20To40Toggle = toggle20To40;
        toggle20To40.setTag(new ContentTypeTag(EventStreamProperty.run_time_filter_2040.getTag(), ContentTypeTag.FilterType.RunTime, 1200, 2399));
        this.runTime20To40Toggle.setListener(this);
        ViewAllCheckFilter toggle40To60 = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.rt_40_60_toggle);
        this.runTime40To60Toggle = toggle40To60;
        toggle40To60.setTag(new ContentTypeTag(EventStreamProperty.run_time_filter_4060.getTag(), ContentTypeTag.FilterType.RunTime, 2400, 3599));
        this.runTime40To60Toggle.setListener(this);
        ViewAllCheckFilter toggleOver60 = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.rt_gt_60_toggle);
        this.runTimeOver60Toggle = toggleOver60;
        toggleOver60.setTag(new ContentTypeTag(EventStreamProperty.run_time_filter_gt60.getTag(), ContentTypeTag.FilterType.RunTime, 3600, 99999));
        this.runTimeOver60Toggle.setListener(this);
        // Without a bundle the constructor keeps the field defaults and leaves the widgets
        // unchecked.
        if (bundle != null) {
            ContentTypeTag.FilterType releaseYear = ContentTypeTag.FilterType.ReleaseYear;
            // The parcelable is read once to test it and again to store it; a missing key leaves
            // the "all" default in place.
            if (bundle.getParcelable("SELECTED_CONTENT_TYPE") != null) {
                ContentTypeTag contentTypeTag = (ContentTypeTag) bundle.getParcelable("SELECTED_CONTENT_TYPE");
                this.selectedContentType = contentTypeTag;
                if (contentTypeTag != null) {
                    ContentType contentType = contentTypeTag.contentType;
                    // NA leaves the widget at its default, so only a real content type is pushed
                    // back into the filter view.
                    if (contentType != ContentType.NA) {
                        this.contentTypeFilter.setContentType(contentTypeTag.contentType);
                    }
                }
            }
            // A missing list key keeps the empty list from the field initializer rather than
            // setting null.
            if (((ArrayList) bundle.getParcelableArrayList("SELECTED_RELEASE_YEARS")) != null) {
                this.selectedReleaseYears = bundle.getParcelableArrayList("SELECTED_RELEASE_YEARS");
                // Each toggle gets the same lower bound it was tagged with above (2020, 2010 and
                // so on down to 0), so these numbers must change together with the setTag calls.
                this.releaseYear2020Toggle.updateChecked(releaseYear, 2020, this.selectedReleaseYears);
                this.releaseYear2010Toggle.updateChecked(releaseYear, 2010, this.selectedReleaseYears);
                this.releaseYear2000Toggle.updateChecked(releaseYear, 2000, this.selectedReleaseYears);
                this.releaseYear1990Toggle.updateChecked(releaseYear, 1990, this.selectedReleaseYears);
                this.releaseYear1980Toggle.updateChecked(releaseYear, 1980, this.selectedReleaseYears);
                this.releaseYear1970Toggle.updateChecked(releaseYear, 1970, this.selectedReleaseYears);
                this.releaseYear1960Toggle.updateChecked(releaseYear, 1960, this.selectedReleaseYears);
                this.releaseYearBefore1960Toggle.updateChecked(releaseYear, 0, this.selectedReleaseYears);
            }
            ContentTypeTag.FilterType runTime = ContentTypeTag.FilterType.RunTime;
            if (((ArrayList) bundle.getParcelableArrayList("SELECTED_RUNTIMES")) != null) {
                this.selectedRuntimes = bundle.getParcelableArrayList("SELECTED_RUNTIMES");
                // Runtime toggles are keyed by their lower bounds 0, 1200, 2400 and 3600, matching
                // their tags.
                this.runTimeUnder20Toggle.updateChecked(runTime, 0, this.selectedRuntimes);
                this.runTime20To40Toggle.updateChecked(runTime, 1200, this.selectedRuntimes);
                this.runTime40To60Toggle.updateChecked(runTime, 2400, this.selectedRuntimes);
                this.runTimeOver60Toggle.updateChecked(runTime, 3600, this.selectedRuntimes);
            }
            // Clear-all comes back enabled only when something was actually restored, for example
            // a bundle holding just one runtime range.
            setClearAllEnabled(hasSelection());
        }
    }

    /**
     * Fresh lists are assigned rather than cleared, so a list held elsewhere keeps its old
     * contents.
     */
    public final void clearFilters(boolean sendEvent) {
        if (sendEvent) {
            EventStream.getInstance().sendClearedFiltersEvent();
        }
        this.selectedContentType = new ContentTypeTag(EventStreamProperty.content_type_filter_all.getTag(), ContentType.NA);
        this.selectedReleaseYears = new ArrayList<>();
        this.selectedRuntimes = new ArrayList<>();
        this.contentTypeFilter.setContentType(ContentType.NA);
        this.releaseYear2020Toggle.setChecked(false);
        this.releaseYear2010Toggle.setChecked(false);
        this.releaseYear2000Toggle.setChecked(false);
        this.releaseYear1990Toggle.setChecked(false);
        this.releaseYear1980Toggle.setChecked(false);
        this.releaseYear1970Toggle.setChecked(false);
        this.releaseYear1960Toggle.setChecked(false);
        this.releaseYearBefore1960Toggle.setChecked(false);
        this.runTimeUnder20Toggle.setChecked(false);
        this.runTime20To40Toggle.setChecked(false);
        this.runTime40To60Toggle.setChecked(false);
        this.runTimeOver60Toggle.setChecked(false);
        setClearAllEnabled(false);
        // Forgetting the applied key makes the next close re-apply even an empty selection, so the
        // host drops its old filter.
        this.appliedFilterKey = null;
    }

    /**
     * Acts only on the end-side drawer and returns true just when it closed one; a null layout or
     * an already closed drawer gives false.
     */
    public final boolean closeDrawerIfOpen() {
        boolean opened = false;
        DrawerLayout drawerLayout = this.drawerLayout;
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
                // Keeps the toggle's indicator in step with the drawer's new state.
                this.drawerToggle.syncState();
                opened = true;
            }
        }
        return opened;
    }

    /**
     * The button is dimmed to 0.7 alpha as well as disabled, so its look matches whether it reacts
     * to clicks.
     */
    public final void setClearAllEnabled(boolean enabled) {
        if (enabled) {
            this.clearAllButton.setAlpha(1.0f);
            this.clearAllButton.setEnabled(true);
        } else {
            this.clearAllButton.setAlpha(0.7f);
            this.clearAllButton.setEnabled(false);
        }
    }

    /**
     * True when any one group has a choice; null lists count as empty. Content type NA with no
     * years and one runtime tag gives true.
     */
    public final boolean hasSelection() {
        ContentTypeTag contentTypeTag = this.selectedContentType;
        boolean contentSelected = contentTypeTag != null && contentTypeTag.contentType != ContentType.NA;
        ArrayList<ContentTypeTag> releaseYears = this.selectedReleaseYears;
        boolean yearSelected = (releaseYears != null && releaseYears.size() > 0) || contentSelected;
        ArrayList<ContentTypeTag> runtimes = this.selectedRuntimes;
        return (runtimes != null && runtimes.size() > 0) || yearSelected;
    }

    /**
     * Joins the content type's string with the comma-joined year tags and runtime tags, with no
     * separator between the three groups; the result depends on ContentTypeTag.toString and is
     * compared ignoring case by FilterDrawerToggle.
     */
    public final String buildAppliedKey() {
        String key = "" + (this.selectedContentType != null ? this.selectedContentType.contentType.toString() : "");
        key = key + (this.selectedReleaseYears != null ? TextUtils.join(",", this.selectedReleaseYears) : "");
        return key + (this.selectedRuntimes != null ? TextUtils.join(",", this.selectedRuntimes) : "");
    }

    @Override
    public final String toString() {
        return "FilterDrawer{contentTypeFilter=" + this.contentTypeFilter + ", selectedContentType=" + this.selectedContentType + ", selectedReleaseYears=" + this.selectedReleaseYears + ", selectedRuntimes=" + this.selectedRuntimes + '}';
    }

    /**
     * Declares no methods; the toggle casts the host it finds here to ViewAllFragment before
     * applying.
     */
    public interface FilterHost {
    }
}
