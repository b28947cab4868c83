package com.alroto.handheld;

import androidx.fragment.app.a_2;
import androidx.fragment.app.f0_2;

public final class DeferredCallback implements Runnable {
    public final int kind;
    public final f0_2 target;

    public DeferredCallback(a_2 source, int i) {
        this.kind = i;
        this.target = source;
    }

    @Override
    public final void run() {
        int i = this.kind;
        f0_2 target = this.target;
        // Both branches call target.d(), so every kind value runs the same action on the stored
        // target.
        switch (i) {
            case 0:
                target.d();
                return;
            default:
                target.d();
                return;
        }
    }
}
