package com.alroto.handheld;

import androidx.fragment.app.FragmentTransaction;

public final class DeferredCallback implements Runnable {
    public final int kind;
    public final FragmentTransaction target;

    public DeferredCallback(FragmentTransaction source, int i) {
        this.kind = i;
        this.target = source;
    }

    @Override
    public final void run() {
        int i = this.kind;
        FragmentTransaction target = this.target;
        // Both branches call target.commit(), so every kind value runs the same action on the stored
        // target.
        switch (i) {
            case 0:
                target.commit();
                return;
            default:
                target.commit();
                return;
        }
    }
}
