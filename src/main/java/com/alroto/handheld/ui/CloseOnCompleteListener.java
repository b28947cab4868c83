/*
 * Completion listener for a barcode scan task that closes the analyzed camera frame on success and
 * on failure alike, so CameraX can hand the analyzer its next frame.
 */
package com.alroto.handheld.ui;

import java.util.List;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

//
// Closes the image once the task has completed.
//
public final class CloseOnCompleteListener implements OnCompleteListener<List<Barcode>> {
    public final ImageProxy resource;

    public CloseOnCompleteListener(ImageProxy resource) {
        this.resource = resource;
    }

    @Override
    public final void onComplete(Task<List<Barcode>> task) {
        this.resource.close();
    }
}
