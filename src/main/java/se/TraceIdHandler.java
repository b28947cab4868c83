/*
 * Task named _config whose handle step reads trace_id from the result json and, when it is
 * non-empty, posts a UrlEvent through the given handler, then completes the result.
 */
package se;

import android.text.TextUtils;

import me.c_2;

import app.event.UrlEvent;

import te.s_2;

public final class TraceIdHandler extends NamedTask {

    public final c_2 handler;

    public TraceIdHandler(c_2 handler) {
        super("_config");
        if (handler == null) { throw new IllegalArgumentException(); }

        this.handler = handler;
    }

    @Override
    public final void handle(NamedTask.Callback result) throws Exception {
        // A missing key gives null, which isEmpty treats like an empty id.
        String traceId = result.json.optString("trace_id", null);
        if (!TextUtils.isEmpty(traceId)) {
            UrlEvent e = new UrlEvent(traceId, true);
            ((s_2) this.handler).d(e);
        }
        result.complete();
    }
}
