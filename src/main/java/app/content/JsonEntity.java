/*
 * Base for JSON-parsed entities that are shared through ContentCache by id and class, so repeated
 * parses of one id yield one live instance. parseObject reads fields into a fresh instance only
 * until its id is known. It then registers that instance, or switches to the cached one, replays
 * the early fields onto it through applyDeferred, and reads the rest under its lock between
 * startUpdate and finishUpdate. getOrCreate, readFromJson and merge look up or create entities by
 * id without a full body, and getOrCreate and readFromJson flag new ones failed. Subclasses supply
 * readFieldFrom and getName.
 */
package app.content;

import android.util.JsonReader;
import android.util.JsonToken;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.util.AppUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class JsonEntity extends BaseModel {
    public String id = null;
    public BaseModel[] parts;
    public long numericId = -1;
    /**
     * Prefix number per class. OrderedContent, PlaybackProgress, DownloadItem and ScoredContent
     * reuse Content's number.
     */
    public static final Map<Class<? extends JsonEntity>, Long> typeIds;

    /**
     * Builds an entity whose id is the parts' ids joined with "+", so parts "12" and "7" give
     * "12+7". Any cached entity with that id is returned instead, and the new one is discarded. At
     * least one model is required. Locking on the class object serializes lookup and insert with
     * the other cache methods, which lock the same object.
     */
    public static <T extends JsonEntity> T merge(Class<T> entityClass, BaseModel... models) throws IOException, InstantiationException, IllegalAccessException {
        T entity = entityClass.newInstance();
        entity.parts = models;
        StringBuilder builder = new StringBuilder(models[0].getId());
        for (int i = 1; i < entity.parts.length; i++) {
            builder.append("+" + entity.parts[i].getId());
        }
        entity.id = builder.toString();
        String id = entity.getId();
        if (id == null) {
            entityClass.toString();
            throw new InstantiationException("BACKEND DEV FATALLY BAD DESIGN, MERGED FIELDS WAS ORDERED , THEN NOT ORDERED , THEN NOW MOREOVER IT IS UNEXPECTED ORDER, ......");
        }
        synchronized (entityClass) {
            T cached = ContentCache.getInstance().get(id, entityClass);
            if (cached != null) {
                return cached;
            }
            entityClass.toString();
            if (cached == null) {
                ContentCache.getInstance().put(entity);
                cached = entity;
            } else {
                entityClass.toString();
                cached.toString();
            }
            return cached;
        }
    }

    /**
     * A null id returns null. Otherwise it returns the cached entity, or null when lookupOnly is
     * set. Failing both, it caches a new instance carrying only the id and bound to extra. That
     * instance is flagged failed so a later parseObject refills it even with useCache.
     */
    public static <T extends JsonEntity> T getOrCreate(String id, Class<T> entityClass, Object extra, boolean lookupOnly) throws IOException, InstantiationException, IllegalAccessException {
        if (id != null) {
            synchronized (entityClass) {
                T cached = ContentCache.getInstance().get(id, entityClass);
                if (cached != null) {
                    return cached;
                }
                if (lookupOnly) {
                    return null;
                }
                T entity = entityClass.newInstance();
                entity.id = id;
                entity.failed = true;
                if (extra != null) {
                    entity.bindExtra(extra);
                }
                ContentCache.getInstance().put(entity);
                return entity;
            }
        }
        return null;
    }

    /**
     * Reads one JSON object and returns the shared instance for its id. useCache lets a cached,
     * non-failed instance be returned without reading further. failed is stored on the updated
     * instance and forwarded to readFieldFrom. The reader must sit at the object's start.
     */
    public static <T extends JsonEntity> T parseObject(JsonReader jsonReader, Class<T> entityClass, boolean useCache, boolean failed, Object extra) throws IOException, InstantiationException, IllegalAccessException {
        T cached;
        boolean skipped;
        T entity = entityClass.newInstance();
        entity.bindExtra(extra);
        HashMap map = new HashMap();
        jsonReader.beginObject();
        String id = null;
        // Read fields until the id is known; later fields go to the cached instance.
        while (jsonReader.hasNext()) {
            // The id check comes before each read, so the loop stops right after the field that
            // produced the id. For {"title":…,"id":"5","x":…}, title and id go to the fresh entity
            // and map, and x is left for later.
            if (id != null) {
                break;
            }
            if (!entity.readFieldFrom(jsonReader.nextName(), jsonReader, null, map, useCache, failed)) {
                jsonReader.skipValue();
            }
            id = entity.getId();
        }
        // Without an id nothing can be cached. The fresh entity is returned only when extra is a
        // JsonEntity whose own id is null. In every other case the result is null.
        if (id == null) {
            if (extra == null || !(extra instanceof JsonEntity)) {
                entityClass.toString();
                skipObject(jsonReader);
                return null;
            }
            if (((JsonEntity) extra).getId() == null) {
                skipObject(jsonReader);
                return entity;
            }
            entityClass.toString();
            extra.toString();
            entity.toString();
            skipObject(jsonReader);
            return null;
        }
        // Under the class lock this call takes the update when nothing is cached (the fresh entity
        // is then cached), when useCache is false, or when the cached copy is failed. startUpdate
        // learns whether an existing instance is being refreshed. Otherwise the rest of the object
        // is skipped and the cached instance is returned after waitForUpdate.
        synchronized (entityClass) {
            cached = ContentCache.getInstance().get(id, entityClass);
            skipped = true;
            if (cached == null || !useCache || cached.failed) {
                entityClass.toString();
                if (cached == null) {
                    ContentCache.getInstance().put(entity);
                    cached = entity;
                } else {
                    entityClass.toString();
                    cached.toString();
                }
                cached.failed = failed;
                cached.startUpdate(cached != entity);
                skipped = false;
            } else {
                skipObject(jsonReader);
            }
        }
        if (skipped) {
            cached.waitForUpdate();
            return cached;
        }
        synchronized (cached) {
            try {
            cached.bindExtra(extra);
            // Early fields landed in the throwaway entity, so they are replayed onto the cached
            // one. When the fresh entity was itself cached they are already in place.
            if (cached != entity) {
                cached.applyDeferred(map);
            }
            while (jsonReader.hasNext()) {
                if (!cached.readFieldFrom(jsonReader.nextName(), jsonReader, null, null, useCache, failed)) {
                    jsonReader.skipValue();
                }
            }
            } finally {
                // In finally so the update started above is closed even when a field read throws.
                cached.finishUpdate();
            }
            skipObject(jsonReader);
        }
        return cached;
    }

    /**
     * Returns null for a JSON null. Each element goes through parseObject. An entity with an id is
     * added once, because repeated ids come back as the same cached instance. Id-less results are
     * all kept, and null results are dropped. Reflection failures drop that element, and
     * IOException propagates.
     */
    public static ArrayList parseList(JsonReader jsonReader, Class entityClass, boolean useCache, boolean failed, Object extra) throws IOException {
        ArrayList entities = new ArrayList();
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.skipValue();
            return null;
        }
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            try {
                JsonEntity parsed = parseObject(jsonReader, entityClass, useCache, failed, extra);
                if (parsed != null) {
                    if (parsed.getId() == null) {
                        entities.add(parsed);
                    } else if (!entities.contains(parsed)) {
                        entities.add(parsed);
                    }
                }
            } catch (IllegalAccessException | InstantiationException ignored) {
            }
        }
        skipArray(jsonReader);
        return entities;
    }

    public void bindExtra(Object extra) {
    }

    @Override
    public final boolean readField(JsonReader jsonReader, String fieldName) throws IOException, InstantiationException, IllegalAccessException {
        return readFieldFrom(fieldName, jsonReader, null, null, true, false);
    }

    @Override
    public final void setInstanceKey(String instanceKey) {
        if (AppUtil.isDebug) {
            throw new RuntimeException("DEV ERROR - NOT SUPPORTED");
        }
    }

    @Override
    public String getId() {
        return this.id;
    }

    /**
     * Passes each saved value as obj with a null reader, so readFieldFrom assigns it without
     * parsing. HashMap order decides the replay order.
     */
    public final void applyDeferred(HashMap map) throws IOException, InstantiationException, IllegalAccessException {
        for (String fieldName : (Set<String>) map.keySet()) {
            readFieldFrom(fieldName, null, map.get(fieldName), null, true, false);
        }
    }

    /**
     * Reads one field with useCache false, but only when isRequestFinishedAndParsed holds.
     * Otherwise it throws, reporting the request's finished and startedParse flags.
     */
    public final boolean parseDuringRequest(ApiRequest apiRequest, String fieldName, JsonReader jsonReader) throws IOException, InstantiationException, IllegalAccessException {
        if (isRequestFinishedAndParsed(apiRequest)) {
            return readFieldFrom(fieldName, jsonReader, null, null, false, false);
        }
        throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + (apiRequest != null ? apiRequest.finished + "/" + apiRequest.startedParse : null));
    }

    /**
     * Computed while numericId is not positive, by parsing the id with every "+" removed, so
     * "12+7" gives 127. Classes without a typeIds entry get -1. A non-numeric id throws
     * NumberFormatException.
     */
    public final long getNumericId() {
        if (this.numericId <= 0 && getId() != null) {
            Long typeId = typeIds.get(getClass());
            if (typeId == null) {
                return -1L;
            }
            this.numericId = Long.parseLong(getId().replace("+", ""));
            Long.parseLong(typeId + getId().replace("+", ""));
        }
        return this.numericId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + "]";
    }

    static {
        HashMap map = new HashMap();
        map.put(Affiliate.class, 11L);
        map.put(Artist.class, 12L);
        map.put(Content.class, 13L);
        map.put(MediaItem2.class, 14L);
        map.put(PromotedLink.class, 15L);
        map.put(ContentCollection.class, 16L);
        map.put(ArtistCredit.class, 17L);
        map.put(ArtistEntry.class, 18L);
        map.put(OrderedContent.class, map.get(Content.class));
        map.put(PlaybackProgress.class, map.get(Content.class));
        map.put(DownloadItem.class, map.get(Content.class));
        map.put(ScoredContent.class, map.get(Content.class));
        map.put(Carousel.class, 19L);
        map.put(EntityCard.class, 20L);
        map.put(ContentBlock.class, 21L);
        typeIds = Collections.unmodifiableMap(map);
    }

    /**
     * Reads a single field into a fresh instance to learn an id. It returns the cached entity, or
     * null when lookupOnly is set, or else caches the fresh one flagged failed. An unrecognized
     * field or a null id throws InstantiationException.
     */
    public static JsonEntity readFromJson(JsonReader jsonReader, Class entityClass, String fieldName, boolean lookupOnly) throws IOException, InstantiationException, IllegalAccessException {
        JsonEntity entity = (JsonEntity) entityClass.newInstance();
        if (entity.readFieldFrom(fieldName, jsonReader, null, new HashMap(), true, false)) {
            String id = entity.getId();
            if (id != null) {
                synchronized (entityClass) {
                    JsonEntity cached = (JsonEntity) ContentCache.getInstance().get(id, entityClass);
                    if (cached != null) {
                        return cached;
                    }
                    if (lookupOnly) {
                        return null;
                    }
                    entityClass.toString();
                    entity.failed = true;
                    ContentCache.getInstance().put(entity);
                    return entity;
                }
            }
            entityClass.toString();
            throw new InstantiationException("BACKEND DEV FATALLY BAD DESIGN, MERGED FIELDS WAS ORDERED , THEN NOT ORDERED , THEN NOW MOREOVER IT IS UNEXPECTED ORDER, ......");
        }
        throw new InstantiationException("BACKEND DEV FATALLY BAD DESIGN, MERGED FIELDS WAS ORDERED , THEN NOT ORDERED , THEN NOW MOREOVER IT IS UNEXPECTED ORDER, ......");
    }

    public abstract String getName();

    /**
     * Callers rely on this contract: read from jsonReader when it is non-null, otherwise assign
     * value. Record the value into map when map is non-null. Return false for unknown names so the
     * caller skips the value.
     */
    public abstract boolean readFieldFrom(String fieldName, JsonReader jsonReader, Object value, HashMap<String, Object> map, boolean useCache, boolean failed) throws IOException, InstantiationException, IllegalAccessException;
}
