/*
 * Models a preview card that stands for a reference item and finds the episode to play for it. The
 * constructor records the containing block of a carousel item's integration as parent, and
 * getItemRef hands that out as the artwork reference. getPreviewEpisode resolves the reference to
 * content and picks an episode. getSession, matchesSessionId and toString each repeat that
 * resolution on every call, with nothing cached.
 */
package app.cards2;

import android.content.res.Resources;
import android.text.TextUtils;

import app.cards.CardPresenter;
import app.content.CarouselItem;
import app.content.Content;
import app.content.ContentBlock;
import app.content.JsonEntity;
import hd.PlaySession;
import types.ContentType;
import app.types.ItemType;
import com.alroto.android.starzcommon.util.ImageUrlHelper.ArtworkSource;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.PreviewCardView;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

import java.util.Objects;

public final class PreviewCardPresenter extends CardPresenter<JsonEntity> implements ArtworkSource {

    public final ContentBlock parent;

    /**
     * now must be an ItemType.Resolver, or the constructor throws after super has already run. parent is set
     * only for a CarouselItem.
     */
    public PreviewCardPresenter(JsonEntity now, ContentBlock containingBlock, ImageSpec spec, Resources res, Class<? extends BaseCardView> cardClass, int cardSize, int position, boolean showProgress, boolean isPreviewLocked) {
        super(now, containingBlock, spec, res, cardClass, cardSize, cardSize, position, showProgress, isPreviewLocked, false, false, null);
        // getIntegration(res) is called twice, once for the null check and once to read the block;
        // any other item type leaves parent null.
        parent = (now instanceof CarouselItem && ((CarouselItem) now).getIntegration(res) != null ? ((CarouselItem) now).getIntegration(res).getBlock() : null);

        // this must be a reference item
        if (!(now instanceof ItemType.Resolver)) {
            throw new RuntimeException("DEV ERROR " + now);
        }
    }

    /**
     * The artwork reference is the containing block, not the card's own item, and is null when no
     * integration block was found.
     */
    @Override
    public JsonEntity getItemRef() {
        return parent;
    }

    @Override
    public final Class<? extends BaseItemView> getPresenterClass() {
        return PreviewCardView.class;
    }

    @Override
    public final boolean isSpaced() {
        return true;
    }

    @Override
    public final boolean isCentered() {
        return false;
    }

    /**
     * There are three cases. With no preview content from a block and a resolved item that is not
     * a Preview or Bonus, that item is treated as the show and its first linked item is returned;
     * if it has no linked items but a parentId, its parent is used as the show instead. A Preview
     * or Bonus is returned as is. When the item is a ContentBlock with preview content, that
     * content is returned.
     */
    public Content getPreviewEpisode() {
        // we need to get the top match episodes, if it's an ref.
        ItemType.Resolver itemRef = (ItemType.Resolver) item;
        Content topPreviewContent =itemRef.resolve(Content.class);

        Content parentShow = null;
        if (item instanceof ContentBlock) {
            ContentBlock integrationNow = (ContentBlock) item;
            parentShow = integrationNow.getPreviewContent();
        }

        Content episodeContent = null;
        // A null resolved item also takes this first branch and ends with a null result.
        if (parentShow == null &&
                !(topPreviewContent!=null && (topPreviewContent.contentType==ContentType.Preview || topPreviewContent.contentType==ContentType.Bonus))) {
            // we need to resolve the showname, so we'll need to go up and get the parent content (series)
            parentShow = topPreviewContent;
            // E.g. a resolved episode with no linked items but a parent id climbs to its series,
            // whose first linked item is then chosen below.
            if (parentShow != null && parentShow.getLinkedItems().isEmpty() && parentShow.parentId != null) {
                parentShow = parentShow.getParent();
            }
        } else if (parentShow == null) {
            // a preview or bonus is played as it is
            parentShow = topPreviewContent;
            episodeContent = topPreviewContent;
        } else {
            // The block's preview content is the answer; the later first-item lookup is skipped
            // because the episode is already set.
            episodeContent = parentShow;
            parentShow = topPreviewContent;
        }

        // Only the first branch can leave the episode unset here; a null show or an empty linked
        // list still gives null.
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

    // returns the play session of the resolved preview episode, if any
    public PlaySession getSession() {
        Content episode = getPreviewEpisode();
        PlaySession result = null;
        if (episode != null) {
            result = episode.getPlaySession(false);
        }
        return result;
    }

    /**
     * True only when an episode with a session is found and that session's media URL equals the
     * given string.
     */
    public boolean matchesSessionId(String url) {
        PlaySession session = getSession();
        return (session != null && session.getMediaUrl().equals(url));
    }


    @Override
    final public CharSequence getTitle() {
        // A ContentBlock item shows its own title when it is non-empty; every other item, or an
        // empty title, falls back to getName2().
        if (item instanceof ContentBlock) {
            ContentBlock cb = (ContentBlock) item;
            if (!TextUtils.isEmpty(cb.title)) {
                return cb.title;
            }
        }
        return getName2();
    }

    @Override
    public String toString() {
        // Building the string resolves the episode and its session each time.
        return "[" + super.toString() + " , session:" + getSession() + "]";
    }

}
