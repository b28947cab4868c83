/*
 * Keeps the AdConfig model in step with inbox messages from the message API. A listing request
 * (any type but 2) asks for up to maxMessages messages, parses the returned array into
 * InboxMessage objects and attaches each one's config. A type 2 request targets one message by id
 * and, once answered, clears the config fields tied to that message. In both cases the AdConfig
 * instance is the result, except that a listing with no response body returns null.
 */
package app.request;

import android.content.Context;
import android.util.JsonReader;

import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.content.AdConfig;
import app.content.BaseModel;
import app.content.InboxMessage;
import app.content.JsonEntity;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Objects;

public final class MessageApiRequest extends ContentTask{

    public static final int VERSION = 0;

    /**
     * These request parameters also supply the URL suffix and the retry limit; the no-argument
     * constructor describes a listing of one message.
     */
    public static final class MessageParams implements ApiRequest.SuffixSource, ApiRequest.RetryLimited{
        public final int type;
        public final InboxMessage payload;
        public final boolean reset;
        public final boolean unDelete;
        public final int maxMessages;

        public MessageParams() {
            this.type = 1;
            this.payload = null;
            this.reset = false;
            this.unDelete = false;
            this.maxMessages = 1;
        }

        /**
         * Type 2 requests get a retry limit of 3; all other types get 0.
         */
        @Override
        public int getRetryLimit(){
            // The HTTP method (Request.Method): listing is a GET, acting on one message (type 2) a
            // DELETE.
            return type != 2 ? 0 : 3;
        }

        @Override
        public boolean equals(Object obj) {
            return ApiRequest.sameParams(this, obj);
        }

        /**
         * E.g. the defaults give "?maxMessages=1", while type 2 with payload id 42 and both flags
         * false gives "/42?unDelete=false&reset=false". Type 2 needs a non-null payload.
         */
        @Override
        public String getSuffix() {
            return (type != 2) ? "?maxMessages=" + maxMessages
                : "/" + payload.id + "?unDelete=" + unDelete + "&reset=" + reset;
        }

        @Override
        public String toString() {
            return "type" + type + "=>" + payload;
        }
    }

    public MessageApiRequest(Context context, CallbackAdapter callback, MessageParams params) {
        super(context, -1,
            ApiRequest.buildAuthUrl(context.getResources(), R.string.urlMessageAPI, false),
            params, callback);
    }

    @Override
    public boolean isCached() {
        return true;
    }

    @Override
    public int getAuthType() {
        return 1;
    }

    @Override
    public Object getRequestInfo() {
        return null;
    }

    @Override
    public String getDescription() {
        return "MessageAPI-[" + params + "]";
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        AdConfig config = BaseModel.getOrCreate(null, AdConfig.class, null, false);
        MessageParams params = (MessageParams)this.params;
        if (params.type == 2){
            InboxMessage message = params.payload;
            Objects.toString(message);
            // remove config corresponding to this message from final config
            ArrayList<AdConfig.ConfigField<?>> fields = config.selectFields(message);
            // Setting each selected field's config to null drops it from the AdConfig; the
            // response body is not read for type 2.
            if (fields != null){
                for (AdConfig.ConfigField f : fields){
                    f.config = null;    // Eliminate this config from final result
                }
                Objects.toString(message);
            }
        }else if (response != null) {
            JsonReader reader = new JsonReader(new StringReader(response));

            reader.beginArray();
            while (reader.hasNext()) {
                // A message whose class cannot be instantiated reflectively is skipped with
                // skipValue, so the rest of the array still parses.
                try {
                    InboxMessage message = JsonEntity.parseObject(reader, InboxMessage.class, false, false, null);
                    config.attachConfig(message, this);
                } catch (IllegalAccessException e) {
                    reader.skipValue();
                } catch (InstantiationException e) {
                    reader.skipValue();
                }
            }
            BaseModel.skipArray(reader);
            reader.close();
        }else return null;
        return config;
    }
}
