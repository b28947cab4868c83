// Stand-in for facebook-core's package-private on-device model task holder (ModelManager.TaskHandler,
// R8 name i4.d_2.b_2). Only the members the copied model-download code reads and writes.
package i4;

import com.facebook.appevents.ml.Model;

import java.io.File;

public final class d_2 {
    private d_2() {
    }

    /** One model task: its use case, the link of its rule file and its version. */
    public static final class b_2 {
        /** The use case the model serves. */
        public String a;
        /** Where the rule file is downloaded from; null when there is none. */
        public String c;
        /** The model version, part of the rule file's name. */
        public int d;
        /** The model built for the task, once loaded. */
        public Model model;
        /** The rule file of the task, once present. */
        public File ruleFile;
        /** Runs after the model and rule file are set; may be null. */
        public Runnable onPostExecute;
    }
}
