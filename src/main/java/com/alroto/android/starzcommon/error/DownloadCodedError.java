/*
 * Turns a download-limit JSON body into typed fields and keeps the CodedError it came from as its
 * cause; every ApiError getter delegates to that CodedError. The constructor maps errorCode to one
 * of four known constants or "NA". It splits the device list into this device and the others, and
 * rejects inconsistent payloads with IllegalArgumentException. A caller later sets candidate to
 * the device being replaced and calls buildDeviceInfo to get the parameters for a retried
 * feasibility request.
 */
package com.alroto.android.starzcommon.error;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.util.AppUtil;

import app.activation.LoaderRegistry;
import app.network.ApiError;
import app.request.DownloadFeasibilityRequest;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadCodedError extends VolleyError implements ApiError {
    public final String errorCode;
    public final int downloadCount, deviceCount;
    public final String studioName;
    public final Candidate currentDevice;
    /**
     * Raw list of Candidate entries for devices other than this one, in JSON order.
     */
    public final ArrayList otherDevices;

    /**
     * Mutable choice set from outside; buildDeviceInfo reads it.
     */
    public Candidate candidate;

    public DownloadCodedError(CodedError error, JSONObject json) throws IllegalArgumentException {
        super(null, error);
        AppUtil.describeObject(this);
        // optString gives "" for a missing key, and "" falls through to "NA".
        final String _error_tag = json.optString("errorCode");
        if ("maxAccountDownloadsExceeded".equals(_error_tag)) {
            // The field is given the string literal rather than the JSON string, so the later ==
            // comparisons against the same literals match.
            errorCode = "maxAccountDownloadsExceeded";
        } else if ("maxAccountDevicesExceeded".equals(_error_tag)) {
            errorCode = "maxAccountDevicesExceeded";
        } else if ("maxStudioDownloadsExceeded".equals(_error_tag)) {
            errorCode = "maxStudioDownloadsExceeded";
        } else if ("maxStudioDevicesExceeded".equals(_error_tag)) {
            errorCode = "maxStudioDevicesExceeded";
        } else {
            errorCode = "NA";
        }
        this.downloadCount = json.optInt("downloadCount");
        this.deviceCount = json.optInt("deviceCount");
        this.studioName = json.optString("studioName");
        // A missing or non-array "devices" leaves both device results empty.
        final JSONArray _data_json_arr = json.optJSONArray("devices");
        Candidate _you = null;
        final ArrayList _all_candidates = new ArrayList();
        if (_data_json_arr != null) {
            for (int i = 0; i < _data_json_arr.length(); i++) {
                final Candidate _candidate = new Candidate(_data_json_arr.optJSONObject(i));
                if (_candidate.deviceId != null) {
                    // An entry whose id equals this device's id from the device id loader becomes
                    // currentDevice.
                    if (_candidate.deviceId.equals(LoaderRegistry.getInstance().deviceIdLoader.getDeviceId().deviceId)) {
                        // On a duplicate match the first entry is kept, and later ones are only
                        // logged and dropped.
                        if (_you != null) {
                            this.toString();
                            _you.toString();
                            _candidate.toString();
                        } else {
                            _you = _candidate;
                        }
                    } else {
                        _all_candidates.add(_candidate);
                    }
                }
            }
        }
        currentDevice = _you;
        otherDevices = _all_candidates;

        this.toString();
        Objects.toString(currentDevice);
        Objects.toString(otherDevices);

        // Throws when both counts are 0, when a studio-level error has no studioName, or when no
        // device was parsed. Example: errorCode "maxStudioDevicesExceeded", deviceCount 3 and no
        // studioName throws.
        if ((this.deviceCount == 0 && this.downloadCount == 0)
                || (("maxStudioDevicesExceeded" == this.errorCode
                || "maxStudioDownloadsExceeded" == this.errorCode) && TextUtils.isEmpty(this.studioName))
                || (otherDevices.isEmpty() && currentDevice == null)) {
            throw new IllegalArgumentException("something off " + this + " ==> lstCandidate " + otherDevices + " , " + currentDevice);
        }
    }

    @Override
    public final int getCode() {
        // The cause set by the constructor is the CodedError, which the cast in getCodedError
        // relies on.
        return getCodedError().getCode();
    }

    @Override
    public final Map<String, String> getProperties() {
        return getCodedError().properties;
    }

    @Override
    public final int getStatusCode() {
        return getCodedError().getStatusCode();
    }

    @Override
    public final ApiRequest.HeaderInfo getDetails() {
        return getCodedError().errorType;
    }

    @Override
    public final int getServerSubcode() {
        return getCodedError().originalCode;
    }

    public final CodedError getCodedError() {
        return (CodedError) getCause();
    }

    public final DownloadFeasibilityRequest.DownloadFeasibilityParams buildDeviceInfo() {
        // Parameters are built only when the chosen candidate is set and is not this device;
        // otherwise the result is null.
        if (candidate != currentDevice && candidate != null) {
            final String deviceBeingReplaced = candidate.deviceId;
            final String studioId = candidate.studioId;
            // Account-level limits send no studio id, while studio-level limits send the
            // candidate's studioId; both name the replaced device.
            if ("maxAccountDownloadsExceeded" == this.errorCode || "maxAccountDevicesExceeded" == this.errorCode) {
                return new DownloadFeasibilityRequest.DownloadFeasibilityParams(1, null, null, deviceBeingReplaced);
            }
            return new DownloadFeasibilityRequest.DownloadFeasibilityParams(1, null, studioId, deviceBeingReplaced);
        }
        return null;
    }

    @Override
    public final String toString() {
        return "DownloadError[" + errorCode + "," + downloadCount + "," + deviceCount + "," + studioName + "]" + getCodedError().toString();
    }

    /**
     * One device entry from the payload, parcelable so it can be passed between Android
     * components. Equality and hashing use deviceId only.
     */
    public static final class Candidate implements Parcelable {

        public final String deviceId, studioId;
        public final String deviceName;
        public final int downloadCount;

        public Candidate(JSONObject json) {
            this.deviceId = json.optString("deviceId");
            this.studioId = json.optString("studioId");
            this.deviceName = json.optString("deviceName");
            this.downloadCount = json.optInt("downloadCount");
        }

        public Candidate(String deviceId, String studioId, String deviceName, int downloadCount) {
            this.deviceId = deviceId;
            this.studioId = studioId;
            this.deviceName = deviceName;
            this.downloadCount = downloadCount;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // createFromParcel reads in this same order: three strings, then the int.
            dest.writeString(this.deviceId);
            dest.writeString(this.studioId);
            dest.writeString(this.deviceName);
            dest.writeInt(this.downloadCount);
        }

        public static final Creator<Candidate> CREATOR = new Creator() {
            @Override
            public Candidate createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so the reads line up with the write
                // order in writeToParcel.
                return new Candidate(in.readString(), in.readString(), in.readString(), in.readInt());
            }

            @Override
            public Candidate[] newArray(int size) {
                return new Candidate[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Candidate candidate = (Candidate) o;
            // Two entries with the same deviceId are equal even when the other fields differ,
            // which matches hashCode.
            return this.deviceId.equals(candidate.deviceId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceId);
        }

        @Override
        public String toString() {
            return "Candidate{" +
                    "deviceId='" + deviceId + '\'' +
                    ", studioId='" + studioId + '\'' +
                    ", deviceName='" + deviceName + '\'' +
                    ", downloadCount=" + downloadCount +
                    '}';
        }
    }
}
