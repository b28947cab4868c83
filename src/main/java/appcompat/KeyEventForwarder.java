/*
 * Adapts a KeyEventHandler to the dispatcher callback: superDispatchKeyEvent passes each key event
 * to handleKeyEvent and returns its boolean unchanged.
 */
package appcompat;

import android.view.KeyEvent;

import coreview.KeyEventDispatcher;

public final class KeyEventForwarder implements KeyEventDispatcher.KeyEventDispatcherCallback
{
    public final KeyEventHandler handler;

    public KeyEventForwarder(KeyEventHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public boolean superDispatchKeyEvent(KeyEvent keyEvent)
    {
        return handler.handleKeyEvent(keyEvent);
    }
}
