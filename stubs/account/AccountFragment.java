// Stand-in for the package-private parts of datatransport's
// com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore that a copied
// lambda uses: the database-function interface and the store's wall clock.
package account;

import com.google.android.datatransport.runtime.time.Clock;

public class AccountFragment {

    /** A step run on the event store's database. */
    public interface DatabaseFunction {
        Object apply(Object database);
    }

    /** The store's wall clock. */
    public final Clock clock;

    public AccountFragment(Clock clock) {
        this.clock = clock;
    }
}
