/*
 * Extends Glide's RequestBuilder so that each overridden chaining call hands back an
 * ImageRequestBuilder. Most overrides do this by casting the superclass result; the model,
 * thumbnail and transition setters instead write inherited fields and return this.
 * ImageRequestManager.l creates these builders, so chains started there keep the type. The methods
 * b, clone and e_4 go through D_2 and F_2 rather than their own superclass methods. Each cast
 * needs the superclass to return an ImageRequestBuilder, or it throws ClassCastException.
 */
package app.imageloading;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.alroto.android.starzcommon.util.ImageLoadListener;

import java.io.File;

/**
 * Request builder whose chained calls return this type.
 */
public final class ImageRequestBuilder<TranscodeType> extends RequestBuilder {

    public ImageRequestBuilder(
            @NonNull Glide glide,
            @NonNull RequestManager requestManager,
            @NonNull Class<TranscodeType> transcodeClass,
            @NonNull final Context context) {
        // The type parameter only constrains transcodeClass here; the superclass is extended raw,
        // so the overrides return raw RequestBuilder or t3.a_2 values.
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public final t3.a_2 B() {
        return (ImageRequestBuilder) super.B();
    }

    @Override
    public final RequestBuilder C(t3.d_2 listener) {
        // The superclass result is discarded and this is returned, so the chain stays on this
        // builder whatever C itself returns.
        super.C(listener);
        return this;
    }

    @Override
    public final RequestBuilder D_2(t3.a_2 requestOptions) {
        return (ImageRequestBuilder) super.D_2(requestOptions);
    }

    @Override
    public final RequestBuilder F_2() {
        return (ImageRequestBuilder) super.F_2();
    }

    @Override
    public final RequestBuilder K(ImageLoadListener listener) {
        return (ImageRequestBuilder) super.K(listener);
    }

    @Override
    public final RequestBuilder L(File file) {
        // L, M and N share this pattern: store the model in F, set X and return this without
        // calling the superclass. A File, a String or any Object therefore takes the same path.
        F = file;
        X = true;
        return this;
    }

    @Override
    public final RequestBuilder M(Object model) {
        F = model;
        X = true;
        return this;
    }

    @Override
    public final RequestBuilder N(String model) {
        F = model;
        X = true;
        return this;
    }

    @Override
    public final RequestBuilder P(RequestBuilder thumbnailRequest) {
        // The thumbnail request is kept as given, with no cast, so it may be any RequestBuilder
        // and not only an ImageRequestBuilder.
        H = thumbnailRequest;
        return this;
    }

    @Override
    public final RequestBuilder Q(m3.c_2 transitionOptions) {
        E = transitionOptions;
        I = false;
        return this;
    }

    // Applies the options through D_2 so that the result keeps this type.
    @Override
    public final t3.a_2 b(final t3.a_2 requestOptions) {
        return (ImageRequestBuilder) super.D_2(requestOptions);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // clone delegates to F_2, the same call e_4 makes, so both methods give the same kind of
        // result.
        return (ImageRequestBuilder) super.F_2();
    }

    @Override
    public final t3.a_2 e_4() {
        return (ImageRequestBuilder) super.F_2();
    }

    @Override
    public final t3.a_2 f(Class resourceClass) {
        return (ImageRequestBuilder) super.f(resourceClass);
    }

    @Override
    public final t3.a_2 g(d3.l_2 cacheStrategy) {
        return (ImageRequestBuilder) super.g(cacheStrategy);
    }

    @Override
    public final t3.a_2 h() {
        return (ImageRequestBuilder) super.h();
    }

    @Override
    public final t3.a_2 i(k3.j_2 downsampleStrategy) {
        return (ImageRequestBuilder) super.i(downsampleStrategy);
    }

    @Override
    public final t3.a_2 n() {
        return (ImageRequestBuilder) super.n();
    }

    @Override
    public final t3.a_2 o() {
        return (ImageRequestBuilder) super.o();
    }

    @Override
    public final t3.a_2 p() {
        return (ImageRequestBuilder) super.p();
    }

    @Override
    public final t3.a_2 r(int width, int height) {
        return (ImageRequestBuilder) super.r(width, height);
    }

    @Override
    public final t3.a_2 s() {
        return (ImageRequestBuilder) super.s();
    }

    @Override
    public final t3.a_2 u(a3.f option, Object value) {
        return (ImageRequestBuilder) super.u(option, value);
    }

    @Override
    public final t3.a_2 v(w3.b_2 transformation) {
        return (ImageRequestBuilder) super.v(transformation);
    }

    @Override
    public final t3.a_2 w(boolean skip) {
        return (ImageRequestBuilder) super.w(skip);
    }

    @Override
    public final t3.a_2 z(k3.i_2 transformation) {
        // z forwards to the inherited x with true as its second argument, then casts the result
        // like the other overrides.
        return (ImageRequestBuilder) x(transformation, true);
    }
}
