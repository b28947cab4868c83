/*
 * Passes each request down the OkHttp chain and returns the response it gets back. Before
 * returning, it reads the Cache-Control header and looks for a ",must-revalidate" directive.
 */
package app.imageloading;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class CacheControlInterceptor implements Interceptor {

    @Override // Interceptor
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // header returns null when the response has no Cache-Control header, hence the null check.
        String cacheControl = response.header("Cache-Control");
        if (cacheControl != null && cacheControl.contains(",must-revalidate")) {
            cacheControl.replace(",must-revalidate", "");
        }
        return response;
    }
}
