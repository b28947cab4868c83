package reporting;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

import app.content.Content;

/**
 * The app's single error reporter. Every report and tag goes to the crash reporting backend
 * (Firebase Crashlytics, through delegate) and to the log. Reports never throw: while Firebase is
 * not initialized they are only logged.
 */
public final class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    public static final ErrorReporter instance = new ErrorReporter();

    /**
     * The crash reporting backend that keys, tags and exceptions are handed to.
     */
    public final Delegate delegate = new Delegate();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return instance;
    }

    public static ErrorReporter instance() {
        return instance;
    }

    public static ErrorReporter get() {
        return instance;
    }

    /**
     * Records a non-fatal exception.
     */
    public void report(Throwable throwable) {
        Log.w(TAG, "report", throwable);
        delegate.recordException(throwable);
    }

    public void reportException(Throwable throwable) {
        report(throwable);
    }

    public void recordException(Throwable throwable) {
        report(throwable);
    }

    public void logException(Throwable throwable) {
        report(throwable);
    }

    /**
     * Attaches a key and value to every later report.
     */
    public void setTag(String key, String value) {
        delegate.setTag(key, value);
    }

    public void setCustomKey(String key, String value) {
        delegate.setTag(key, value);
    }

    /**
     * Records an error together with what was known when it happened: the error code and message,
     * the content concerned, the server's JSON answer and the caller's tag. When fatalLike is
     * set the details are also written to the crash log as one line.
     */
    public void reportError(String title, Throwable throwable, int code, String message, Content content,
                            JSONObject json, boolean fatalLike, String tag) {
        final String details = title + " code:" + code + " , message:" + message + " , tag:" + tag
                + " , content:" + content + " , json:" + json;
        if (fatalLike) {
            delegate.log(details);
        }
        report(new Exception(details, throwable));
    }

    /**
     * Hands keys, log lines and exceptions to Firebase Crashlytics. Crashlytics is only usable after
     * the default FirebaseApp exists; until then calls are logged and otherwise dropped.
     */
    public static final class Delegate {

        private FirebaseCrashlytics crashlytics() {
            try {
                return FirebaseCrashlytics.getInstance();
            } catch (RuntimeException notInitialized) {
                return null;
            }
        }

        public void setTag(String key, String value) {
            final FirebaseCrashlytics crashlytics = crashlytics();
            if (crashlytics == null) {
                Log.d(TAG, "tag " + key + "=" + value);
                return;
            }
            crashlytics.setCustomKey(key, value == null ? "null" : value);
        }

        public void log(String line) {
            final FirebaseCrashlytics crashlytics = crashlytics();
            if (crashlytics == null) {
                Log.d(TAG, line);
                return;
            }
            crashlytics.log(line);
        }

        public void recordException(Throwable throwable) {
            final FirebaseCrashlytics crashlytics = crashlytics();
            if (crashlytics != null && throwable != null) {
                crashlytics.recordException(throwable);
            }
        }
    }
}
