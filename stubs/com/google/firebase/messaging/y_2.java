// Stand-in for firebase-messaging's package-private SharedPreferencesQueue, under the name the
// copied lambda uses: a string queue kept in one preference, entries joined by a separator.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import java.util.ArrayDeque;

public final class y_2 {
    /** the preferences the queue is stored in */
    public final SharedPreferences a;
    /** the preference key */
    public final String b;
    /** the separator written after every entry */
    public final String c;
    /** the entries */
    public final ArrayDeque<String> d = new ArrayDeque<>();

    public y_2(SharedPreferences preferences, String key, String separator) {
        this.a = preferences;
        this.b = key;
        this.c = separator;
    }
}
