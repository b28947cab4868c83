/*
 * Builds, sends and parses GET requests for content items from the url2Content partner endpoint.
 * Callers describe a query with QueryParams, a map from typed QueryKey to value lists. It renders
 * itself as the URL query suffix and reports a cache timestamp taken from ContentCache.
 * withDefaults fills in the field list and the current language before the request is built.
 * parseResponse compares the query with cached items to pick the parse flags, reads the
 * playContentArray.playContents JSON array into Content objects, then binds each item tree to this
 * request and records the requested fields on it. loadContent wraps the asynchronous request in a
 * FutureResult so a thread can block for the list.
 */
package app.content2;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.JsonReader;

import com.android.volley.Request.Method;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ui.EpisodeListCallback;
import com.alroto.starzplay.android.R;

import app.activation.ContentTask;
import app.future.FutureResult;
import app.content.BaseModel;
import app.content.Content;
import app.content.Content.ContentField;
import app.content.ContentCache;
import app.content.ContentUtils;
import app.content.JsonEntity;
import app.imageloading.LocaleManager;
import app.media.DescribedItem;
import app.media.Track2;
import app.network2.RequestQueueManager;
import app.player.LanguageTag;
import reporting.ErrorReporter;
import types.ContentType;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class ContentRequest extends ContentTask
{
    @SuppressWarnings("unused")
    public static final class QueryKey<T>
    {
        /**
         * searchString and lang hold a single value. genre holds a list but repeats its name per
         * value. includes, category, id and type hold lists joined into one comma-separated
         * parameter.
         */
        public static final QueryKey<String> searchStringKey = new QueryKey<>("searchString", false, false);
        public static final QueryKey<ContentField> includesKey = new QueryKey<>("includes", true, true);
        public static final QueryKey<Track2> categoryKey = new QueryKey<>(ContentField.Category.listKey, true, true);
        public static final QueryKey<DescribedItem> genreKey = new QueryKey<>(ContentField.Genre.listKey, true, false);
        public static final QueryKey<LanguageTag> langKey = new QueryKey<>("lang", false, false);
        public static final QueryKey<Long> idKey = new QueryKey<>(ContentField.ID.listKey, true, true);
        public static final QueryKey<ContentType> typeKey = new QueryKey<>(ContentField.Type.listKey, true, true);

        /**
         * When false, adding a second distinct value to a non-empty list reports a developer error
         * and replaces the earlier values.
         */
        public final boolean acceptsList;
        public final String paramName;
        public final boolean joinValues;

        public QueryKey(String paramName, boolean acceptsList, boolean joinValues)
        {
            this.acceptsList = acceptsList;
            this.paramName = paramName;
            this.joinValues = joinValues;
        }

        @Override
        public String toString()
        {
            return paramName;
        }

        public interface QueryValue
        {
            String asQueryValue();
        }

        /**
         * Each value is URL-encoded as UTF-8, using asQueryValue when the value implements
         * QueryValue and toString otherwise; values must be non-null because getClass is called on
         * them. For values a and b, a joined key gives "k=a,b" and an unjoined key gives
         * "k=a&k=b".
         */
        public static String encodeValues(QueryKey<?> k, List<?> values)
        {
            StringBuilder oBuilder = new StringBuilder();
            String separator = "";
            for (Object v : values)
            {
                try
                {
                    String encoded = QueryValue.class.isAssignableFrom(v.getClass()) ?
                            URLEncoder.encode(((QueryValue) v).asQueryValue(), "UTF-8") :
                            URLEncoder.encode(v.toString(), "UTF-8");
                    if (k.joinValues)
                    {
                        oBuilder.append(separator).append(encoded);
                        // The separator starts empty so the first value gets no leading comma;
                        // every later value is prefixed with ",".
                        if(separator.isEmpty())
                            separator = ",";
                    }
                    else
                    {
                        // Unjoined keys write name=value pairs, and every pair after the first is
                        // prefixed with "&".
                        oBuilder.append(separator).append(k.paramName).append("=").append(encoded);
                        if(separator.isEmpty())
                            separator = "&";
                    }
                }
                catch (UnsupportedEncodingException e)
                { // never expected exception
                }
            }
            // The name is prepended once, and only when something was encoded, so an empty list
            // yields "" rather than a bare "name=".
            if (k.joinValues && oBuilder.length() > 0)
                oBuilder.insert(0, "=").insert(0, k.paramName);
            return oBuilder.toString();
        }
    }

    /**
     * fullQuery's includes list is the default field set that withDefaults applies, and the
     * reference set parseResponse compares against; briefQuery holds a shorter field list.
     */
    public static final QueryParams fullQuery;
    public static final QueryParams briefQuery;
    /**
     * Built once at class load. Every addParam here passes testOnly false except StudioId, so that
     * field is present only in debug builds.
     */
    static
    {
        QueryParams query = new QueryParams();
        query.addParam(QueryKey.includesKey, ContentField.ID, false);
        query.addParam(QueryKey.includesKey, ContentField.Type, false);
        query.addParam(QueryKey.includesKey, ContentField.TopID, false);
        query.addParam(QueryKey.includesKey, ContentField.NextID, false);
        query.addParam(QueryKey.includesKey, ContentField.PreviousID, false);
        query.addParam(QueryKey.includesKey, ContentField.Title, false);
        query.addParam(QueryKey.includesKey, ContentField.TitlePCase, false);
        query.addParam(QueryKey.includesKey, ContentField.Description, false);
        query.addParam(QueryKey.includesKey, ContentField.Order, false);
        query.addParam(QueryKey.includesKey, ContentField.SeasonNumber1, false);
        query.addParam(QueryKey.includesKey, ContentField.EpisodeCount, false);
        query.addParam(QueryKey.includesKey, ContentField.SeriesName, false);
        query.addParam(QueryKey.includesKey, ContentField.IsComingSoon, false);
        query.addParam(QueryKey.includesKey, ContentField.IsNew, false);
        query.addParam(QueryKey.includesKey, ContentField.IsFree, false);
        query.addParam(QueryKey.includesKey, ContentField.IsOriginal, false);
        query.addParam(QueryKey.includesKey, ContentField.IsDownloadable, false);
        query.addParam(QueryKey.includesKey, ContentField.IsHD, false);
        query.addParam(QueryKey.includesKey, ContentField.Country, false);
        query.addParam(QueryKey.includesKey, ContentField.Studio, false);
        // testOnly is true, so StudioId joins fullQuery only when AppUtil.isDebug is set.
        query.addParam(QueryKey.includesKey, ContentField.StudioId, true);
        query.addParam(QueryKey.includesKey, ContentField.Detail, false);
        query.addParam(QueryKey.includesKey, ContentField.Product, false);
        query.addParam(QueryKey.includesKey, ContentField.Duration1, false);
        query.addParam(QueryKey.includesKey, ContentField.CreditTime, false);
        query.addParam(QueryKey.includesKey, ContentField.ReleaseYear, false);
        query.addParam(QueryKey.includesKey, ContentField.ReleaseYearMin, false);
        query.addParam(QueryKey.includesKey, ContentField.ReleaseYearMax, false);
        query.addParam(QueryKey.includesKey, ContentField.Rating, false);
        query.addParam(QueryKey.includesKey, ContentField.RatingSystem, false);
        query.addParam(QueryKey.includesKey, ContentField.RatingRank, false);
        query.addParam(QueryKey.includesKey, ContentField.SeasonAvailableDate, false);
        query.addParam(QueryKey.includesKey, ContentField.StartDate, false);
        query.addParam(QueryKey.includesKey, ContentField.AudioType, false);
        query.addParam(QueryKey.includesKey, ContentField.Genre, false);
        query.addParam(QueryKey.includesKey, ContentField.Child, false);
        query.addParam(QueryKey.includesKey, ContentField.Preview, false);
        query.addParam(QueryKey.includesKey, ContentField.Bonus, false);
        query.addParam(QueryKey.includesKey, ContentField.Artist, false);
        query.addParam(QueryKey.includesKey, ContentField.TitleArt, false);

        fullQuery = query;

        query = new QueryParams();
        query.addParam(QueryKey.includesKey, ContentField.ID, false);
        query.addParam(QueryKey.includesKey, ContentField.Title, false);
        query.addParam(QueryKey.includesKey, ContentField.Type, false);
        query.addParam(QueryKey.includesKey, ContentField.ReleaseYear, false);
        query.addParam(QueryKey.includesKey, ContentField.ReleaseYearMin, false);
        query.addParam(QueryKey.includesKey, ContentField.ReleaseYearMax, false);
        query.addParam(QueryKey.includesKey, ContentField.Popularity, false);
        query.addParam(QueryKey.includesKey, ContentField.Product, false);
        query.addParam(QueryKey.includesKey, ContentField.EpisodeCount, false);
        query.addParam(QueryKey.includesKey, ContentField.CreditTime, false);
        query.addParam(QueryKey.includesKey, ContentField.Duration1, false);
        query.addParam(QueryKey.includesKey, ContentField.Duration2, false);
        query.addParam(QueryKey.includesKey, ContentField.IsComingSoon, false);
        query.addParam(QueryKey.includesKey, ContentField.IsNew, false);
        query.addParam(QueryKey.includesKey, ContentField.IsFree, false);
        query.addParam(QueryKey.includesKey, ContentField.Rating, false);
        query.addParam(QueryKey.includesKey, ContentField.RatingSystem, false);
        query.addParam(QueryKey.includesKey, ContentField.RatingRank, false);
        query.addParam(QueryKey.includesKey, ContentField.Genre, false);

        briefQuery = query;
    }

    /**
     * Both constructors send a GET to the url2Content partner URL and pass the query through
     * withDefaults, which changes the given QueryParams in place. This one delivers to a
     * ResponseCallback; the next delivers to a FutureResult for blocking use.
     */
    public ContentRequest(Context context, ResponseCallback<List<Content>> callback, QueryParams queryParams)
    {
        super(context, Method.GET,
                ApiRequest.getPartnerUrl(context.getResources(), R.string.url2Content),
                withDefaults(queryParams), callback);
    }

    public ContentRequest(Context context, FutureResult<List<Content>> callback, QueryParams queryParams)
    {
        super(context, Method.GET,
                ApiRequest.getPartnerUrl(context.getResources(), R.string.url2Content),
                withDefaults(queryParams), callback);
    }

    public interface ResultListener
    {
        void onResult(List<Content> res);
    }

    public interface ItemVisitor
    {
        void onItem();
    }

    /**
     * Enqueues the request and then blocks on future.get() until it completes. It returns null if
     * the future is already cancelled after enqueueing, or if waiting or the visitor throws. A
     * visitor implementing ItemVisitor gets onItem once per item; otherwise one implementing
     * ResultListener gets the whole list once.
     */
    public static List<Content> loadContent(QueryParams query, Context c, EpisodeListCallback visitor)
    {
        FutureResult<List<Content>> future = new FutureResult<>();
        long start = System.currentTimeMillis();
        ContentRequest request = new ContentRequest(c, future, query);
        RequestQueueManager.instance.enqueue(request); // request is ran async via request queue
        // Checked before blocking, so a future cancelled during enqueue returns null at once
        // without waiting.
        if (future.isCancelled())
            return null;
        try
        {
            List<Content> content = future.get(); // current thread waits for the request to finish
            // loadClock covers enqueue to result. wallClock, measured after the visitor callbacks,
            // also includes them, so execClock is the time spent in the visitor.
            long loadClock = System.currentTimeMillis() - start;
            if((Object) visitor instanceof ItemVisitor)
            {
                for(Content item : content)
                {
                    ((ItemVisitor) (Object) visitor).onItem();
                }
            }
            else if (visitor instanceof ResultListener)
            {
                ((ResultListener) visitor).onResult(content);
            }
            long wallClock = System.currentTimeMillis() - start;
            long execClock = wallClock - loadClock;
            long networkClock = request.totalDuration;
            if (content != null)
                content.size();
            DateUtils.formatElapsedTime(loadClock / 1000);
            DateUtils.formatElapsedTime(execClock / 1000);
            DateUtils.formatElapsedTime(wallClock / 1000);
            DateUtils.formatElapsedTime(networkClock / 1000);
            DateUtils.formatElapsedTime(request.startTime / 1000);
            DateUtils.formatElapsedTime((request.startTime + request.totalDuration) / 1000);
            // release is called on both the success path and the exception path, so the request is
            // freed however the load ends.
            request.release();
            return content;
        }
        catch (Exception e)
        {
            request.release();
            return null;
        }
    }



    /**
     * Adds the requested includes fields to the item's loadedFields, keeping fields recorded
     * earlier. A query with no includes clears the set instead. It recurses into children, linked
     * items and related items.
     */
    public static void attachQueryParams(Content content, QueryParams queryParams)
    {
        if(content != null)
        {
            if (content.loadedFields == null)
                content.loadedFields = new HashSet<>();
            List<ContentField> requestedKeys = queryParams.getValues(QueryKey.includesKey);
            if (requestedKeys != null && !requestedKeys.isEmpty())
                content.loadedFields.addAll(requestedKeys);
            else
                content.loadedFields.clear();

            // Children, linked items and related items are walked together so every reachable item
            // gets the same field record.
            ArrayList<Content> cList = content.getChildren();
            cList.addAll(content.getLinkedItems());
            cList.addAll(content.getRelatedItems());
            for (Content c : cList)
                attachQueryParams(c, queryParams);
        }
    }

    /**
     * A null query becomes a new QueryParams. Includes are copied from fullQuery only when the
     * query has none, so an explicit field list is kept as given. lang is always reset to the
     * current resolved language. The same object is returned after being changed.
     */
    public static QueryParams withDefaults(QueryParams query)
    {
        if(query == null)
            query = new QueryParams();

        if(query.hasValues(QueryKey.includesKey) == false)
            for (ContentField val : fullQuery.getValues(QueryKey.includesKey))
                query.addParam(QueryKey.includesKey, val, false);

        query.setLanguage();
        return query;
    }

    // Provides the min timestamp of the requested content and the query string for the request
    public static final class QueryParams implements ApiRequest.SuffixSource, ApiRequest.TimestampSource
    {
        /**
         * top and orderBy are written before any keyed values in the suffix, and only when
         * non-null.
         */
        public final Integer top;
        public final String orderBy;
        /**
         * Every accessor synchronizes on this map. getSuffix walks it in HashMap order, so
         * parameter order can differ from insertion order.
         */
        public final HashMap<QueryKey<?>, List<Object>> values = new HashMap<>();

        public QueryParams()
        {
            this(null, null);
        }

        public QueryParams(Integer top, String orderBy)
        {
            this.top = top;
            this.orderBy = orderBy;
        }

        @Override
        public boolean equals(Object o)
        {
            return ApiRequest.sameParams(this, o);
        }

        /**
         * testOnly values are dropped outside debug builds. The first value for a key creates its
         * list, and an equal value already present is not added again. For a single-value key,
         * adding to a non-empty list reports a developer error and clears it, so the newest value
         * wins: adding lang x and then lang y leaves only y.
         */
        public <T> void addParam(QueryKey<T> key, T value, boolean testOnly)
        {
            if(!testOnly || AppUtil.isDebug)
                synchronized (values)
                {
                    List<Object> list = values.get(key);
                    if(list == null)
                        values.put(key, (list = new ArrayList<>()));
                    else if(!list.isEmpty() && !key.acceptsList)
                    {
                        ErrorReporter.getInstance().report(new L.UnExpectedBehavior("DEV ERROR : Query parameter of " + key + " Does not accept list of values " + list));
                        list.clear();
                    }

                    if(!list.contains(value))
                        list.add(value);
                }
        }

        @SuppressWarnings("unchecked")
        public <T> List<T> getValues(QueryKey<T> key)
        {
            synchronized (values)
            {
                // Returns the stored list itself, not a copy, or null when the key was never
                // added; later addParam calls change what a caller holds.
                return (List<T>) values.get(key);
            }
        }

        public <T> boolean hasValues(QueryKey<T> key)
        {
            synchronized (values)
            {
                return values.get(key) != null && !values.get(key).isEmpty();
            }
        }

        /**
         * The old lang entry is removed first so the addParam below does not take the single-value
         * error path.
         */
        public void setLanguage()
        {
            QueryKey<LanguageTag> langKey = QueryKey.langKey;
            synchronized (QueryParams.this.values)
            {
                values.remove(langKey);
            }

            ContentRequest.QueryParams.this.addParam(
                    langKey, LocaleManager.instance.resolveLanguage(false), false);
        }

        /**
         * Produces "?" plus the parts joined by "&", or "" when nothing is set. For example, top
         * 10 with only lang set gives "?top=10&lang=<tag>".
         */
        @Override
        public String getSuffix()
        {
            StringBuilder oBuilder = new StringBuilder();
            String separator = "";
            if(top != null)
            {
                oBuilder.append("top=").append(top);
                separator = "&";
            }
            if(orderBy != null)
            {
                oBuilder.append(separator).append("orderby=").append(orderBy);
                if(separator.isEmpty())
                    separator = "&";
            }
            synchronized (QueryParams.this.values)
            {
                for(QueryKey<?> k : values.keySet())
                {
                    String param = QueryKey.encodeValues(k, values.get(k));
                    oBuilder.append(separator).append(param);
                    if(separator.isEmpty())
                        separator = "&";
                }
            }

            if(oBuilder.length() > 0)
                oBuilder.insert(0, "?");
            return oBuilder.toString();
        }

        /**
         * Returns the oldest timestamp among the cached items for the requested ids. It returns 0
         * when there are no ids or an empty id list, or when any id is null, missing from the
         * cache, or cached without every requested field. For example, ids 1 and 2 cached with
         * timestamps 500 and 300 give 300, but if 2 is not cached the result is 0.
         */
        @Override
        public long getTimestamp()
        {
            List<Long> ids = getValues(QueryKey.idKey);
            if (ids == null)
                return 0;
            List<ContentField> includes = getValues(QueryKey.includesKey);
            long min = Long.MAX_VALUE;
            for (Long id : ids)
            {
                Content content = id != null ? ContentCache.getInstance().get(id.toString(), Content.class) : null;
                if (content != null)
                {
                    boolean valid = includes == null || includes.isEmpty() || content.containsAllFields(includes);
                    if (valid)
                    {
                        long c = content.getTimestamp();
                        if (c < min)
                            min = c;
                    }
                    else
                        return 0;
                }
                else
                {
                    return 0;
                }
            }
            return min < Long.MAX_VALUE ? min : 0;
        }

        @Override
        public String toString()
        {
            return getSuffix();
        }
    }

    @Override
    public int getAuthType()
    {
        return 4;
    }

    @Override
    public boolean isConditional()
    {
        return true;
    }

    @Override
    public Object getRequestInfo()
    {
        return params; // QueryParams implements toString()
    }

    @Override
    public String getDescription()
    {
        return "Content";
    }

    /**
     * Builds a result from the cache alone: each requested id found in ContentCache is marked
     * finished through registerTree and added, and ids not found are skipped. Without params or
     * ids the list is empty.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object emptyResult()
    {
        QueryParams q = (QueryParams) params;
        List<Content> content = new ArrayList<>();
        Content c = null;
        List<Long> ids = q != null ? q.getValues(QueryKey.idKey) : null;
        if(q != null && ids != null)
        {
            for (Long id : ids)
            {
                if(id != null && (c = ContentCache.getInstance().get(id.toString(), Content.class)) != null)
                {
                    registerTree(c);
                    content.add(c);
                }
            }
        }

        return content;
    }

    /**
     * Walks depth-first through children only, not linked or related items as bindRequest does,
     * and calls ContentUtils.assertRequestFinished on each node.
     */
    public void registerTree(Content root)
    {
        if (root == null)
            return;
        ContentUtils.assertRequestFinished(this, root);
        for (Content c : (List<Content>) root.getChildren())
            registerTree(c);
    }


    /**
     * Two cache checks set the flags passed to JsonEntity.parseObject before the JSON is read.
     * missingFields and fetchMissingVOnly are both worked out from the query's ids and includes
     * against ContentCache.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object parseResponse(String response) throws IOException
    {
        QueryParams q = (QueryParams) params;
        boolean missingFields = false;
        if (q != null)
        {
            List<ContentField> requestedFields = q.getValues(QueryKey.includesKey);
            List<ContentField> minimalFields = fullQuery.getValues(QueryKey.includesKey);
            List<Long> ids = q.getValues(QueryKey.idKey);
            if (requestedFields != null && !requestedFields.isEmpty())
            {
                // With no ids the response can never be served wholly from the cache.
                boolean wholeResponseIsCached = ids != null;
                if(wholeResponseIsCached)
                {
                    for(Long id : ids)
                    {
                        Content content = ContentCache.getInstance().get(id.toString(), Content.class);
                        // This check uses fullQuery's field set, not the requested fields, and
                        // also rejects items that need a child refresh.
                        boolean used = content != null && !content.needsChildRefresh() && content.containsAllFields(minimalFields);
                        if(!used)
                        {
                            wholeResponseIsCached = false;
                            break;
                        }
                    }
                }

                // fields are only reported missing when the cache cannot serve the whole response
                if (!wholeResponseIsCached)
                {
                    List<ContentField> requested = q.getValues(QueryKey.includesKey);

                    List<ContentField> all = fullQuery.getValues(QueryKey.includesKey);

                    // True unless the requested includes cover every fullQuery field. For example,
                    // a query with briefQuery's list and no ids gives true, because briefQuery
                    // lacks fields such as TopID.
                    missingFields = !(requested != null && all != null && requested.containsAll(all));
                }
            }
        }

        boolean fetchMissingVOnly = false;
        if(q != null)
        {
            boolean fetchAll = shouldFetchAll();
            List<ContentField> requestedFields = q.getValues(QueryKey.includesKey);
            List<Long> ids = q.getValues(QueryKey.idKey);
            boolean hasOneId = ids != null && !ids.isEmpty();
            boolean hasSpecifiedFields = requestedFields != null && !requestedFields.isEmpty();
            boolean missingFromCache = false;
            if(hasOneId)
                for(Long id : ids)
                {
                    Content content = ContentCache.getInstance().get(id.toString(), Content.class);
                    boolean used = content != null && !content.needsChildRefresh() && content.containsAllFields(requestedFields);
                    if(!used)
                    {
                        missingFromCache = true;
                        break;
                    }
                }

            // fetchMissingVOnly is false when some id is not fully cached with the requested
            // fields, or when the query has ids, no includes and no cache timestamp; otherwise it
            // is true. For example, with id 7 cached with all requested fields and not needing a
            // refresh, and includes present, the result is true.
            fetchMissingVOnly = !((fetchAll && hasOneId && !hasSpecifiedFields) || missingFromCache);
        }

        TextUtils.isEmpty(response);
        List<Content> content = new ArrayList<>();
        JsonReader jr = new JsonReader(new StringReader(response));
        jr.beginObject();
        // The expected shape is an object whose first name is playContentArray, holding an object
        // whose first name is playContents, holding the item array. Only the first name at each
        // level is checked.
        if(jr.hasNext() && jr.nextName().equalsIgnoreCase("playContentArray") && jr.hasNext())
        {
            jr.beginObject();
            if(jr.hasNext() && jr.nextName().equalsIgnoreCase("playContents") && jr.hasNext())
            {
                jr.beginArray();
                // Parsing stops early once the task is cancelled, so a partial list can be
                // returned.
                while (jr.hasNext() && !isCanceled())
                {
                    Content c = null;
                    try
                    {
                        // An item that reflection cannot build is skipped, so the remaining items
                        // are still read.
                        c = JsonEntity.parseObject(jr, Content.class, fetchMissingVOnly, missingFields, null);
                        // Items not yet tied to a request are bound to this one along with their
                        // whole tree before their fields are recorded.
                        if(!c.hasRequest())
                            bindRequest(c);
                        attachQueryParams(c, q);
                        content.add(c);
                    }
                    catch (IllegalAccessException | InstantiationException e)
                    {
                        jr.skipValue();
                    }
                }
                BaseModel.skipArray(jr);
            }
            BaseModel.skipObject(jr);
        }
        BaseModel.skipObject(jr);
        jr.close();

        return content;
    }

    /**
     * A full fetch is wanted when the query has no cached timestamp, that is when the cache
     * cannot serve every requested id with the requested fields.
     */
    private boolean shouldFetchAll()
    {
        return !hasCacheTimestamp();
    }

    /**
     * Sets this request on the item and, recursively, on its children, linked items and related
     * items.
     */
    public void bindRequest(Content c)
    {
        if(c != null)
        {
            c.setRequest(this);
            for(Content t : (List<Content>) c.getChildren())
                bindRequest(t);
            for(Content t : c.getLinkedItems())
                bindRequest(t);
            for(Content t : c.getRelatedItems())
                bindRequest(t);
        }
    }

}
