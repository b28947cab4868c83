/*
 * Process-wide map from string keys to BaseModel objects, reached through getInstance. keyFor
 * builds every key from a class name and a token, so put, remove and the get variants only meet
 * when they build the same string. refreshSubclasses marks the stored models of the listed classes
 * as failed and invalidates them.
 */
package app.content;

import android.content.Context;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ContentCache {
    public static ContentCache instance;
    /**
     * A ConcurrentHashMap, so concurrent puts, gets and removes need no extra locking.
     */
    public final ConcurrentHashMap<String, BaseModel> entries = new ConcurrentHashMap();

    public static String keyFor(Class class1, String paramString) {
        // For example, Content with "42" gives "app.content.Content.42".
        return class1.getName() + "." + paramString;
    }

    public static synchronized ContentCache getInstance() {
        synchronized (ContentCache.class) {
            if (instance == null)
                instance = new ContentCache();
            return instance;
        }
    }

    public final void put(BaseModel model) {
        // Keyed by the model's runtime class, so a lookup must name that same class.
        entries.put(keyFor(model.getClass(), model.getId()), model);
    }

    public final BaseModel getContent(int id) {
        BaseModel model = entries.get(keyFor(Content.class, String.valueOf(id)));
        return model;
    }

    @SuppressWarnings("unchecked")
    public final <T extends BaseModel> T get(Class<T> modelClass, String extraToken) {
        // The class name is repeated inside the token. For a class named "a.C" and token "x" the
        // key is "a.C.a.Cx", and a null token gives "a.C.a.C".
        String cacheKey = keyFor(modelClass, extraToken == null ? modelClass.getName() : modelClass.getName().concat(extraToken));
        try {
            return (T) entries.get(cacheKey);
        } catch (Throwable e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public final <T extends BaseModel> T get(String key, Class<T> modelClass) {
        String cacheKey = keyFor(modelClass, key);
        try {
            return (T) entries.get(cacheKey);
        } catch (Throwable e) {
            return null;
        }
    }

    public final void refreshSubclasses(Context context, Class<? extends BaseModel>... classes) {
        List classList = Arrays.asList(classes);
        Iterator iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Matches only the exact classes in the list; an instance of a subclass of a listed
            // class is skipped.
            if (!classList.contains(((BaseModel) entry.getValue()).getClass())) {
                continue;
            }
            ((BaseModel) entry.getValue()).failed = true;
            ((BaseModel) entry.getValue()).invalidate(context);
        }
    }


    public final void remove(JsonEntity entity) {
        entries.remove(keyFor(entity.getClass(), entity.getId()));
    }
}
