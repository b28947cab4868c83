/*
 * Supplies the volley subdirectory of the app cache directory to a DiskBasedCache. The directory
 * is resolved from the context on the first get, and that File is reused afterward.
 */
package app.network2;

import android.content.Context;

import java.io.File;

import com.android.volley.toolbox.DiskBasedCache;

public final class CacheDirProvider implements DiskBasedCache.FileSupplier {
    public final Context context;
    public File cacheDir;

    public CacheDirProvider(Context context) {
        this.context = context;
        this.cacheDir = null;
    }

    @Override
    public final File get() {
        if (cacheDir == null) {
            cacheDir = new File(context.getCacheDir(), "volley");
        }
        return cacheDir;
    }
}
