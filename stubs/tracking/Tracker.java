// Stand-in for the TUNE marketing SDK tracker (R8 name tracking.Tracker; the SDK is not served).
// BaseTuneHelper only holds a reference; no member is called.
package tracking;

public final class Tracker {
}
