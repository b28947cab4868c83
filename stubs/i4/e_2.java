// Stand-in for facebook-core's package-private rule-file callback of ModelManager.TaskHandler
// (R8 merged lambda i4.e_2): once the rule file is present, it hands model and file to the task.
package i4;

import com.facebook.appevents.internal.FileDownloadTask;
import com.facebook.appevents.ml.Model;

import java.io.File;

public final class e_2 implements FileDownloadTask.Callback {
    public final d_2.b_2 task;
    public final int kind;
    public final Model model;

    public e_2(d_2.b_2 task, int kind, Model model) {
        this.task = task;
        this.kind = kind;
        this.model = model;
    }

    /** Stores the model and the rule file on the task, then runs its follow-up, if any. */
    @Override
    public void onComplete(File file) {
        task.model = model;
        task.ruleFile = file;
        Runnable onPostExecute = task.onPostExecute;
        if (onPostExecute != null) {
            onPostExecute.run();
        }
    }
}
