// Stand-in for firebase-messaging's package-private WithinAppServiceConnection, under the name the
// copied lambda uses: only its BindRequest (an intent to deliver and the task finished with it).
package com.google.firebase.messaging;

import android.content.Intent;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class i0_2 {

    private i0_2() {
    }

    public static final class a_2 {
        /** the intent to deliver to the service */
        public final Intent a;
        /** finished once the service handled the intent */
        public final TaskCompletionSource<Void> b = new TaskCompletionSource<>();

        public a_2(Intent intent) {
            this.a = intent;
        }
    }
}
