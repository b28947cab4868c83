package app.imageloading;

import ag.s_2;
import ag.z_2;

import fg.f;

import java.io.IOException;

/**
 * Proceeds with the chain's request and returns the response as received.
 */
public final class CacheControlInterceptor implements s_2 {

    @Override // s_2
    public final z_2 a(f chain) throws IOException {
        z_2 response = chain.b(chain.f);
        String cacheControl = z_2.c(response, "Cache-Control");
        if (cacheControl != null && cacheControl.contains(",must-revalidate")) {
            cacheControl.replace(",must-revalidate", "");
        }
        return response;
    }
}
