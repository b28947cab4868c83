/*
 * A recommendation carousel entity whose key encodes its RecommendationType tag, an optional
 * content id and an optional index. RecommendationType.getOrCreate builds that key, and getType
 * decodes it again. readFieldFrom fills the settings from JSON through CarouselField, while
 * CarouselItem instances add themselves to items during their own finishUpdate; every access to
 * items here locks that list. finishUpdate then sorts the items by order, descending for
 * Recommendation and MoreLike and ascending otherwise. fetch resets a cached carousel once a
 * request for it has finished and been parsed.
 */
package app.content;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import app.content2.RecommenderRequest;
import types.ContentType;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.PlaybackRequest;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RecommendedCarousel extends JsonEntity {

	public final static Parcelable.Creator<RecommendedCarousel> CREATOR = new BaseModel.ModelCreator<>(RecommendedCarousel.class);

    public String spoolUpType;
    public String attributionToken;

    public boolean autoPlay;
    /**
     * invalidate puts this back to -1, its starting value.
     */
    public int imageDelay = -1;
    /**
     * Dropped by invalidate along with the items.
     */
    public Content content;
    
    /**
     * Filled by the CarouselItems themselves and guarded by its own monitor, which
     * CarouselItem.finishUpdate also takes. Outside code reads it through getItems.
     */
    public final ArrayList<CarouselItem> items = new ArrayList<>();

    public RecommendedCarousel() {
    }
	
	// parse helpers
    public enum CarouselField implements BaseModel.Tagged {
        Name("name"),
        SpoolUpType("spoolUpType"),

        IsAutoPlay("isAutoPlayActive"), ContentTypeToPlay("contentType"),
        ImageDelay("imageDelayDuration"),
        AttributionToken("attributionToken");

        public final String key;
        CarouselField(String key) { this.key = key; }
        @Override public String getTag() { return key; };
        public static final Map<String, CarouselField> byKey = BaseModel.indexByTag(values());
    }

    @Override
    public boolean readFieldFrom(String key, final JsonReader json, Object value, final HashMap out, boolean add, boolean reload) throws IOException, InstantiationException, IllegalAccessException {
        CarouselField field = CarouselField.byKey.get(key);
        if (field == null) {
            return false;
        }

        switch (field) {
            case Name:
                // A name key overwrites the id built by getOrCreate. getType only recognises the
                // carousel while the id still starts with a tag followed by '+'.
                if (json != null) value = BaseModel.readString(json, id);
                id = (String) value;
                break;
            case SpoolUpType:
                if (json != null) value = BaseModel.readString(json, spoolUpType);
                spoolUpType = (String) value;
                break;
            case IsAutoPlay:
                if (json != null) value = BaseModel.readBoolean(json, autoPlay);
                autoPlay = (Boolean) value;
                break;

            case ContentTypeToPlay:
                // out still receives the parsed ContentType under the contentType key.
                if (json != null) value = ContentType.fromTag(BaseModel.readString(json, null));
                if (value != null && value != ContentType.NA) {
                    ContentType contentType = (ContentType) value;
                }
                break;
            case ImageDelay:
                if (json != null) value = BaseModel.readInt(json, imageDelay);
                imageDelay = (Integer) value;
                break;
            case AttributionToken:
                if (json != null) value = BaseModel.readString(json, attributionToken);
                attributionToken = (String) value;
                break;
            default: return false;
        }
        // out receives the key even when the value is null.
        if (out != null) out.put(field.key, value);
        return true;
    }

    @Override
    public void finishUpdate() {
        super.finishUpdate();

        synchronized (items) {
            // The sort is stable, so items with equal order keep the order they were added in.
            // E.g. orders 1, 3, 2 become 3, 2, 1 for Recommendation, and 1, 2, 3 for SpoolUp,
            // Carousel or an id with no recognised type.
            items.trimToSize();
            if (getType() == RecommendationType.Recommendation || getType() == RecommendationType.MoreLike) {
                Collections.sort(items, Collections.reverseOrder(CarouselItem.ORDER_COMPARATOR));
            } else {
                Collections.sort(items, CarouselItem.ORDER_COMPARATOR);
            }
        }
    }

    @Override
    public void invalidate(Context context) {
        // The id is kept, so the carousel stays under the same cache key while its items, content
        // and delay are dropped.
        lastUpdated = 0L;
        
        synchronized (items) {
        	items.clear();
        }
        
        content = null;

        imageDelay = -1;
    }
    
    @Override
    public <R extends ApiRequest<?>> boolean supportsRequest(Class<R> clazz) {
    	// Only recommender and playback requests may target this entity.
    	return clazz.equals(RecommenderRequest.class) || clazz.equals(PlaybackRequest.class);
    }

    @Override
    public String getName() {
        return id;
    }

    public ArrayList<CarouselItem> getItems() {
        synchronized (items) {
            // A copy taken under the lock, so callers can iterate while parsing adds or sorts
            // items.
            return new ArrayList<>(items);
        }
    }

    /**
     * Same copy as getItems, typed for the feeds and rows that hold carousel items under their own
     * element type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public <T> List<T> copyItems() {
        // The elements stay CarouselItem at runtime, so a mismatched T fails only where an element
        // is used.
        return (List<T>) (List) getItems();
    }

    public RecommendationType getType() {
    	// Returns the first type whose tag plus '+' prefixes the id, matched case-sensitively.
    	// Gives null when id is null or no tag matches, e.g. an id set from a name field without
    	// such a prefix.
    	String id = this.id;
    	if (id != null) {
    		for (RecommendationType t : RecommendationType.values()) {
    			if (id.startsWith(t.tag + "+")) {
    				return t;
    			}
    		}
    	}
    	return null;
    }

    public enum RecommendationType {
    	// tag              resId                                   hasIndex   hasContent
    	Recommendation	("Recommendation",	R.string.urlRecommenderRecommendations, false, 		false), 
    	MoreLike		("MoreLike",		R.string.urlRecommenderRecommendations, false, 		true), 
    	SpoolUp			("SpoolUp", 		R.string.urlRecommenderSpoolUpCarousel, false, 		false), 
        Carousel		("Personalized", 	R.string.urlRecommenderCarousel, 		true, 		false);
    	
        final public String tag;
        /**
         * Format resource for the title; getTitle swaps in url2Recommender when the configured
         * urls differ.
         */
        final public int titleRes;
        final public boolean hasContent;
        final public boolean hasIndex;
        RecommendationType(String tag, int titleRes, boolean hasIndex, boolean hasContent) {
        	this.tag = tag;
        	this.titleRes = titleRes;
        	this.hasIndex = hasIndex;
        	this.hasContent = hasContent;
        }
        
        // The content only counts for types with hasContent, the index only for types with hasIndex
        public <R extends ApiRequest<?>> RecommendedCarousel fetch(R request, Content content, Integer index) {
        	RecommendedCarousel c = getOrCreate(content, index);
        	// Only a request that has already finished and been parsed may reuse the carousel: it
        	// is emptied, its failure flag cleared and touched, and the request's duration
        	// recorded. Any other state throws.
        	if (c.isRequestFinishedAndParsed(request)) { 
	        	// invalidate does not use its context, so null is accepted.
	        	c.invalidate(null);
	        	c.failed = false;
	        	c.touch();
	        	
	        	c.setRequestDuration(request);        		
        	}else {
        		throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? "+(request!=null? request.finished + "/" + request.startedParse : null));
        	}
        	
        	request.toString();
        	c.isWithinDuration();
        	return c;
        }
        
        public RecommendedCarousel getOrCreate(Content content, Integer index) {
        	String contentString;
        	if (content == null || (!hasContent)) {
        		contentString = "null";
        	}else {
        		contentString = content.id;
        	}

        	String indexString;
        	if (index == null || (!hasIndex)) {
        		indexString = "null";
        	}else {
        		indexString = String.valueOf(index);
        	}
        	
         	// E.g. MoreLike with content "c1" and index 4 gives MoreLike+c1+null because MoreLike
         	// has no index, and Carousel with index 2 gives Personalized+null+2.
         	String key = tag + "+" + contentString + "+" + indexString;
        	try {
            	return JsonEntity.getOrCreate(key, RecommendedCarousel.class, null, false);
        	} catch (Exception e) {
        		return null;
        	}
        }
        
        public String getTitle(Resources res) {        	
        	AppConfig appConfig = BaseModel.getOrCreate(null, AppConfig.class, null, false);
        	String url;

        	int titleRes = this.titleRes;
        	// allSame holds when baseUrl is set and the image and recommender urls either both
        	// equal it, ignoring case, or are both empty. E.g. baseUrl A with an empty imageUrl
        	// and recommenderUrl B is not allSame, so SpoolUp shows B.
        	boolean allSame = (!TextUtils.isEmpty(appConfig.baseUrl) && 
        			(	(   appConfig.baseUrl.equalsIgnoreCase(appConfig.imageUrl) 
        	        &&  appConfig.baseUrl.equalsIgnoreCase(appConfig.recommenderUrl)) 
    				||
    				(   TextUtils.isEmpty(appConfig.imageUrl) 
    				&&  TextUtils.isEmpty(appConfig.recommenderUrl))));
        	if (allSame) {
        		url = appConfig.baseUrl;
        	}else {
	        		// With differing urls every type uses url2Recommender, with the url picked per
	        		// type below.
	        		titleRes = R.string.url2Recommender;
		        	switch (this) {
		        	case Recommendation:
		        	case MoreLike:
		        		url = appConfig.baseUrl;
		        		break;
		        	case SpoolUp:
		        		url = appConfig.recommenderUrl;
		        		break;
		        	case Carousel:
		        		url = appConfig.imageUrl;
		        		break;
		        	default:
		        		url = "";
		        	}
        	}
        	// The format arguments are the chosen url, the config display name and the default
        	// recommender version string.
        	return res.getString(titleRes, url, appConfig.getDisplayName(), res.getString(R.string.default_recommender_version));
        }
    }
}
