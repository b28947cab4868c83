/*
 * Provides the base for JSON-filled models that are shared through ContentCache by class and
 * instance key. getOrCreate looks up or creates and registers an instance. readModel drives one
 * JSON object through the subclass's readField and keeps unhandled fields as lower-cased strings
 * in extras, bracketing the parse with startUpdate and finishUpdate so that waitForUpdate callers
 * block until it ends. Freshness comes from lastUpdated, failed and cacheDuration, where
 * cacheDuration is taken from a supported ApiRequest's cache entry. Parcelling writes only the id,
 * and ModelCreator resolves that id back to the cached instance, reporting an error when none is
 * found.
 */
package app.content;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import app.activation.HomeFeeds;
import app.activation.LoaderRegistry;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import reporting.ErrorReporter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

//@formatter:off
public abstract class BaseModel implements Parcelable {
    /**
     * parseDate tries these in order and keeps the first that parses. DateFormat.parse accepts a
     * matching prefix and ignores trailing text, so the 'Z' forms must come before their plain
     * counterparts, or such strings would be read in the default zone.
     */
    public static final SimpleDateFormat[] DATE_FORMATS = new SimpleDateFormat[] {
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"), 
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    };
    
    public final String logTag = AppUtil.describeObject(this);
    /**
     * For JsonEntity subclasses this is null, so readModel skips their unknown fields and the
     * extra getters return their defaults.
     */
    public final ConcurrentHashMap<String, Object> extras = (this instanceof JsonEntity) ? null :  new ConcurrentHashMap<String, Object>();
    
    /**
     * Separates several instances of one class in ContentCache and is appended to the class name
     * in getId; null means the class's single instance.
     */
    public String instanceKey = null;
    /**
     * Milliseconds since the epoch of the last finished update; 0 means never loaded or
     * invalidated, which isStale treats as stale.
     */
    public long lastUpdated;
    /**
     * Compared against elapsed milliseconds; 0 makes isFreshWithin fall back to the caller's
     * window.
     */
    public long cacheDuration;
    public boolean inProgress = false;
    public boolean failed = false;
    /**
     * Guards inProgress and is the monitor for wait/notifyAll; it differs from the instance
     * monitor that readModel and getOrCreate hold.
     */
    public final Object lock = new Object();

    // Only the formats carrying a literal 'Z' are UTC; the others use the default zone.
    static {
        DATE_FORMATS[0].setTimeZone(TimeZone.getTimeZone("UTC"));
        DATE_FORMATS[1].setTimeZone(TimeZone.getTimeZone("UTC"));
        DATE_FORMATS[2].setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * Lookup and creation run under the class monitor, so two threads asking for the same key
     * share one cached instance. The class needs an accessible no-arg constructor, or null is
     * returned and nothing is cached.
     */
    public static <T extends BaseModel> T getOrCreate(Context context, Class<T> modelClass, String instanceKey, boolean forceReset) {
    	T modelInstance = null;
    	synchronized (modelClass) {
    		modelInstance = ContentCache.getInstance().<T>get(modelClass, instanceKey);
    		if (modelInstance == null) {
    			try {
    				modelInstance = modelClass.newInstance();
    				modelInstance.setInstanceKey(instanceKey);
    				ContentCache.getInstance().put(modelInstance);
    			} catch (InstantiationException e) {
    				modelInstance = null;
    			} catch (IllegalAccessException e) {
    				modelInstance = null;
    			}
    			if (modelInstance == null) {
    				return null;
    			}
    		}
    	}
    	// The reset runs under the instance monitor, which readModel also holds, so an invalidate
    	// cannot interleave with a parse of the same model.
    	synchronized (modelInstance) {
    		if (forceReset) {
    			modelInstance.invalidate(context);
    		}
    	}
    	return modelInstance;
    }
    
	public static BaseModel getSingleton() {
		return getOrCreate(null,  UserAccount.class, null, false);
	}
    
    public static interface Tagged {
        public String getTag();
    }
    
    /**
     * A JSON null is consumed and null returned, leaving the model's state unchanged. Otherwise
     * each name goes to readField; names it rejects go to extras or are skipped. When readField
     * throws InstantiationException or IllegalAccessException, the value is skipped and reading
     * continues with the next name.
     */
    public static <T extends BaseModel> T readModel(JsonReader reader, T model) throws IOException {
        synchronized (model) {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                model = null;
            } else {
                reader.beginObject();
                // Marks the update as running before any field changes, so waitForUpdate callers
                // block until finishUpdate.
                model.startUpdate(true);
                while (reader.hasNext()) {
                    try {
                        String name = reader.nextName();
                        if (!model.readField(reader, name)) {
                            if (model.extras != null) {
                                // For example {"promoCode": 42} is stored under "promocode" as
                                // "42"; null and empty values are not stored.
                                String value = readValueAsString(reader);
                                if (!TextUtils.isEmpty(value)) {
                                    model.extras.put(name.toLowerCase(), value);
                                }
                            } else {
                                reader.skipValue();
                            }
                        }
                    } catch (InstantiationException e) {
                        model.toString();
                        reader.skipValue();
                    } catch (IllegalAccessException e) {
                        model.toString();
                        reader.skipValue();
                    }
                }
                model.finishUpdate();
                // The loop has consumed every name, so this only closes the object with endObject.
                model.skipObject(reader);
            }
        }
        return model;
    }

