/*
 * Maps the history action codes 1 to 5 to path fragments, numeric codes and display names through
 * three parallel switches.
 */
package app.request;

/**
 * Paths, HTTP method codes and names of the play history actions
 * (1 = Get_ContinueWatching, 2 = Get, 3 = Delete, 4 = DeleteAll, 5 = Hide).
 */
public final class PlaylistUrls {

    /**
     * Delete and DeleteAll share "resumepoints"; any code outside 1-5 throws NullPointerException.
     */
    public static String getPath(int code) {
        switch (code) {
            case 1:
                return "continue";
            case 2:
                return "history";
            case 3:
                return "resumepoints";
            case 4:
                return "resumepoints";
            case 5:
                return "resumepoints/hide";
        }
        throw new NullPointerException();
    }

    /**
     * Concatenates prefix, the code in decimal and suffix; for example, ("a/", 3, "/b") gives
     * "a/3/b".
     */
    public static String buildPath(String prefix, int code, String suffix) {
        return new StringBuilder(prefix).append(code).append(suffix).toString();
    }

    /**
     * Unknown codes give the four-letter string "null", not a null reference.
     */
    public static String getActionName(int code) {
        switch (code) {
            case 1:
                return "Get_ContinueWatching";
            case 2:
                return "Get";
            case 3:
                return "Delete";
            case 4:
                return "DeleteAll";
            case 5:
                return "Hide";
        }

        return "null";
    }

    /**
     * Both reads give 0, Delete and Hide give 2, and DeleteAll gives 3; unknown codes throw
     * NullPointerException.
     */
    public static int getMethodCode(int code) {
        switch (code) {
            case 1:
            case 2:
                return 0;
            case 3:
            case 5:
                return 2;
            case 4:
                return 3;
        }
        throw new NullPointerException();
    }
}
