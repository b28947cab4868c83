/*
 * Builds a card description from a JSON entity, working out its width, base height, gaps, title
 * and subtitle texts, line limit, badge and tint flags, and the view class to draw it with. All of
 * this is computed once in the constructor and held in fields. resolve() later builds the chosen
 * view class by reflection with a Context and measures the title and subtitle text, adding their
 * height to the base height. Subclasses supply isSpaced and isCentered, and can override hasTitles
 * to skip that measurement.
 */
package app.cards;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.content.Content;
import app.content.ContentUtils;
import app.content.JsonEntity;

import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.StarzApplication;
import com.alroto.handheld.ui.view.CardView_Land;
import com.alroto.handheld.ui.view.CardView_Port;
import com.alroto.handheld.ui.view.TitledCardView_Land;
import com.alroto.handheld.ui.view.TitledCardView_Port;
import com.alroto.starzplay.android.R;

import java.util.Objects;

/**
 * Base low-level card representation. Extended for specific cases
 *
 */
public
abstract class CardPresenter<E extends JsonEntity> extends PresenterFactory implements PresenterFactory.LayoutIdProvider, PresenterFactory.ResourceResolver {

    /**
     * Content form of item from ContentUtils.toContent; may be null, which the badge check allows
     * for.
     */
    public final
    Content metadata;
    /**
     * Unchecked cast of the constructor's entity, so a mismatched E only fails where a caller uses
     * it as E.
     */
    public final E item;
    public final JsonEntity related;
    public final CharSequence title;
    public final CharSequence subtitle;
    /**
     * Card width, from the aspect ratio for the preferred image scaled from spacing.
     */
    public final int width;
    public final int maxLines;
    /**
     * Height without titles; resolve adds the measured title and subtitle heights to it.
     */
    public final
    int baseHeight;
    /**
     * -1 until a subclass sets it; SpacedCardPresenter sets it, and position, to its maxItems
     * argument.
     */
    public
    int cardIndex = -1;
    /**
     * Float division of targetHeight by spacing, e.g. 300 / 200 = 1.5.
     */
    public final
    float ratio;
    public int position = -1;
    /**
     * Holds the image URL from ImageUrlHelper.resolveImageUrl, not a caption.
     */
    public String label;
    /**
     * Each gap is targetWidth when its flag is set and targetWidth is positive, else 0; subclasses
     * may overwrite them.
     */
    public
    int leadingGap, trailingGap;
    public final
    boolean dimmed;
    public final boolean highlighted;
    public final
    boolean showBadge;
    public final
    boolean tinted;
    public final Class<? extends BaseItemView> cardViewClass;

    public
    CardPresenter(JsonEntity item, JsonEntity metadata, ImageUrlHelper.ImageOptions preferredImage, Resources resources, Class<? extends BaseItemView> theClass, int spacing, int targetHeight, int targetWidth, boolean withLeadingGap, boolean withTrailingGap, boolean showDimmed, boolean showBadge, CardPresenter.TextProvider theProvider) {
        // Same as the full constructor with showVeil and showHighlighted both false.
        this(item, metadata, preferredImage, resources, theClass, spacing, targetHeight, targetWidth, withLeadingGap, withTrailingGap, showDimmed, showBadge, false, false, theProvider);
    }

    /**
     * Must be non-null before a card is built without an explicit view class, or the constructor
     * throws.
     */
    public static Marker initMarker = null;
    public interface Marker{}

