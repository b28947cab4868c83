// Stand-in for a class of the unidentified third-party HTTP SDK that se/ and network/ come from;
// not served (it looks like the Tealium 5.x tag-bridge remote command): a task known by its
// name, handed one call at a time through handle(). Callback is the call: its JSON arguments,
// and the status code and body that complete() reports back.
package se;

import org.json.JSONObject;

public abstract class NamedTask {
    /** The name the task is called by, e.g. "_config". */
    public final String name;

    public NamedTask(String name) {
        this.name = name;
    }

    /**
     * Carries out one call; the task calls complete() on it when done.
     */
    public abstract void handle(Callback callback) throws Exception;

    /**
     * One call of a task: the arguments (json) and the answer (status code and body), which
     * complete() hands to the onComplete given by the caller.
     */
    public static class Callback {
        /** The arguments of the call; never null. */
        public final JSONObject json;
        /** Run once the answer is set; may be null. */
        public final Runnable onComplete;
        public volatile int statusCode;
        public volatile String body;
        public volatile boolean completed;

        public Callback(JSONObject json, Runnable onComplete) {
            this.json = json == null ? new JSONObject() : json;
            this.onComplete = onComplete;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public void setBody(String body) {
            this.body = body;
        }

        /**
         * Marks the call done and runs onComplete.
         */
        public void complete() {
            completed = true;
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }
}
