/*
 * Encoder for Message values, reached through the shared INSTANCE. When the class loads, ProtoTag
 * properties for field tags 1, 2 and 3 are nested around one another, each using
 * NumberEncoding.DEFAULT, and encode receives its value and context untyped.
 */
package app.collect;

import java.io.IOException;

public final class MessageSerializer implements encoding.ValueEncoder {
    public static final MessageSerializer INSTANCE = new MessageSerializer();

    // Builds the field descriptors for tags 1 to 3; the result is not kept.
    static {
        Class<ProtoTag> firstType = ProtoTag.class;
        Class<ProtoTag> secondType = ProtoTag.class;
        Class<ProtoTag> thirdType = ProtoTag.class;
        NumberEncoding numberEncoding = NumberEncoding.DEFAULT;
        androidx.fragment.app.n_2.w(helpers.PropertyHelper.withProperty(thirdType,
                android.support.v4.media.d_2.w(helpers.PropertyHelper.withProperty(secondType,
                android.support.v4.media.d_2.w(helpers.PropertyHelper.withProperty(firstType, new ProtoTagValue(1, numberEncoding)), 2, numberEncoding)), 3, numberEncoding)));
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        // Both casts throw ClassCastException unless the arguments are a Message and an
        // EncoderContext.
        Message message = (Message) obj;
        encoding.EncoderContext context = (encoding.EncoderContext) obj2;
        throw null;
    }
}