    public
    CardPresenter(JsonEntity item, JsonEntity metadata, ImageUrlHelper.ImageOptions preferredImage, Resources resources, Class<? extends BaseItemView> theClass, int spacing, int targetHeight, int targetWidth, boolean withLeadingGap, boolean withTrailingGap, boolean showDimmed, boolean showBadge, boolean showVeil, boolean showHighlighted, CardPresenter.TextProvider theProvider) {
        ImageUrlHelper.AspectRatio ratio = ImageUrlHelper.getInstance().resolveAspectRatio(preferredImage, resources, item);
        width = ratio.scale(spacing);
        this.item = (E) item;
        this.related = metadata;
        this.metadata = ContentUtils.toContent(item);
        baseHeight = spacing;
        this.ratio = targetHeight * 1.0f / spacing;
        label = ImageUrlHelper.resolveImageUrl(item, spacing, preferredImage, resources, -1);

        // A zero or negative targetWidth turns off both gaps whatever the flags say.
        if (targetWidth <= 0) {
            trailingGap = 0;
            leadingGap = 0;

        } else {
            leadingGap = withLeadingGap
                    ? targetWidth
                    : 0;
            trailingGap = withTrailingGap
                                  ? targetWidth
                                  : 0;
        }
        dimmed = showDimmed;
        highlighted = showHighlighted;
        // The badge shows only when asked for and when the content exists and is not complete.
        this.showBadge = (showBadge) && (this.metadata != null) && !this.metadata.isComplete();

        // The provider is called twice per text, so it must give the same value each time; an
        // empty text becomes null, so later code only needs a null check.
        this.title = (theProvider != null) && !TextUtils.isEmpty(theProvider.getTitle(item, resources)) ? theProvider.getTitle(item, resources) : null;

        this.subtitle = (theProvider != null) && !TextUtils.isEmpty(theProvider.getSubtitle(item, resources)) ? theProvider.getSubtitle(item, resources) : null;

        // Two lines only for a multiline provider with no subtitle, else one.
        int
                ms = ((theProvider == null) || !theProvider.isMultiline() || !TextUtils.isEmpty(subtitle))
                     ? 1
                     : 2;

        // A multiline provider can raise the limit above ms. Example: no subtitle and getMaxLines
        // 3 gives ms 2 and maxLines 3; with a subtitle and getMaxLines 1, 1 is not above 1, so
        // maxLines stays 1.
        maxLines = (theProvider != null) && theProvider.isMultiline() && (theProvider.getMaxLines() > ms)
                   ? theProvider.getMaxLines()
                   : ms;

        tinted = !showVeil && ContentUtils.shouldShowPreview(this.metadata);
        boolean
                uses_titles = (title != null) || (subtitle != null);


        // An explicit view class always wins over the automatic choice.
        if (theClass != null)
            cardViewClass = theClass;
        else {

            if (initMarker == null) {
                throw new RuntimeException("DEV ERROR");
            }

            // Square images count as tall and get the portrait layouts.
            boolean
                    is_tall = ratio.isPortrait || ratio.isSquare;
            int
                    profile = StarzApplication.defaultFlags;

            // Picks one of four views: titled or plain, then landscape or portrait.
            cardViewClass = (uses_titles)
                            ? (!is_tall)
                              ? TitledCardView_Land.class
                              : TitledCardView_Port.class
                            : (!is_tall)
                              ? CardView_Land.class
                              : CardView_Port.class;
        }
    }

    public abstract
    boolean isSpaced();

    public abstract
    boolean isCentered();

    @Override
    public final
    int resolve(Context ctx)
   {
        Class<? extends BaseItemView>
                clazz = getPresenterClass();

        float
            topExtra = 0;
        View rootView = null;

        // Skipped when a subclass turns titles off or both texts are empty, so the result is then
        // just baseHeight.
        if (hasTitles() && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(subtitle)))
            try {
                // Needs a public constructor taking a Context; any failure in this block lands in
                // the catch, which keeps the heights added so far.
                BaseItemView
                        view = clazz.getConstructor(Context.class).newInstance(ctx);
                rootView = view.init();
                TextView
                        first_title_text = (TextView) rootView.findViewById(R.id.card_title_primary),
                        second_title_text = (TextView) rootView.findViewById(R.id.card_title_secondary);

                if ((first_title_text != null) && !TextUtils.isEmpty(title)) {
                    first_title_text.setText(title);
                    // UNSPECIFIED leaves the text unconstrained, so the measured height is its
                    // natural height.
                    first_title_text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    topExtra += first_title_text.getMeasuredHeight();
                }
                if ((second_title_text != null) && !TextUtils.isEmpty(subtitle)) {
                    second_title_text.setText(subtitle);
                    second_title_text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                    topExtra += second_title_text.getMeasuredHeight();
                }
            } catch (Exception e) {
                Objects.toString(rootView);
            }

        toString();

        return baseHeight + (int) topExtra;
    }

    public
    boolean hasTitles() {
        return true;
    }

    public static
    interface TextProvider {

        public
        CharSequence getTitle(JsonEntity metadata, Resources resources);

        public
        boolean isMultiline();

        public
        CharSequence getSubtitle(JsonEntity metadata, Resources resources);

        public
        int getMaxLines();
    }

    public
    boolean
        pending = false;

    @Override
    public
    String toString() {
        return "[Presenter "+item+"]";
    }

    @Override
    public
    Class<? extends BaseItemView> getPresenterClass() {

        return cardViewClass;
    }

    @Override
    public final
    int getLayoutId() {
        // Reports the card width computed in the constructor as the layout id.
        return width;
    }

    @Override
    public final
    boolean equals(Object card) {
        // Two presenters are equal when their items are equal, whatever their sizes, flags or view
        // classes.
        return (card != null) && (card instanceof CardPresenter) && item.equals(((CardPresenter)card).item);
    }

    public
    Boolean
        cachedFlag = null;

    public
    String getName2() {
        return item.getName();
    }

    public
    boolean isSupported() {
        // Returns ContentUtils.isRestricted for the content metadata.
        return ContentUtils.isRestricted(metadata);
    }

}
