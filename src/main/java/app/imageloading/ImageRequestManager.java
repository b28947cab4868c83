/*
 * A Glide RequestManager whose request builders are ImageRequestBuilder instances. l constructs
 * them, and the other builder-returning overrides cast the superclass result to that type. u makes
 * sure the options it stores are ImageRequestOptions. Each cast throws ClassCastException if the
 * superclass returns any other builder type.
 */
package app.imageloading;

import android.content.Context;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.io.File;

// Request manager that builds ImageRequestBuilder requests with ImageRequestOptions.
public final class ImageRequestManager extends RequestManager {

    public ImageRequestManager(
            @NonNull final Glide glide,
            @NonNull final q3.f lifecycle,
            @NonNull final q3.k_2 treeNode,
            @NonNull final Context context) {
        super(glide, lifecycle, treeNode, context);
    }


    @NonNull
    @Override
    public final RequestBuilder l(@NonNull Class resourceClass) {
        // A new builder is made on every call and tied to this manager; none is cached or reused.
        return new ImageRequestBuilder<>(a, this, resourceClass, b);
    }

    @Override
    @NonNull
    @CheckResult
    public final RequestBuilder m() {
        return (ImageRequestBuilder) super.m();
    }

    @Override
    @NonNull
    @CheckResult
    public final RequestBuilder n() {
        return (ImageRequestBuilder) super.n();
    }


    @Override
    @NonNull
    public final RequestBuilder q(@Nullable final File file) {
        return (ImageRequestBuilder) super.q(file);
    }

    @Override
    @NonNull
    public final RequestBuilder r(@Nullable final String file) {
        return (ImageRequestBuilder) super.r(file);
    }

    @Override
    @NonNull
    @CheckResult
    public final RequestBuilder p(@Nullable final h3.f requestListener) {
        return (ImageRequestBuilder) super.p(requestListener);
    }

    @Override
    public final void u(@NonNull final t3.e_2 options) {
        // plain options are copied into ImageRequestOptions so chained calls keep that type
        if(options instanceof ImageRequestOptions) {
            super.u(options);
        } else {
            // For example, a plain t3.e_2 passed here is applied onto a fresh ImageRequestOptions
            // through its b. That new object, not the caller's, is what the superclass receives.
            super.u(new ImageRequestOptions().b(options));
        }
    }
}
