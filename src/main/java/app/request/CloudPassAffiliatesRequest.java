/*
 * Calls the CloudPass affiliate endpoint in one of two modes, set by whether an Affiliate2 is
 * given. Mode 1 fetches the affiliate list, and parseResponse turns the JSON array into distinct
 * Affiliate2 objects. Mode 2 builds its URL from the activation code and the affiliate's
 * lastToken, and parseResponse returns null for it. CloudPassModes.urlResource(mode) picks the URL
 * template, which the params then rewrite through transform and getSuffix.
 */
package app.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import app.activation.ContentTask;
import app.affiliate.CloudPassModes;
import app.content.BaseModel;
import app.content.Affiliate2;
import app.content.JsonEntity;
import app.content.UserActivation;
import app.dispatch.EnumIndex;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public final class CloudPassAffiliatesRequest extends ContentTask {

    public static final class CloudPassAffiliatesParams implements ApiRequest.SuffixSource, ApiRequest.UrlTransform, ApiRequest.RetryLimited {

        public final Affiliate2 affiliate;
        // 1: list all affiliates, 2: use the affiliate's token
        public final int mode;

        public CloudPassAffiliatesParams(Affiliate2 affiliate) {
            // The assignment sits inside the condition: a null affiliate gives mode 1, anything
            // else mode 2.
            mode = (this.affiliate = affiliate) != null ? 2 : 1;
        }

        @Override
        public final String transform(String url) {
            if (mode == 1)
                return url;
            // Mode 2 needs a UserActivation with a non-empty code, otherwise it throws with the
            // model, possibly null, in the message. Example: code ABC turns every {code} in the
            // URL into ABC.
            UserActivation ua = BaseModel.getOrCreate(null, UserActivation.class, null, false);
            if (ua == null || TextUtils.isEmpty(ua.code))
                throw new RuntimeException("DEV ERROR - No Activation Code Available " + ua);
            return url.replace("{code}", ua.code);
        }

        @Override
        public final int getRetryLimit() {
            return EnumIndex.index(mode);
        }

        @Override
        public final boolean equals(Object o_in) {
            return ApiRequest.sameParams(this, o_in);
        }

        @Override
        public final String getSuffix() {
            if (mode == 1)
                return "";
            // Example: lastToken t1 gives /t1.
            return "/" + affiliate.lastToken;
        }

    }

    public CloudPassAffiliatesRequest(Context context, ResponseCallback<List<Affiliate2>> callback, CloudPassAffiliatesParams params) {
        super(context, -1, ApiRequest.buildAuthUrl(context.getResources(), CloudPassModes.urlResource(params.mode), false), params, callback);
    }

    @Override
    public final int getAuthType() {
        return 3;
    }

    @Override
    public final String getDescription() {
        return "CloudPassAffiliates";
    }

    @Override
    public final Object getRequestInfo() {
        return null;
    }

    @Override
    public final Object parseResponse(String data) throws IOException {
        // Mode 2 does not read the body at all.
        if (((CloudPassAffiliatesParams) params).mode == 2)
            return null;
        List<Affiliate2> output = new ArrayList<>();
        JsonReader reader = new JsonReader(new StringReader(data));
        // read array
        reader.beginArray();
        while (reader.hasNext()) {
            // read object
            try {
                // An element that throws while parsing is passed over with skipValue so the loop
                // moves on. Elements equal to one already kept are dropped, so the list keeps the
                // reply's order of first appearances.
                Affiliate2 value = JsonEntity.parseObject(reader, Affiliate2.class, true, false, null);
                if (!output.contains(value))
                    output.add(value);
            } catch (Exception e) {
                reader.skipValue();
            }
        }
        BaseModel.skipArray(reader);
        reader.close();
        return output;
    }

}
