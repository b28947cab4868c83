/*
 * One tile of a recommendation carousel, filled field by field from JSON through readFieldFrom.
 * Each key is mapped via ItemField, and the entity id is rebuilt with buildKey whenever a field
 * that feeds the key arrives. The owning RecommendedCarousel is attached through bindExtra and
 * must be set before a key can form. finishUpdate then adds the item to that carousel's items
 * list, locking on the same list the carousel locks, and may apply a developer autoplay override.
 * After parsing, the item exposes its title, its images by type, the cached entity it links to,
 * and deep-link data for deeplink items.
 */
package app.content;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.JsonReader;

import sd.DevSettings;
import app.types.ItemType;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.IntegrationActivity.DeepLinkData;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CarouselItem extends JsonEntity implements ItemType.LinkedItem, ImageUrlHelper.KeyedTextSource, Content.ContentHolder {

    public final static Parcelable.Creator<CarouselItem> CREATOR = new BaseModel.ModelCreator<>(CarouselItem.class);

    /**
     * Owning carousel, set by bindExtra. buildKey returns null while it is unset, and finishUpdate
     * dereferences it to register the item.
     */
    public RecommendedCarousel carousel;
    public String carouselType;
    public String contentId;
    /**
     * Starts as NA, for which buildKey returns null. Only the content, entity-id and carousel type
     * fields change it.
     */
    public ItemType type = ItemType.NA;

    public String title = null;
    public String deeplink = null;
    public String universalDeepLink = null;
    /**
     * Sort key for ORDER_COMPARATOR. For items without a content id it is also part of the entity
     * key, which then needs a value of at least 1.
     */
    public int order = 0;
    /**
     * Replaced as a whole whenever the images field is read, never merged; getText searches it in
     * list order.
     */
    public final ArrayList<ImageEntry> images = new ArrayList<>();

    public boolean autoPlay = false;
    /**
     * invalidate puts this back to -1, its starting value, while the other parsed fields keep
     * theirs.
     */
    public int imageDelay = -1;
    public String specialLabel = null;
    public String detail = null;

    /**
     * One image url with its type; entries parsed from JSON always have both values set.
     */
    public final class ImageEntry {
        public final String url;
        public final String imageType;

        public ImageEntry(String url, String imageType) {
            this.url = url;
            this.imageType = imageType;
        }
    }


    // parse helpers

    public enum ItemField implements BaseModel.Tagged {
        /**
         * Several constants share a field: Name_1 and Name_2 set title, Order and
         * OrderFromRecommended set order, AUTO_PLAY_1 and AUTO_PLAY_2 set autoPlay, and both
         * entity-id keys set contentId. Whichever key arrives last wins.
         */
        Content("content"),
        @Deprecated EntityIdContent("contentId"), // also content
        EntityIdCurator("curatorId"),
        CarouselType("carouselType"),
        Type("type"),
        Name_1("title"),
        Name_2("header"),
        Deeplink("deepLink"),
        DeeplinkUniversal("universalDeepLink"),
        Order("order"),
        OrderFromRecommended("value"),

        /**
         * The images array holds records whose own keys are ImageType and ImageUrl below. Those
         * two are matched only inside the images loop, so as top-level keys they reach the default
         * branch and return false.
         */
        Images("images"),

        // image record
        ImageType("imageType"),
        ImageUrl("url"),

        AUTO_PLAY_1("autoPlayTrailer"), AUTO_PLAY_2("autoPlayPreview"),
        IMAGE_DELAY("imageDelayDuration"),

        SPECIAL_LABEL("specialityLabel"),
        DETAIL("detail");

        public final String key;
        ItemField(String key) { this.key = key; }
        @Override public String getTag() { return key; };
        /**
         * Lookup from JSON key to constant; a key not in it makes readFieldFrom return false
         * before anything is read.
         */
        public static final Map<String, ItemField> byKey = BaseModel.indexByTag(values());
    }

    @Override
    public void finishUpdate() {
        super.finishUpdate();
        RecommendedCarousel carousel = this.carousel;
        // Registers this item with its carousel once, and the contains check stops a re-parse from
        // adding it twice. The monitor is the same list that RecommendedCarousel locks when it
        // sorts, clears or copies items.
        synchronized (carousel.items) {
            if (!carousel.items.contains(this)) {
                carousel.items.add(this);
            }
        }
        // Developer override of autoplay: -1 keeps the parsed value, 0 forces it on,
        // 1 only for odd order, 2 only for even order, anything else forces it off
        if (DevSettings.instance != null) {
            int order = this.order;
            // Reached only when DevSettings.instance is set; otherwise autoPlay keeps its parsed
            // value. The preference defaults to -1, which changes nothing.
            int forced = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext)
                    .getInt("com.alroto.force.autoplay.flag", -1);
            Boolean forcedAutoPlay;
            if (forced == -1) {
                forcedAutoPlay = null;
            } else {
                // && binds tighter than ||, so each mode pairs with its own parity test: forced 1
                // with order 3 gives true, and with order 4 gives false. A negative odd order
                // gives -1 from %, so modes 1 and 2 both turn autoplay off for it.
                forcedAutoPlay = forced == 0 || forced == 1 && order % 2 == 1 || forced == 2 && order % 2 == 0;
            }
            if (forcedAutoPlay != null) {
                autoPlay = forcedAutoPlay;
            }
        }
    }

    @Override
    public void invalidate(Context context) {
        // Resets only the image delay and the update stamp. contentId, type, order and images keep
        // their values, so the entity key is unchanged.
        imageDelay = -1;
        lastUpdated = 0L;
    }

    @Override
    public boolean readFieldFrom(String key, JsonReader json, Object value, HashMap out, boolean reload, boolean clear) throws IOException, InstantiationException, IllegalAccessException {
        // value is the already-parsed input used when json is null. With a reader, each case first
        // reads the stream into value, so out gets the same value that was stored.
        ItemField field = ItemField.byKey.get(key);

        if (field == null) {
            return false;
        }

        Object stored = null;
        // the reader is only null when values are passed in directly
        switch (field) {
            case Content:
                // A nested Content object: its id becomes contentId and the item becomes a
                // ContentItem. out additionally receives type and contentId, and the Content
                // itself under the content key.
                if (json != null) value = JsonEntity.parseObject(json, Content.class, true, true, null);
                type = ItemType.ContentItem;
                contentId = ((Content) value).id;
                id = buildKey();

                if (out != null) {
                    out.put("type", type);
                    out.put("contentId", contentId);
                }
                break;
            case EntityIdContent: // Fall through
            case EntityIdCurator:
                if (json != null) value = BaseModel.readString(json, contentId);
                contentId = (String) value;
                // An id of "0" means none: contentId goes back to null and type and id stay as
                // they were. value becomes null, so nothing is put into out for this key.
                if ("0".equalsIgnoreCase(contentId)) {
                    contentId = null;
                } else {
                    stored = value;
                }
                if (contentId != null) {
                    // The deprecated contentId key gives a ContentItem and curatorId gives a
                    // CuratorItem; e.g. curatorId "7" sets contentId "7" and type CuratorItem.
                    type = field == ItemField.EntityIdContent ? ItemType.ContentItem : ItemType.CuratorItem;
                    id = buildKey();
                    if (out != null) out.put("type", type);
                }
                value = stored;
                break;
            case CarouselType:
                if (json != null) value = BaseModel.readString(json, carouselType);
                carouselType = (String) value;
                ItemType parsedType = ItemType.NA;
                if (carouselType != null) {
                    ItemType found = ItemType.byKey.get(carouselType);
                    if (found != null) parsedType = found;
                }
                // Only a carousel type that maps to Deeplink changes type; any other or unknown
                // value is just kept in carouselType.
                if (parsedType == ItemType.Deeplink) {
                    this.type = ItemType.Deeplink;
                    id = buildKey();
                }
                break;
            case Name_1: // Fall through
            case Name_2:
                if (json != null) value = BaseModel.readString(json, title);
                title = (String) value;
                break;
            case Deeplink:
                if (json != null) value = BaseModel.readString(json, deeplink);
                deeplink = (String) value;
                break;
            case DeeplinkUniversal:
                if (json != null) value = BaseModel.readString(json, universalDeepLink);
                universalDeepLink = (String) value;
                break;
            case Order:  // Fall through
            case OrderFromRecommended:
                // Both order keys land here; the rebuilt key matters for items without a content
                // id, whose key ends in the order.
                if (json != null) value = BaseModel.readInt(json, order);
                order = (Integer) value;
                id = buildKey(); // set again after order set
                break;
            case Images:
                // Without a reader, value must already be a List of ImageEntry, which replaces
                // images below.
                if (json != null) {
                    json.beginArray();
                    final List<ImageEntry> imagesTmp = new ArrayList<>();
                    value = imagesTmp;

                    while (json.hasNext()) {
                        json.beginObject();
                        String imageType = null;
                        String url = null;

                        while (json.hasNext()) {
                            String tag = json.nextName();
                            if (ItemField.ImageType.getTag().equals(tag))
                                imageType = BaseModel.readString(json, null);
                            else if (ItemField.ImageUrl.getTag().equals(tag))
                                url = BaseModel.readString(json, null);
                            else {
                                json.skipValue();
                            }
                        }

                        // A record missing imageType or url is dropped; other keys inside it are
                        // skipped.
                        if (imageType != null && url != null)
                            imagesTmp.add(new ImageEntry(url, imageType));

                        BaseModel.skipObject(json);
                    }
                    BaseModel.skipArray(json);
                }
                // clear then addAll replaces the contents in place because images is final.
                images.clear();
                images.addAll((List<ImageEntry>)value);
                break;

            case AUTO_PLAY_1:   // Fall through
            case AUTO_PLAY_2:
                if (json != null) value = BaseModel.readBoolean(json, autoPlay);
                autoPlay = (Boolean) value;
                break;
            case IMAGE_DELAY:
                if (json != null) value = BaseModel.readInt(json, imageDelay);
                imageDelay = (Integer) value;
                break;

            case SPECIAL_LABEL:
                if (json != null) value = BaseModel.readString(json, specialLabel);
                specialLabel = (String) value;
                break;
            case DETAIL:
                if (json != null) value = BaseModel.readString(json, detail);
                detail = (String) value;
                break;
            default:
                return false;
        }

        // A null value, such as the one left by a "0" entity id, is not written to out.
        if (out!=null && value!=null) out.put(field.key, value);
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append(super.toString())
                .append("{").append(type).append(",").append(carousel).append(",")
                .append(contentId).append(",").append(order).append(",").append(deeplink).append(",")
                .append(universalDeepLink)
                .append("}")
                .toString();
    }

    @Override
    public void bindExtra(Object extra) {
        // the owning carousel
        carousel = (RecommendedCarousel)extra;
    }

    /**
     * Builds type+contentId+carousel id, adds +order only when there is no content id, and
     * lowercases the result. E.g. contentId "ABC" in carousel "SpoolUp+null+null" gives
     * "<type>+abc+spoolup+null+null", while a deeplink with no content id and order 3 gives
     * "<type>+null+<carousel id>+3".
     */
    public String buildKey() {
    	JsonEntity carousel = this.carousel;
        ItemType type = this.type;
        String contentId = this.contentId;
        int order = this.order;

        if (type == null || type == ItemType.NA || carousel == null) {
            return null;
        }

        // Types with a linked class need a content id to resolve, so no key forms without one.
        if (contentId == null && type.linkedClass != null) {
            return null;
        }

        // Without a content id (deeplinks) the order is needed to keep the key unique
		if (contentId == null && order < 1) {
            return null;
        }

        return  new StringBuilder().append(type).append("+").append(contentId).append("+").append(carousel.id)
                .append(contentId == null ? "+" + order : "")
                .toString().toLowerCase();
    }

    /**
     * Raw Comparator that casts both arguments, so it only fits lists of CarouselItem. Comparing
     * orders rather than subtracting them avoids int overflow for extreme values.
     */
    public static final Comparator ORDER_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            CarouselItem carousel1 = (CarouselItem)lhs;
            CarouselItem carousel2 = (CarouselItem)rhs;
            // Items with the same order compare as 0; otherwise the lower order sorts first.
            return carousel1.order > carousel2.order ? 1 : carousel1.order < carousel2.order ? -1 : 0;
        }
    };

    @Override
    public Content getContent() {
        return resolve(Content.class);
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getText(String key) {
        for (ImageEntry image : images) {
            // The first image whose type matches key, ignoring case, wins; null when none does.
            if (image.imageType.equalsIgnoreCase(key)) return image.url;
        }
        return null;
    }


    @SuppressWarnings("unchecked")
    @Override
    public <T extends JsonEntity> T resolve(Class<T> clazz) {
        // clazz is not consulted. ContentCache is asked for a Content by contentId only when the
        // item's type links to Content; any other type gives null.
        if (Content.class.equals(type.linkedClass)) {
            return (T)ContentCache.getInstance().get(contentId, Content.class);
        }
        return null;
    }

    public JsonEntity getLinkedItem() {
        // Uses the type's own linked class rather than Content, so unlike getContent it works for
        // any linked type; null when the type has none.
        return (type.linkedClass!=null) ? ContentCache.getInstance().get(contentId, type.linkedClass) : null;
    }

    public DeepLinkData getIntegration(Resources res) {
        // Only deeplink items yield integration data, and only the deeplink field is parsed, not
        // universalDeepLink. A null result or null data gives null.
        if (type != ItemType.Deeplink) return null;
        IntegrationActivity.DeepLinkResult d = IntegrationActivity.parseDeepLink(null, Uri.parse(deeplink), res);
        if (d == null || d.getData() == null) return null;
        return d.getData();
    }
}
