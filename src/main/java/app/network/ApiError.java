package app.network;

import com.alroto.android.starzcommon.thread.ApiRequest;

import java.util.Map;

/*
    Error carrying a server error code and the details of the failed response.
 */
public interface ApiError {
    int getCode();

    Map<String, String> getProperties();

    int getStatusCode();

    /**
     * Parsed response headers; getCorrelationId reads the correlation ID from here.
     */
    ApiRequest.HeaderInfo getDetails();

    int getServerSubcode();

    String getMessage();
}
