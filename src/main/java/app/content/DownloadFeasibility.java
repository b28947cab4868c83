/*
 * Holds the result of a download-permission check parsed from an ActivationCodeRequest response.
 * readField maps each JSON key through the DownloadField tag index to one of two fields and
 * returns false for any key it does not own, leaving that key to the base model. invalidate resets
 * both fields and lastUpdated together, and isWithinDuration treats the model as stale until a
 * download flag has actually been read.
 */
package app.content;

import android.content.Context;
import android.os.Parcelable;
import android.util.JsonReader;

import com.alroto.android.starzcommon.thread.ApiRequest;

import app.request.ActivationCodeRequest;

import java.io.IOException;
import java.util.Map;

@Deprecated
public final class DownloadFeasibility extends BaseModel {

    public static final Parcelable.Creator<DownloadFeasibility> CREATOR = new ModelCreator<DownloadFeasibility>(DownloadFeasibility.class);

    /** flag to indicate whether the user has the option for downloading the video, {@code null} indicates not known */
    public Boolean downloadEnabled = null;

    /** Device ID to "bump", as read from the response */
    public String deviceIdToBump = null;

    public enum DownloadField implements Tagged {
        DownloadAllowed("isDownloadAllowed"),
        DeviceToBump("deviceIdToBump"),
        ;

        /**
         * Index from JSON key to constant, built once by indexByTag; readField resolves every
         * incoming key through it, so a new key needs only a new constant here.
         */
        public static final Map<String, DownloadField> byTag =
                BaseModel.indexByTag(DownloadField.values());

        public final String tag;

        DownloadField(final String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }

    }

    @Override
    public void finishUpdate() {
        toString();
        super.finishUpdate();
    }

    @Override
    public boolean readField(final JsonReader reader, String f) throws IOException, InstantiationException, IllegalAccessException {

        final DownloadField field = DownloadField.byTag.get(f);
        if (field == null) {
            return false;
        }

        // Each case consumes the value for its key; returning false instead tells the caller the
        // value was not consumed.
        switch (field) {

            case DownloadAllowed:
                downloadEnabled = readBoxedBoolean(reader, downloadEnabled);
                break;

            case DeviceToBump:
                deviceIdToBump = readString(reader, deviceIdToBump);
                break;

            default:
                return false;
        }
        return true;
    }

    @Override
    public void invalidate(Context context) {
        // Zeroing lastUpdated and nulling downloadEnabled both make isWithinDuration return false,
        // so the next response is required before the flag is trusted.
        lastUpdated = 0;
        downloadEnabled = null;
        deviceIdToBump = null;
    }

    @Override
    public <R extends ApiRequest<?>> boolean supportsRequest(final Class<R> requestClass) {
        return requestClass.equals(ActivationCodeRequest.class);
    }

    @Override
    public boolean isWithinDuration() {
        // A response without isDownloadAllowed leaves downloadEnabled null, and the model then
        // stays out of date even inside its time window.
        return super.isWithinDuration() && (downloadEnabled != null);
    }

    @Override
    public String toString() {
        return "DownloadFeasibility{" +
               "downloadEnabled?'" + downloadEnabled + '\'' +
               ", deviceIdToBump='" + deviceIdToBump + '\'' +
               ", super.toString ='" + super.toString() + '\'' +
               '}';
    }

}
