/*
 * Fetches the content blocks for a page and then loads the content those blocks refer to. When a
 * deep link id is set, parseResponse first runs a second, skeletal BlockRequest and waits for it
 * to finish. It then parses the block array and uses collectIds, which walks pages recursively, to
 * gather the ids of banner and preview content that is missing, untyped, stale or has no parent.
 * Those ids are loaded through one ContentRequest before block positions are assigned. Parameters
 * builds the query string and takes its timestamp from the cached page block.
 */
package app.content2;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import app.activation.ContentTask;
import app.future.FutureResult;
import app.types.Channel;
import app.content.BaseModel;
import app.content.Content;
import app.content.ContentBlock;
import app.content.JsonEntity;
import app.imageloading.LocaleManager;
import app.network2.RequestQueueManager;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class BlockRequest extends ContentTask {

    /**
     * Timestamp that Parameters reports when the page block is unknown or carries Long.MAX_VALUE.
     */
    public static final int NONE = 0x00;

    /**
     * Delivers the parsed block list to a callback.
     */
    public BlockRequest(
            Context context,
            ResponseCallback<List<ContentBlock>> callback,
            Parameters parameters) {
        super(context,
                0x00, ApiRequest.getPartnerUrl(context.getResources(), R.string.url2Block),
                parameters,
                callback);
    }

    /**
     * Delivers the result into a FutureResult, which lets a caller block on future.get();
     * parseResponse uses this form for its nested request.
     */
    public BlockRequest(
            Context context, FutureResult<List<ContentBlock>> result, Parameters parameters) {
        super(context,
                0x00, ApiRequest.getPartnerUrl(context.getResources(), R.string.url2Block),
                parameters,
                result);
    }

    //--------------------------------------------------
    // ApiRequest
    //--------------------------------------------------

    @Override
    public final Object parseResponse(final String response) throws IOException {
        final JsonReader responseReader = new JsonReader(new StringReader(response));
        final Parameters parameters = (Parameters) params;
        // The nested request is built with a null deepLinkId, so it does not start a further
        // nested request. Its blocks are not merged into this result, and any failure or
        // interruption while waiting is swallowed so that parsing continues.
        if (!TextUtils.isEmpty(parameters.deepLinkId)) {
            // execute synchronously before proceeding
            final FutureResult<List<ContentBlock>> future = new FutureResult<>();
            final BlockRequest request =
                    new BlockRequest(appContext, future, new Parameters(null, null, true));
            RequestQueueManager.instance.enqueue(request);
            try {
                // Blocks the thread running this parse until the nested skeletal request
                // completes.
                future.get();
            } catch (Exception e) {
                // do nothing
            }
        }
        final ArrayList<ContentBlock> blocks = new ArrayList<>();
        // The first member's name is read and ignored, whatever it is, and its value is taken as
        // the block array.
        responseReader.beginObject();
        responseReader.nextName();
        responseReader.beginArray();
        // Stops early once the task is finished or canceled; blocks parsed before that point are
        // still processed below.
        while (responseReader.hasNext() && !finished && !isCanceled()) {
            try {
                // The skeletal flag from the parameters is passed through to the block parser.
                final ContentBlock block = JsonEntity.parseObject(
                        responseReader, ContentBlock.class, false, parameters.skeletal, null);
                if (block != null) {
                    blocks.add(block);
                }
            } catch (IllegalAccessException | InstantiationException e) {
                responseReader.skipValue();
            }
        }
        BaseModel.skipArray(responseReader);
        // Ids are gathered from every top-level block; the list is not de-duplicated, so the same
        // id can appear in the content query more than once.
        final ArrayList<Long> includes = new ArrayList<>();
        for (final ContentBlock block : blocks) {
            collectIds(block, includes);
        }
        // All missing content is requested in a single ContentRequest with one idKey parameter per
        // id; when nothing is missing, no request is made.
        if (!includes.isEmpty()) {
            final ContentRequest.QueryParams queryParams = new ContentRequest.QueryParams();
            for (final Long id : includes) {
                queryParams.addParam(ContentRequest.QueryKey.idKey, id, false);
            }
            ContentRequest.loadContent(queryParams, this.appContext, null);
        }
        ContentBlock.assignPositions(this, blocks);
        blocks.toString();
        return blocks;
    }

    @Override
    public final String getDescription() {
        return "Blocks";
    }

    @Override
    public final int getAuthType() {
        return 0x04;
    }

    @Override
    public final boolean isConditional() {
        return true;
    }

    @Override
    public final Object getRequestInfo() {
        // Appending "" turns the parameters into their toString form, or into "null" when there
        // are none.
        return params + "";
    }

    //--------------------------------------------------
    // Implementation
    //--------------------------------------------------

    public static void collectIds(final ContentBlock block, final ArrayList<Long> ids) {
        // Adds to ids the numeric ids of content that still needs loading. A Banner contributes
        // its entityId when its resolved content is null, has no type or is stale. A Preview
        // contributes each child's preview id when that child's preview content is null, has no
        // type or has no parent. A Page recurses into its ordered children, and other types
        // contribute nothing. Ids that do not parse as a long, such as an entityId of "abc", are
        // skipped.
        if (block.type == ContentBlock.BlockType.Banner) {
            final Content content = block.resolveContent(Content.class);
            if (content == null || !content.hasType() || content.isStale()) {
                try {
                    ids.add(Long.parseLong(block.entityId));
                } catch (final NumberFormatException e) {
                    block.toString();
                }
            }
        } else if (block.type == ContentBlock.BlockType.Preview) {
            for (final ContentBlock previewBlock : block.getOrderedChildren()) {
                if (!TextUtils.isEmpty(previewBlock.preview)) {
                    final Content previewContent = previewBlock.getPreviewContent();
                    if (previewContent == null ||
                            !previewContent.hasType() || previewContent.getParent() == null) {
                        try {
                            ids.add(Long.parseLong(previewBlock.preview));
                        } catch (final NumberFormatException e) {
                            Objects.toString(previewBlock.getPreviewContent());
                        }
                    }
                }
            }
        } else if (block.type == ContentBlock.BlockType.Page) {
            for (final ContentBlock pageBlock : block.getOrderedChildren()) {
                collectIds(pageBlock, ids);
            }
        }
    }

    //--------------------------------------------------
    // Parameters
    //--------------------------------------------------

    public static final class Parameters implements
            ApiRequest.SuffixSource, ApiRequest.TimestampSource {

        /**
         * Page key; it is sent as the page query value and is also used to look up the cached page
         * block for the timestamp.
         */
        public final String page;
        public final String deepLinkId;
        public final boolean skeletal;
        /**
         * Filled by callers after construction; each field's listKey is sent, comma-joined, in the
         * includes parameter.
         */
        public final ArrayList<Content.ContentField> includes;
        /**
         * Filled by callers after construction; each channel id is sent, comma-joined, in the
         * products parameter.
         */
        public final ArrayList<Channel> products;

        public Parameters(String page, String deepLinkId, boolean skeletal) {
            this.includes = new ArrayList<>();
            this.products = new ArrayList<>();
            this.page = page;
            this.deepLinkId = deepLinkId;
            this.skeletal = skeletal;
        }

        /**
         * Builds full, non-skeletal parameters for a named page without a deep link.
         */
        public static Parameters forPage(final String pageName) {
            return new Parameters(pageName, null, false);
        }

        //--------------------------------------------------
        // ApiRequest.SuffixSource / ApiRequest.TimestampSource
        //--------------------------------------------------

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public final long getTimestamp() {
            final BaseModel block = ContentBlock.BlockType.Page.findByKey(page);
            if (block == null) {
                return NONE;
            }
            final long timestamp = block.getTimestamp();
            // Long.MAX_VALUE is treated as having no usable timestamp, so NONE is returned
            // instead.
            if (timestamp < Long.MAX_VALUE) {
                return timestamp;
            }
            return NONE;
        }

        @Override
        public final String getSuffix() {
            // For page "My List", no deep link, skeletal false, language "en" and empty includes
            // and products, the result is
            // "?lang=en&page=My+List&playContents=false&skeletal=false&discovery=true". The page,
            // include keys and product ids are URL-encoded; deepLinkId is appended as it is.
            final StringBuilder query = new StringBuilder();
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run; if it did, the partly built query would be returned.
            try {
                query.append("?lang=").append(LocaleManager.instance.resolveLanguage(false).primaryTag());
                if (page != null) {
                    query.append("&page=" + URLEncoder.encode(page, "UTF-8"));
                }
                if (deepLinkId != null) {
                    query.append("&deepLinkId=").append(deepLinkId);
                }
                query.append("&playContents=false");
                query.append("&skeletal=").append(skeletal);
                if (!includes.isEmpty()) {
                    final StringBuilder includesBuilder = new StringBuilder();
                    for (final Content.ContentField field : includes) {
                        includesBuilder.append(',').append(URLEncoder.encode(field.listKey, "UTF-8"));
                    }
                    // Each entry was prefixed with a comma, so deleting the first character leaves
                    // a plain comma-separated list such as "a,b".
                    includesBuilder.delete(0, 1);
                    query.append("&includes=").append(includesBuilder);
                }
                if (!products.isEmpty()) {
                    final StringBuilder prodsBuilder = new StringBuilder();
                    for (final Channel prod : products) {
                        prodsBuilder.append(',').append(URLEncoder.encode(prod.id, "UTF-8"));
                    }
                    prodsBuilder.delete(0, 1);
                    query.append("&products=").append(prodsBuilder);
                }
                query.append("&discovery=true");
            } catch (UnsupportedEncodingException e) {
                // never mind
            }
            return query.toString();
        }

        @Override
        public final boolean equals(final Object that) {
            return ApiRequest.sameParams(this, that);
        }

        //--------------------------------------------------
        // java.lang.Object
        //--------------------------------------------------

        @Override
        public final String toString() {
            // Only page and deepLinkId appear; skeletal, includes and products are left out.
            final StringBuilder keyBuilder = new StringBuilder()
                    .append("RequestBlock.Parameters[")
                    .append(page)
                    .append(',')
                    .append(deepLinkId)
                    .append(']');
            return keyBuilder.toString();
        }

    }

}
