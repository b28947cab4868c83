package com.alroto.handheld.ui;

import java.util.List;

import w7.Task;

//
// Closes the image once the task has completed.
//
public final class CloseOnCompleteListener implements w7.c_2<List<jc.a_2>> {
    public final androidx.camera.core.j_2 resource;

    public CloseOnCompleteListener(z.v0_2 resource) {
        this.resource = resource;
    }

    /**
     * Closes the resource without checking the task's result, so any outcome releases it.
     */
    @Override
    public final void onComplete(Task<List<jc.a_2>> task) {
        this.resource.close();
    }
}
