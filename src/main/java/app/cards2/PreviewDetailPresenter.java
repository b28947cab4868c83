/*
 * Models the large square preview built with the TopPreview image spec at position 0, centered and
 * not spaced. It wraps a reference item and records a carousel item's integration block as parent.
 * It offers two lookups: getPreviewEpisode returns the resolved content directly, while
 * resolveEpisode applies the show-and-first-episode selection and feeds getSession,
 * matchesSessionId and toString.
 */
package app.cards2;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.CarouselItem;
import app.content.Content;
import app.content.ContentBlock;
import app.content.JsonEntity;
import hd.PlaySession;
import types.ContentType;
import app.types.ItemType;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.handheld.ui.view.PreviewDetailView;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

import java.util.Objects;

public final class PreviewDetailPresenter extends CardPresenter<JsonEntity> {

    public final ContentBlock parent;

    /**
     * Square card. now must be an ItemType.Resolver, or the constructor throws after super has already run.
     * parent is set only for a CarouselItem.
     */
    public PreviewDetailPresenter(JsonEntity now, Resources res, int cardSize) {
        super(now, null, ImageSpec.TopPreview, res, PreviewDetailView.class, cardSize, cardSize, 0, false, false, false, true, null);

        // parent stays null unless the item is a CarouselItem whose integration exists;
        // getIntegration(res) is evaluated twice.
        parent = (now instanceof CarouselItem && ((CarouselItem) now).getIntegration(res) != null ? ((CarouselItem) now).getIntegration(res).getBlock() : null);
        // this must be a reference item
        if (!(now instanceof ItemType.Resolver)) {
            throw new RuntimeException("DEV ERROR " + now);
        }
    }

    @Override
    public final Class<? extends BaseItemView> getPresenterClass() {
        return PreviewDetailView.class;
    }

    @Override
    public final boolean isSpaced() {
        return false;
    }

    @Override
    public final boolean isCentered() {
        return true;
    }

    /**
     * Does no show lookup, so a reference that resolves to a series returns the series itself
     * rather than an episode.
     */
    public Content getPreviewEpisode() {
       return ((ItemType.Resolver)item).resolve(Content.class);
    }

    public Content resolveEpisode() {
        // we need to get the top match episodes, if it's an ref.
        ItemType.Resolver itemRef = (ItemType.Resolver) item;
        Content topPreviewContent =itemRef.resolve(Content.class);

        Content parentShow = null;
        if (item instanceof ContentBlock) {
            ContentBlock integrationNow = (ContentBlock) item;
            parentShow = integrationNow.getPreviewContent();
        }

        Content episodeContent = null;
        // As on the preview card, a null resolution or one that is not a Preview or Bonus is
        // treated as a show, climbing to the parent when it has no linked items but a parentId. A
        // Preview or Bonus is returned itself, and a block's own preview content takes priority.
        if (parentShow == null &&
                !(topPreviewContent!=null && (topPreviewContent.contentType==ContentType.Preview || topPreviewContent.contentType==ContentType.Bonus))) {
            // we need to resolve the showname, so we'll need to go up and get the parent content (series)
            parentShow = topPreviewContent;
            if (parentShow != null && parentShow.getLinkedItems().isEmpty() && parentShow.parentId != null) {
                parentShow = parentShow.getParent();
            }
        } else if (parentShow == null) {
            // a preview or bonus is played as it is
            parentShow = topPreviewContent;
            episodeContent = topPreviewContent;
        } else {
            episodeContent = parentShow;
            parentShow = topPreviewContent;
        }

        // Picks the show's first linked item, e.g. a series with episodes gives its first episode;
        // a null show or empty list leaves null.
        if (episodeContent == null) {
            if (parentShow != null && !parentShow.getLinkedItems().isEmpty()) {
                episodeContent = parentShow.getLinkedItems().get(0);
            }
        }

        Objects.toString(parentShow);
        Objects.toString(itemRef.resolve(Content.class));
        Objects.toString(parentShow != null ? parentShow.getLinkedItems() : null);
        Objects.toString(episodeContent);

        return episodeContent;
    }



    /**
     * Goes through resolveEpisode, not getPreviewEpisode, so the session belongs to the selected
     * episode; the result is null when no episode is found.
     */
    public PlaySession getSession() {
        Content episode = resolveEpisode();
        PlaySession result = null;
        if (episode != null) {
            result = episode.getPlaySession(false);
        }
        return result;
    }

    /**
     * Matches when the selected episode's session media URL equals the given string.
     */
    public boolean matchesSessionId(String url) {
        PlaySession session = getSession();
        return (session != null && session.getMediaUrl().equals(url));
    }

    @Override
    public String toString() {
        // Building the string resolves the episode and its session each time.
        return "[" + super.toString() + " , session:" + getSession() + "]";
    }
}
