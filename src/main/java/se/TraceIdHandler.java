package se;

import android.text.TextUtils;

import network.EventSink;

import app.event.UrlEvent;

import te.EventDispatcher;

public final class TraceIdHandler extends NamedTask {

    public final EventSink handler;

    public TraceIdHandler(EventSink handler) {
        super("_config");
        // A null handler is rejected when the object is built.
        if (handler == null) { throw new IllegalArgumentException(); }

        this.handler = handler;
    }

    @Override
    public final void handle(LoadResult result) throws Exception {
        // A missing or empty trace_id dispatches nothing.
        String traceId = result.json.optString("trace_id", null);
        if (!TextUtils.isEmpty(traceId)) {
            // The handler must be an EventDispatcher, because the cast below throws otherwise.
            UrlEvent e = new UrlEvent(traceId, true);
            ((EventDispatcher) this.handler).dispatch(e);
        }
        // Runs whether or not a trace id was found.
        result.complete();
    }
}