    /**
     * A value with milliseconds and a trailing 'Z' is taken by the first format and read in UTC.
     * The same value without 'Z' fails the three UTC forms and is taken by the fourth in the
     * device zone. A null value or one that matches no format yields defaultValue.
     */
    public static Date parseDate(String value, Date defaultValue) {
		Date date = null;
		if (value != null) {
			for (SimpleDateFormat sdf : DATE_FORMATS) {
				boolean done = false;
				try {
					// The formats are shared statics, and SimpleDateFormat keeps mutable parse
					// state, so each parse locks its instance.
					synchronized (sdf) {
						date = sdf.parse(value);
						done = true;
					}
				} catch (ParseException e) {
				}
				if (done) {
					break;
				}
			}
		}
		return (date != null) ? date : defaultValue;
	}
    
    /**
     * The caller must already be inside an object; the remaining values are discarded before
     * endObject.
     */
    public static void skipObject(JsonReader reader) throws IOException {
        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endObject();
    }

    public static void skipArray(JsonReader reader) throws IOException {
        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endArray();
    }


    /**
     * This and the following readers consume a JSON null so the stream stays aligned, and return
     * the default in that case.
     */
    public static int readInt(JsonReader reader, int defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
        } else {
            defaultValue = reader.nextInt();
        }
        return defaultValue;
    }

    public static long readLong(JsonReader reader, long defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
        } else {
            defaultValue = reader.nextLong();
        }
        return defaultValue;
    }
    
    public static boolean readBoolean(JsonReader reader, boolean defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
        } else {
            defaultValue = reader.nextBoolean();
        }
        return defaultValue;
    }

    public static Boolean readBoxedBoolean(JsonReader reader, Boolean defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
        } else {
            defaultValue = reader.nextBoolean();
        }
        return defaultValue;
    }

    /**
     * With no reader, model itself is returned cast to Boolean, which throws ClassCastException
     * for any other type; otherwise it behaves as readBoxedBoolean.
     */
    public static Boolean readBoxedBooleanOr(JsonReader reader, Object model, Boolean defaultValue) throws IOException {
        return (reader == null) ? (Boolean)model : readBoxedBoolean(reader, defaultValue);
    }

    public static String readString(JsonReader reader, String defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
        } else {
            defaultValue = reader.nextString();
        }
        return defaultValue;
    }
    
    /**
     * Reads an array of strings into a new list, skipping null elements. A JSON null gives a copy
     * of defaultValue, so the caller may clear defaultValue afterwards.
     */
    public static List<String> readArray(JsonReader reader, List<String> defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return new ArrayList<String>(defaultValue);
        }
        ArrayList<String> values = new ArrayList<String>();
        reader.beginArray();
        while (reader.hasNext()) {
            // Null elements are dropped, so ["a", null, "b"] gives [a, b].
            String value = readString(reader, null);
            if (value != null) values.add(value);
        }
        reader.endArray();
        return values;
    }

    public static String readStringOr(JsonReader reader, Object model, String defaultValue) throws IOException {
        return (reader == null) ? (String)model : readString(reader, defaultValue);
    }

    /**
     * Converts one scalar value to text for extras. Arrays and objects are skipped and give null,
     * so readModel does not keep them. A NAME token means the caller has not consumed the field
     * name.
     */
    public static String readValueAsString(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        switch (token) {
            case NUMBER:
                // Numbers are kept in their string form, so 3.5 or 3000000000 are stored as
                // written.
                return reader.nextString();
            case BOOLEAN:
                // Gives "true" or "false", which getBooleanExtra reads back.
                return "" + reader.nextBoolean();
            case STRING:
                return reader.nextString();
            case NULL:
                reader.nextNull();
                return null;
            case NAME:
                throw new RuntimeException("DEV ERROR");
            default:
                reader.skipValue();
                return null;
        }
    }
    
    /**
     * Builds a case-insensitive, read-only map, so "UserAccount" and "useraccount" find the same
     * entry; when two keys share a tag, the later one wins.
     */
    public static <T extends Tagged> Map<String, T> indexByTag(T[] keys) {
        TreeMap<String, T> map = new TreeMap<String, T>(String.CASE_INSENSITIVE_ORDER);
        for (T key : keys) {
        	String keyTag = key.getTag();
            map.put(keyTag, key);
        }
        return Collections.<String, T>unmodifiableMap(map);
    }
    
    /**
     * Zeroing lastUpdated makes isStale and isFreshWithin report the model as needing a reload;
     * subclasses add their own clearing.
     */
    public void invalidate(Context context) {
    	lastUpdated = 0;
    }

    public void startUpdate(boolean reset) {
        synchronized (lock) {
            if (inProgress && !failed) {
                toString();
            }
            // A second start while one is running keeps the flag set; only finishUpdate clears it.
            inProgress = true;
        }
    }
    
    /**
     * Clears the flag, stamps lastUpdated and wakes every waiter; failed is left unchanged.
     */
    public void finishUpdate() {
        synchronized (lock) {
            inProgress = false;
            touch();
            lock.notifyAll();
        }
    }
    public abstract boolean readField(JsonReader reader, String elName) throws IOException, InstantiationException, IllegalAccessException ;

    @Override
    public final int describeContents() {
        return 0;
    }
    
    /**
     * A missing or empty extra gives defaultValue, and otherwise only "true" in any case gives
     * true, so "TRUE" is true and "yes" is false.
     */
    public final boolean getBooleanExtra(String name, boolean defaultValue) {
    	String inExtras = (extras != null) ? (String) extras.get(name.toLowerCase()) : null;
    	if (TextUtils.isEmpty(inExtras)) {
    		return defaultValue;
    	}
		boolean parsed = Boolean.parseBoolean(inExtras);
		if (parsed) {
			return parsed;
		}
		return inExtras.equalsIgnoreCase("true");
    }

    /**
     * The default comes first in the arguments; a value that is not an int, such as "12a", leaves
     * the default.
     */
    public final int getIntExtra(int defaultValue, String name) {
    	String inExtras = (extras != null && name != null) ? (String) extras.get(name.toLowerCase()) : null;
    	if (!TextUtils.isEmpty(inExtras)) {
    		try {
    			defaultValue = Integer.parseInt(inExtras);
    		} catch (NumberFormatException e) {
    		}
    	}
    	return defaultValue;
    }

    final public String getStringExtra(String name) {
        String inExtras = (extras != null) ? (String)extras.get(name.toLowerCase()) : null;
        // Turns each two-character backslash-n sequence into a real newline; an empty value gives
        // null.
        return (TextUtils.isEmpty(inExtras)) ? null : inExtras.replace("\\n", "\n");
    }

    public long getTimestamp() {
        // A failed model reports 0 regardless of when it was last touched.
        return (failed) ? 0 : lastUpdated;
    }
    
    @Override
    public boolean equals(Object other) {
    	// Two models are equal only when they have the same runtime class and the same getId,
    	// which means the same instanceKey.
    	if (other != null && other instanceof BaseModel) {
    		if (getClass().equals(other.getClass())) {
    			final BaseModel m2 = (BaseModel) other;
    		    return getId().equals(m2.getId());
    		}
    	}
    	return false;
    }
    
    public void setInstanceKey(String key) {
    	this.instanceKey = key;
    }
    
    /**
     * Joins the class name and key with no separator, so key "42" on UserInfo gives
     * "app.content.UserInfo42"; this is the id written to parcels.
     */
    public String getId() {
    	Class<? extends BaseModel> modelClass = getClass();
    	String valueForInstanceKey = instanceKey;
    	return (valueForInstanceKey == null) ? modelClass.getName() : modelClass.getName().concat(valueForInstanceKey);
    }

    public final boolean isStale() {
    	return (lastUpdated == 0 || failed);
	}

	public final void touch() {
        lastUpdated = System.currentTimeMillis();
    }

    /**
     * The parcel carries only the id, so restoring works only while the model is still in
     * ContentCache; otherwise null is returned after an error report.
     */
    public static final class ModelCreator<T extends BaseModel> implements Parcelable.Creator<T> {
    	public final Class<T> modelClass;
        
    	public ModelCreator(Class<T> modelClass) {
	        this.modelClass = modelClass;
        }

		@Override
        public final T createFromParcel(Parcel source) {
		    String modelId = source.readString();
		    T result = ContentCache.getInstance().<T>get(modelId, modelClass);
		    if (result == null) {
		        
		        AppConfig appConfig = LoaderRegistry.getInstance().configurationLoader.getValue();
		        ErrorReporter.getInstance().report(new L.UnExpectedBehavior(
		                "createFromParcel None Found For [" + modelId + "," + modelClass + "]" +  
		                " , Catalog:" + ((appConfig == null) ? null : (appConfig.getDisplayName() + "," + appConfig.catalogPartner 
		                        + "," + appConfig.catalogPartnerUrl)) +
		                " , thinCatalogTop?" + HomeFeeds.instance.thinTop.isEnabled() + " , thinCatalogSeason?" + HomeFeeds.instance.thinSeason.isEnabled()
		                 + SpecialExceptionHandler.describeCurrentComponents()));
            } 
		    return result;
        }

		@Override
        public final T[] newArray(int size) {
	        // Creates a typed array reflectively, because a generic T[] cannot be created
	        // directly.
	        return (T[]) Array.newInstance(modelClass, size);
        }
    }

	/**
	 * Accepts only requests that pass isRequestFinishedAndParsed. A request without a cache entry
	 * gives 0, so isFreshWithin falls back to the caller's window.
	 */
	public final void setRequestDuration(ApiRequest<?> r) {
		if (!isRequestFinishedAndParsed(r)) {
			throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + (r != null ? (r.finished + "/" + r.startedParse) : null)); 
		}
		cacheDuration = (r.cacheEntry == null) ? 0 : r.cacheEntry.ttl;
	}
	
	public final <R extends ApiRequest<?>> boolean isRequestFinishedAndParsed(R r) {
	    // True only for a non-null request that is not yet finished, has started parsing, and
	    // whose class supportsRequest accepts.
	    return r != null && !r.finished && r.startedParse && supportsRequest(r.getClass());
	}
	
	public <R extends ApiRequest<?>> boolean supportsRequest(Class<R> requestClazz) {
		// The default is false, so setRequestDuration throws for a subclass that does not override
		// this.
		return false;
	}
	
	public final void waitForUpdate() {
        synchronized (lock) {
            // Returns at once if no update is running; otherwise waits until finishUpdate
            // clears inProgress. Interrupts are swallowed.
            while (inProgress) {
                try {
                    lock.wait();
                } catch (Exception e) {
                }
            }
        }
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[singleInstance]";
	}
	
	@Override
    public final void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(getId());
    }
	
	/**
	 * With cacheDuration 0 and ms 60000, a model updated 30 s ago is fresh and one updated 90 s
	 * ago is not. With cacheDuration above 0, ms is ignored and isWithinDuration decides.
	 */
	public final boolean isFreshWithin(long ms) {
		if (isStale()) {
			return false;
		}
		return (cacheDuration > 0) ? isWithinDuration() : ((System.currentTimeMillis() - lastUpdated) < ms && lastUpdated > 0);
	}

	/**
	 * Elapsed time is never below 0, so with cacheDuration 0 this is always false.
	 */
	public boolean isWithinDuration() {
		if (isStale()) {
			return false;
		}
		return (System.currentTimeMillis() - lastUpdated) < cacheDuration && lastUpdated > 0;
	}
}
//@formatter:on
