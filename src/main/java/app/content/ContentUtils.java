/*
 * Static helpers that pick, filter and measure playable content for display. They walk the content
 * tree through getParent and getChildrenCopy and combine it with sign-in state from AuthManager,
 * watch history and entitlements from UserDataManager, and app configuration from LoaderRegistry.
 * getProgress builds on toContent, isRestricted and getMostImportantVideo, which in turn uses
 * getPlayableChildren. The video chosen there therefore decides whose resume point is shown.
 */
package app.content;

import android.content.Context;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.types.Channel;
import types.ContentType;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.util.L;
import sd.DevSettings;
import reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class ContentUtils {
    /**
     * Sorts the caller's list in place with Affiliate.orderComparator when its first element is an
     * Affiliate, so the result keeps that order. Only the first element is checked.
     */
    public static ArrayList<OrderedItem> filterVisible(List items, boolean includeHidden) {
        ArrayList<OrderedItem> visible = new ArrayList<>();
        if (!items.isEmpty() && items.get(0) instanceof Affiliate) {
            Collections.sort(items, Affiliate.orderComparator);
        }
        for (OrderedItem orderedItem : (List<OrderedItem>) items) {
            // Hidden items are always dropped; unavailable items are dropped only when
            // includeHidden is true and kept when it is false.
            if (!orderedItem.isAvailable() && includeHidden || orderedItem.isHidden()) {
                continue;
            }
            visible.add(orderedItem);
        }
        return visible;
    }

    public static Language getLatestEpisodeSource(Content content) {
        if (content == null) {
            Objects.toString(content);
            return Language.UNKNOWN;
        }
        // A rating set on the content itself wins. Otherwise an item with a parent defers entirely
        // to that parent, recursing upward until a rating or a root is found.
        if (content.rating != null && content.rating != Language.UNKNOWN)
            return content.rating;
        if (content.getParent() != null) {
            content.toString();
            return getLatestEpisodeSource(content.getParent());
        }
        // Only series roots go on to inspect episodes; any other root without a rating gets
        // UNKNOWN.
        if (content.contentType != ContentType.Series && content.contentType != ContentType.SeriesSeasoned) {
            return Language.UNKNOWN;
        }
        ArrayList<Content> childrenCopy = content.getChildrenCopy(ContentType.Episode);
        if (childrenCopy.size() == 0) {
            // Falls back to related items when there are no episode children; the list returned by
            // getRelatedItems is itself sorted below.
            childrenCopy = (ArrayList<Content>) content.getRelatedItems();
        }
        Content episode;
        if (childrenCopy.size() == 0) {
            episode = null;
        } else {
            Collections.sort(childrenCopy, Content.DEFAULT_ORDER);
            // After sorting by DEFAULT_ORDER, the last element is taken as the latest episode. Its
            // rating is returned as is, which may be null or UNKNOWN.
            episode = childrenCopy.get(childrenCopy.size() - 1);
        }
        if (episode == null) {
            return Language.UNKNOWN;
        }
        return episode.rating;
    }

    /**
     * A null model matches neither instanceof check and yields null.
     */
    public static Content toContent(BaseModel model) {
        if (model instanceof Content) {
            return (Content) model;
        }
        if (model instanceof Content.ContentHolder) {
            return ((Content.ContentHolder) model).getContent();
        }
        return null;
    }

    public static ArrayList<Content> getEpisodes(Content content) {
        ArrayList<Content> episodes = new ArrayList<Content>();
        // Series roots return their episode children in the order getChildrenCopy gives. A Season
        // with a parent instead filters the parent's episodes and sorts them. Everything else,
        // including null, gets an empty list.
        if (content == null || !(content.contentType == ContentType.Series || content.contentType == ContentType.SeriesSeasoned)) {
            if (content != null) {
                if (content.contentType == ContentType.Season && content.getParent() != null) {
                    for (Content episode : (ArrayList<Content>) content.getParent().getChildrenCopy(ContentType.Episode)) {
                        // Example: a Season with seasonIndex 2 keeps only the parent's episodes
                        // whose getSeasonNumber() is 2.
                        if (episode.getSeasonNumber() == content.seasonIndex) {
                            episodes.add(episode);
                        }
                    }
                    Collections.sort(episodes, Content.DEFAULT_ORDER);
                    return episodes;
                }
            }
            Objects.toString(content);
            Objects.toString(content == null ? null : content.getParent());
        } else {
            return content.getChildrenCopy(ContentType.Episode);
        }
        return episodes;
    }

    public static ArrayList<Content> getPlayableChildren(Content content, Comparator comparator) {
        ArrayList<Content> children = new ArrayList<Content>();
        if (content == null) {
            return children;
        }
        // contentType must be non-null here; getMostImportantVideo checks this before calling.
        if (content.contentType.playable) {
            children.add(content);
        } else if (content.contentType == ContentType.Series || content.contentType == ContentType.SeriesSeasoned || content.contentType == ContentType.Season) {
            children.addAll(content.getChildrenCopy(ContentType.Episode));
        } else {
            content.toString();
            return children;
        }
        if (comparator != null) {
            try {
                // A failing comparator is swallowed, and the list is returned without a guaranteed
                // order.
                Collections.sort(children, comparator);
            } catch (Exception e) {
                Objects.toString(comparator);
            }
        }
        return children;
    }

    public static Content getMostImportantVideo(Content content, boolean allowPreviewDeal) {
        Content mainVideo = null;
        if (content == null || content.contentType == null) {
            Objects.toString(content);
            return null;
        }
        // Order of preference: the content itself when playable, then the watch-history entry
        // whose parent is this content, then the first playable child by DEFAULT_ORDER.
        if (content.contentType.playable) {
            mainVideo = content;
        }
        if (mainVideo == null && AuthManager.getInstance().isAuthenticated()) {
            List<PlaybackProgress> history = UserDataManager.getInstance().historyMiv.getData();
            // History is used only once it is non-null, loaded and not loading; otherwise this
            // step picks nothing.
            if (history == null || UserDataManager.getInstance().historyMiv.isLoading() || !UserDataManager.getInstance().historyMiv.isLoaded()) {
                UserDataManager.getInstance().historyMiv.isLoaded();
            } else {
                for (PlaybackProgress playbackProgress : history) {
                    // Parents are compared by identity and the scan does not stop early, so the
                    // last matching history entry wins.
                    if (playbackProgress.getContent() != null && playbackProgress.getContent().getParent() == content) {
                        mainVideo = playbackProgress.getContent();
                    }
                }
            }
        }
        // When allowPreviewDeal is true the child fallback is skipped, so a non-playable item with
        // no matching history yields null.
        if (mainVideo == null && !allowPreviewDeal) {
            try {
                ArrayList<Content> children = getPlayableChildren(content, Content.DEFAULT_ORDER);
                if (!children.isEmpty()) {
                    mainVideo = children.get(0);
                }
            } catch (Exception e) {
                // A failure here is reported together with the auth state and the content, and
                // mainVideo stays null.
                ErrorReporter errorReporter = ErrorReporter.getInstance();
                L.UnExpectedBehavior unExpectedBehavior = new L.UnExpectedBehavior("getMostImportantVideo-getMainPlayableChildren-compareByOrder-isAuthenticated?: " + AuthManager.getInstance().isAuthenticated() + " , content : " + content, e);
                errorReporter.report(unExpectedBehavior);
            }
        }
        content.toString();
        Objects.toString(mainVideo);
        return mainVideo;
    }

    public static float getProgress(JsonEntity jsonEntity) {
        boolean authenticated = AuthManager.getInstance().isAuthenticated();
        if (!authenticated)
            return 0.0f;
        float position;
        long duration;
        // Download items use their own resume point and the duration of their loaded content, and
        // skip the restriction and completion checks below.
        if (jsonEntity instanceof DownloadItem) {
            DownloadItem downloadItem = (DownloadItem) jsonEntity;
            position = ((float) downloadItem.getResumePoint(true)) * 1.0f;
            duration = downloadItem.loadContent(true).durationMillis;
        } else {
            Content content = toContent(jsonEntity);
            if (content == null)
                return 0.0f;
            Content mainPlayableChild = getMostImportantVideo(content, true);
            // Restricted, unrecorded and completed videos all show no progress.
            if (mainPlayableChild == null || isRestricted(mainPlayableChild))
                return 0.0f;
            if (mainPlayableChild.getLocalRecord() == null || mainPlayableChild.isComplete())
                return 0.0f;
            position = ((float) mainPlayableChild.getLocalRecord().getResumePoint()) * 1.0f;
            duration = mainPlayableChild.durationMillis;
        }
        // Example: a resume point of 1,800,000 over a duration of 3,600,000 gives 0.5; 30,000 over
        // 3,600,000 gives about 0.008, which is raised to 0.01 below.
        float ratio = position / duration;
        // tiny positive progress is shown as at least 1%
        if (ratio < 0.01f)
            return ratio > 0.0f ? 0.01f : 0.0f;
        return ratio;
    }

    public static boolean isRestricted(Content content) {
        // Signed-out users are never restricted here; otherwise the user's info decides whether
        // the content's source type can be played.
        return (content == null || !AuthManager.getInstance().isAuthenticated()) ? false : !((UserInfo) UserDataManager.getInstance().info.getValue()).canPlayProduct(content.getSourceType());
    }

    public static boolean shouldShowPreview(JsonEntity jsonEntity) {
        // A FREE badge flag in developer settings turns the preview on regardless of content or
        // sign-in.
        if (DevSettings.instance != null && DevSettings.getBadgeFlags().contains("FREE")) {
            return true;
        }

        AdConfig appConfig = LoaderRegistry.getInstance().appMessageLoader.getValue();
        Content content = toContent(jsonEntity);
        // Short-circuiting means appConfig is dereferenced only for non-null subscribed content.
        // The preview then also needs free banners enabled and a user who is signed out or signed
        // in without authorization.
        return content != null && content.getSubscribed() && !appConfig.disableFreeBanners.parse().booleanValue() && (!AuthManager.getInstance().isAuthenticated() || AuthManager.getInstance().isAuthenticatedNoAuthz());
    }

    public static boolean isMoviePlexBlocked(Context context) {
        // Returns true only for a null context; every other path returns false.
        if (context == null) {
            return true;
        }
        if (!AuthManager.getInstance().isAuthenticated()) {
            return false;
        }
        UserInfo userInfo = (UserInfo) UserDataManager.getInstance().info.getValue();
        Channel moviePlex = Channel.MoviePlex;
        if ((!userInfo.canPlayProduct(moviePlex) || userInfo.canPlayProduct(Channel.Starz) || userInfo.canPlayProduct(Channel.Encore)) && userInfo.canPlayProduct(moviePlex) && userInfo.canPlayProduct(Channel.Starz)) {
            userInfo.canPlayProduct(Channel.Encore);
        }
        return false;
    }

    /**
     * Precondition: the request has started parsing and has not finished; otherwise this throws
     * before touching item.
     */
    public static <D extends BaseModel> void assertRequestFinished(ApiRequest<List<D>> apiRequest, D item) {
        if (apiRequest == null || apiRequest.finished || !apiRequest.startedParse) {
            // The message shows finished/startedParse, for example "true/true", or null when there
            // is no request.
            Object requestState = apiRequest == null ? null : apiRequest.finished + "/" + apiRequest.startedParse;
            throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + requestState);
        }
        item.touch();
    }
}
