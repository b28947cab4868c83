/*
 * Fetches DRM licenses over HTTP for the player's MediaDrm. executeKeyRequest sends the key
 * request bytes to licenseUrl with fixed SOAP-style headers. executeProvisionRequest adds the
 * provisioning data to the URL and sends no body. Both go through executeLicenseRequest, which
 * follows a limited number of redirects and wraps every failure in MediaDrmCallbackException.
 */
package app.player;

import android.annotation.TargetApi;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.StatsDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import com.alroto.android.starzcommon.util.AppUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

@TargetApi(18)
public final class PlayReadyLicenseCallback implements MediaDrmCallback {
    /**
     * Static and shared by every instance; the static block fills it once, and each key request
     * sends it.
     */
    public static final HashMap HEADERS = new HashMap();
    public final HttpDataSource.Factory dataSourceFactory;
    public final String licenseUrl;

    public PlayReadyLicenseCallback(String licenseUrl, DefaultHttpDataSource.Factory factory) {
        AppUtil.describeObject(this);
        this.licenseUrl = licenseUrl;
        this.dataSourceFactory = factory;
    }

    /**
     * Opens the request through a StatsDataSource so that the last URI, response headers and byte
     * count are available for the error it throws. It returns the whole response body as bytes.
     */
    public static byte[] executeLicenseRequest(HttpDataSource.Factory factory, String url, byte[] body, HashMap headers) throws MediaDrmCallbackException {
        StatsDataSource statsDataSource = new StatsDataSource(factory.createDataSource());
        DataSpec build = new DataSpec.Builder().setUri(url).setHttpRequestHeaders(headers).setHttpMethod(2).setHttpBody(body).setFlags(1).build();
        Objects.toString(headers);
        if (body != null) {
            new String(body, StandardCharsets.UTF_8);
        }
        Objects.toString(build);
        DataSpec dataSpec = build;
        try {
            int redirectCount = 0;
            while (true) {
                // Each attempt opens a new stream on the current dataSpec; the finally block
                // closes it whether the read succeeds or not.
                DataSourceInputStream dataSourceInputStream = new DataSourceInputStream(statsDataSource, dataSpec);
                try {
                    byte[] byteArray = Util.toByteArray(dataSourceInputStream);
                    new String(byteArray, "UTF-8");
                    Objects.toString(statsDataSource.getResponseHeaders());
                    return byteArray;
                } catch (HttpDataSource.InvalidResponseCodeException e) {
                    // follow up to five temporary or permanent redirects
                    String redirectUrl = null;
                    int responseCode = e.responseCode;
                    if ((responseCode == 307 || responseCode == 308) && redirectCount < 5) {
                        Map<String, List<String>> headerFields = e.headerFields;
                        if (headerFields != null) {
                            List<String> list = headerFields.get("Location");
                            if (list != null && !list.isEmpty()) {
                                redirectUrl = list.get(0);
                            }
                        }
                    }
                    // A non-redirect code, a sixth redirect, or a redirect with no Location header
                    // rethrows the original exception to the outer catch.
                    if (redirectUrl == null) {
                        throw e;
                    }
                    redirectCount++;
                    // Only the URI changes; method, body and headers stay the same for the next
                    // attempt.
                    dataSpec = dataSpec.buildUpon().setUri(redirectUrl).build();
                } finally {
                    Util.closeQuietly(dataSourceInputStream);
                }
            }
        } catch (Exception exception) {
            if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException invalidResponseCodeException = (HttpDataSource.InvalidResponseCodeException) exception;
                Objects.toString(invalidResponseCodeException.headerFields);
                Objects.toString(invalidResponseCodeException.dataSpec);
            }
            // Every failure, including a rethrown response-code error, is reported against the
            // first DataSpec. checkNotNull throws if no URI was ever opened.
            throw new MediaDrmCallbackException(build, Assertions.checkNotNull(statsDataSource.getLastOpenedUri()), statsDataSource.getResponseHeaders(), statsDataSource.getBytesRead(), exception);
        }
    }

    @Override // com.google.android.exoplayer2.drm.MediaDrmCallback
    public final byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest keyRequest) throws MediaDrmCallbackException {
        Objects.toString(uuid);
        Objects.toString(keyRequest);
        // The key request bytes become the body, sent with the shared headers.
        return executeLicenseRequest(this.dataSourceFactory, this.licenseUrl, keyRequest.getData(), HEADERS);
    }

    @Override // com.google.android.exoplayer2.drm.MediaDrmCallback
    public final byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest provisionRequest) throws MediaDrmCallbackException {
        // The data is decoded with the platform default charset and joined with "&", so it is
        // added to the query that licenseUrl already carries.
        String url = this.licenseUrl + "&signedRequest=" + new String(provisionRequest.getData());
        Objects.toString(uuid);
        return executeLicenseRequest(this.dataSourceFactory, url, null, null);
    }

    static {
        HEADERS.put("Content-Type", "text/xml");
        HEADERS.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
    }
}
