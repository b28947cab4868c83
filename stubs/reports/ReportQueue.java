// Stand-in for firebase-crashlytics' package-private internal.send.ReportQueue (the name the copied
// dispatcher uses): only the transport its crash reports are sent through.
package reports;

import com.google.android.datatransport.Transport;
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

public final class ReportQueue {
    public final Transport<CrashlyticsReport> transport;

    public ReportQueue(Transport<CrashlyticsReport> transport) {
        this.transport = transport;
    }
}
