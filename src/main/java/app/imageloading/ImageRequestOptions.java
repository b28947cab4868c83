/*
 * A subclass of the Glide options type t3.e_2 whose overrides keep the chain typed as
 * ImageRequestOptions, mostly by casting the superclass result. ImageRequestManager.u uses b to
 * turn plain options into this type before storing them. clone and e_4 share one path, m sets a
 * flag directly without calling the superclass, and z forwards to the inherited x with true.
 */
package app.imageloading;

/**
 * Request options whose chained calls return this type.
 */
public final class ImageRequestOptions extends t3.e_2 {
    @Override
    public final t3.a_2 B() {
        return (ImageRequestOptions) super.B();
    }

    @Override
    public final ImageRequestOptions b(t3.a_2<?> options) {
        // The result is cast, so ImageRequestManager.u gets an ImageRequestOptions back from new
        // ImageRequestOptions().b(options).
        return (ImageRequestOptions) super.b(options);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // clone goes through e_4, so both return the same kind of ImageRequestOptions result.
        return (ImageRequestOptions) super.e_4();
    }

    @Override
    public final t3.a_2 d() {
        return (ImageRequestOptions) super.d();
    }

    @Override
    public final t3.a_2 e_4() {
        return (ImageRequestOptions) super.e_4();
    }

    @Override
    public final t3.a_2 f(Class resourceClass) {
        return (ImageRequestOptions) super.f(resourceClass);
    }

    @Override
    public final t3.a_2 g(d3.l_2 cacheStrategy) {
        return (ImageRequestOptions) super.g(cacheStrategy);
    }

    @Override
    public final t3.a_2 i(k3.j_2 downsampleStrategy) {
        return (ImageRequestOptions) super.i(downsampleStrategy);
    }

    @Override
    public final t3.a_2 j(a3.b_2 format) {
        return (ImageRequestOptions) super.j(format);
    }

    @Override
    public final t3.a_2 m() {
        // The superclass m is not called; only t is set on this instance.
        t = true;
        return this;
    }

    @Override
    public final t3.a_2 n() {
        return (ImageRequestOptions) super.n();
    }

    @Override
    public final t3.a_2 o() {
        return (ImageRequestOptions) super.o();
    }

    @Override
    public final t3.a_2 p() {
        return (ImageRequestOptions) super.p();
    }

    @Override
    public final t3.a_2 r(int width, int height) {
        return (ImageRequestOptions) super.r(width, height);
    }

    @Override
    public final t3.a_2 s() {
        return (ImageRequestOptions) super.s();
    }

    @Override
    public final t3.a_2 u(a3.f option, Object value) {
        return (ImageRequestOptions) super.u(option, value);
    }

    @Override
    public final t3.a_2 v(w3.b_2 signature) {
        return (ImageRequestOptions) super.v(signature);
    }

    @Override
    public final t3.a_2 w(boolean skip) {
        return (ImageRequestOptions) super.w(skip);
    }

    @Override
    public final t3.a_2 z(k3.i_2 transformation) {
        // This is the same forwarding as ImageRequestBuilder.z: x with true, then a cast.
        return (ImageRequestOptions) x(transformation, true);
    }
}
