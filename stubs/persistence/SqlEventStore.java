// Stand-in for transport-runtime's SQLiteEventStore parts that are package-private in the served
// library (the name the copied dispatcher uses): the default payload encoding, the metadata row of
// an event and the row-reading function type.
package persistence;

import com.google.android.datatransport.Encoding;

public final class SqlEventStore {
    /** the encoding of events stored without one */
    public static final Encoding DEFAULT_ENCODING = Encoding.of("proto");

    private SqlEventStore() {
    }

    /** Reads a value from a database result. */
    public interface Function<T, U> {
        U apply(T input);
    }

    /** One metadata entry of a stored event. */
    public static final class Metadata {
        public final String key;
        public final String value;

        public Metadata(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
