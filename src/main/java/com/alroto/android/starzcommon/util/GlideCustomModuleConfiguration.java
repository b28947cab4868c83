package com.alroto.android.starzcommon.util;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

/**
 * Image URLs that tell the HTTP cache how old a stored image may be. An image is first asked for
 * with a one-hour limit; the error fallback asks again accepting any stored copy, so artwork still
 * shows while offline.
 */
public final class GlideCustomModuleConfiguration {
    private GlideCustomModuleConfiguration() {
    }

    /**
     * A stored copy up to one hour old is used; older ones are fetched again.
     */
    public static final class CacheControlOneHourUrl extends GlideUrl {
        public CacheControlOneHourUrl(String url) {
            super(url, new LazyHeaders.Builder().addHeader("Cache-Control", "max-age=3600").build());
        }
    }

    /**
     * Any stored copy is used, however old; only an image that was never stored is fetched.
     */
    public static final class CacheControlStaleUrl extends GlideUrl {
        public CacheControlStaleUrl(String url) {
            super(url, new LazyHeaders.Builder().addHeader("Cache-Control", "max-stale=2147483647").build());
        }
    }
}
