// Stand-in for the Facebook SDK's list-mapping helper interface (Utility.Mapper of older SDKs);
// facebook-core 13.2.0 no longer has it. Only the interface the copied share lambda implements.
package mapping;

public final class ListUtils {
    private ListUtils() {
    }

    /** Maps one item to another value. */
    public interface Mapper<T, K> {
        K map(T item);
    }
}
