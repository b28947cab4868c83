package com.alroto.handheld.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

import app.cards2.CastCrewRow;

import app.content.ArtistCredit;

import java.util.ArrayList;
import java.util.Objects;

import types.ContentType;

public class CastNCrewView extends BaseItemView implements View.OnClickListener {

    /**
     * Stacked container used outside grid mode; it is the inflated layout's first child and stays
     * null in grid mode.
     */
    private LinearLayout lstAll;

    /**
     * Grid-mode containers: writers and directors share the non-cast list, and cast members
     * alternate between the two columns.
     */
    private LinearLayout lstNonCast;
    private LinearLayout lstCastCol1;
    private LinearLayout lstCastCol2;
    private LinearLayout copyrightGridLayout;

    /**
     * Row being shown; set by update and read by the populate steps, getModel and onClick.
     */
    private CastCrewRow presenter;

    private Runnable runPopulateImage = new Runnable() {
        @Override
        public void run() {
            populateImage();
        }
    };

    public CastNCrewView(Context context) {
        super(context);
    }


    @Override
    public BaseItemView init() {
        // Inflating with this view as root adds the layout as children, so the lookups below and
        // getChildAt(0) resolve against it.
        inflate(getContext(), R.layout.castncrew_view, this);

        lstNonCast = findViewById(R.id.noncast_list);
        lstCastCol1 = findViewById(R.id.cast_list_col_1);
        lstCastCol2 = findViewById(R.id.cast_list_col_2);

        // Must follow the three lookups, because isGridMode only reads those fields.
        if (isGridMode() == false)
            lstAll = (LinearLayout) getChildAt(0);
        else
            copyrightGridLayout = findViewById(R.id.copyright_layout);
        // A negative elevation gives this view a lower Z than siblings left at zero, so it is
        // drawn beneath them.
        setElevation(-10);

        return this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(params);

        // Posting defers the image step to a later UI-thread message, after the current layout
        // work.
        post(runPopulateImage);
    }

    /**
     * Grid mode needs all three grid containers in the inflated layout; if any one is missing, the
     * stacked list is used.
     */
    private boolean isGridMode() {
        return
                lstNonCast != null &&
                lstCastCol1 != null &&
                lstCastCol2 != null;
    }

    /**
     * Populates only once. Grid mode counts as filled when the non-cast list or the first cast
     * column has a child; list mode counts as filled when the stacked list has more than two
     * children. Repeated calls return before presenter is replaced, so the first row stays the
     * model.
     */
    @Override
    public void update(PresenterFactory data) {
        // Already populated: ignore repeated updates
        if (isGridMode()) {
            if (lstNonCast.getChildCount() > 0 ||
                    lstCastCol1.getChildCount() > 0) {
                Objects.toString(presenter);
                Objects.toString(data);
                isGridMode();
                return;
            }
        } else {
            if (lstAll.getChildCount() > 2) {
                Objects.toString(presenter);
                Objects.toString(data);
                isGridMode();
                return;
            }
        }
        // Any data that is not a CastCrewRow throws ClassCastException here.
        presenter = (CastCrewRow) data;
        populateWriter();
        populateDirector();
        populateCast();
        createCopyrightText();
    }

    private void populateImage() {
        // Continues only for movies or when tablet resources are in use.
        if (presenter.item.contentType != ContentType.Movie && !AppUtil.isTabletResources(getResources()))
            return;

        if (AppUtil.isViewAttached(this) == false)
            return;
        ImageView imageView = (ImageView) findViewById(R.id.full_screen_image);
        if (imageView == null)
            return;

        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        if (width <= 0) {
            AppUtil.getScreenSize(AppUtil.getActivityFromView(this));
        }
        float marginTop = getResources().getDimension(R.dimen.movie_detail_cast_crew_image_top_margin);
    }

    /**
     * Adds a directed-by label and one name per director; with no directors, not even the label is
     * added.
     */
    private void populateDirector() {
        ArrayList<ArtistCredit> people = presenter.directors;
        if (people.isEmpty())
            return;
        LinearLayout currentList = null;

        if (isGridMode())
            currentList = lstNonCast;
        else
            currentList = lstAll;

        createLabelText(String.format(getResources().getString(R.string.directed_by)), currentList);

        // Only the last name is flagged. With three directors, indexes 0 and 1 get padding and
        // index 2 does not.
        for (int i = 0; i < people.size(); i++) {
            createNameText(people.get(i), currentList, i == people.size() - 1, true);
        }


    }

