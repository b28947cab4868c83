package appcompat;

import android.window.OnBackInvokedCallback;

import androidx.appcompat.app.AppCompatDelegateImpl;

/**
 * Back callback that forwards the back gesture either to the AppCompat
 * delegate (type 0) or to a Runnable (any other type).
 */
public final class DispatchingBackCallback implements OnBackInvokedCallback
{
    public final int type;
    public final Object inst;

    public DispatchingBackCallback(int type, Object instance)
    {
        this.type = type;
        this.inst = instance;
    }

    @Override
    public void onBackInvoked()
    {
        // Type 0 casts inst to AppCompatDelegateImpl. Every other value, 1 included, casts inst to
        // Runnable, so a mismatched inst fails with ClassCastException only when back is invoked.
        switch (type) {
            case 0:
                AppCompatDelegateImpl delegate = (AppCompatDelegateImpl) inst;
                delegate.onBackPressed();
                break;
            case 1:
        default:
        Runnable r = (Runnable) inst;
                r.run();
        }
    }
}
