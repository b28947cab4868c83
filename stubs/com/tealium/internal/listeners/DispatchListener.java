// Stand-in for the dispatch listener of the Tealium SDK (not served): told when tracked data is
// sent to the tag management service.
package com.tealium.internal.listeners;

import com.tealium.internal.data.Session;

public interface DispatchListener {
    void onDispatch(Session session);
}