    /**
     * Same as populateDirector for writers; it runs first, so writers sit above directors in a
     * shared container.
     */
    private void populateWriter() {
        ArrayList<ArtistCredit> people = presenter.writers;
        if (people.isEmpty())
            return;
        LinearLayout currentList = null;
        if (isGridMode())
            currentList = lstNonCast;
        else
            currentList = lstAll;

        createLabelText(String.format(getResources().getString(R.string.written_by)), currentList);

        for (int i = 0; i < people.size(); i++) {
            createNameText(people.get(i), currentList, i == people.size() - 1, true);
        }

    }

    private void populateCast() {
        ArrayList<ArtistCredit> cast = presenter.cast;

        if (cast.isEmpty())
            return;
        // In grid mode the layout has its own cast heading, which is made visible instead of
        // adding a label.
        if (findViewById(R.id.cast_title) != null)
            findViewById(R.id.cast_title).setVisibility(View.VISIBLE);
        if (isGridMode() == false)
            createLabelText(getResources().getString(R.string.cast), lstAll);

        for (int i = 0; i < cast.size(); i++) {
            LinearLayout currentList;
            // With five cast members, indexes 0, 2 and 4 go to column 1, and indexes 1 and 3 go to
            // column 2.
            if (isGridMode())
                currentList = i % 2 == 0 ? lstCastCol1 : lstCastCol2;
            else
                currentList = lstAll;
            createNameText(cast.get(i), currentList, false, false);
        }
    }

    @Override
    public PresenterFactory getModel() {
        return presenter;
    }

    /**
     * inflate with a root attaches the new view and returns the root, so the label is the root's
     * last child. It is start-aligned in grid mode and centered in list mode.
     */
    private void createLabelText(String text, ViewGroup layout) {
        layout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.castncrew_view_label_item, layout);
        TextView textView = (TextView) layout.getChildAt(layout.getChildCount() - 1);
        textView.setText(text);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        params.gravity = isGridMode() ? (Gravity.START) : (Gravity.CENTER_HORIZONTAL);
        textView.setLayoutParams(params);
    }

    /**
     * Non-last director or writer names get 5dp start and top padding, and non-last cast names get
     * 5dp top padding only. Last names keep the layout's padding, and every name gets an 18dp
     * bottom margin.
     */
    private void createNameText(ArtistCredit person, ViewGroup layout, boolean isLastLine, boolean hasDirectorOrWriter) {
        layout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.castncrew_view_name_item, layout);
        TextView text = (TextView) layout.getChildAt(layout.getChildCount() - 1);
        text.setText(person.getArtist().name);
        text.setTag(person);
        text.setOnClickListener(this);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
        params.gravity = isGridMode() ? (Gravity.START) : (Gravity.CENTER_HORIZONTAL);
        if (!isLastLine)
            if (hasDirectorOrWriter)
                text.setPadding(AppUtil.dpToPx(5, getResources()), AppUtil.dpToPx(5, getResources()),
                        0, 0);
            else
                text.setPadding(0, AppUtil.dpToPx(5, getResources()),
                        0, 0);
        params.bottomMargin = AppUtil.dpToPx(18, getResources());
        text.setLayoutParams(params);
    }

    private void createCopyrightText() {
        // Grid mode keeps one copyright line: a repeated update replaces it.
        if (isGridMode())
            copyrightGridLayout.removeAllViews();
        ViewGroup copyrightView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.copyright_view, isGridMode() ? copyrightGridLayout : lstAll);
        ((TextView) copyrightView.getChildAt(copyrightView.getChildCount() - 1)).setText(TextUtils.isEmpty(presenter.item.getDisplayTitle()) ? "" : presenter.item.getDisplayTitle());
    }


    @Override
    public void onClick(View v) {
        Object target = v.getTag();

        BaseCardView.CardActionListener clickActionListener = (BaseCardView.CardActionListener) getListener();
        // Without a listener the click is dropped; the position passed is always -1.
        if (clickActionListener != null)
            clickActionListener.onCardClick((ArtistCredit) target, (CastCrewRow) getModel(), -1);
    }

    /**
     * Selection and refresh have no behaviour; content changes only through update.
     */
    @Override
    public void select(boolean showAnimation) {

    }

    @Override
    public void unselect(boolean showAnimation) {

    }

    @Override
    public void refresh() {

    }

    public CastNCrewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CastNCrewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
