/*
 * Runnable that, when run, calls ExtraDetailsFragment.resetToolbar on the fragment it was
 * constructed with.
 */
package com.alroto.handheld.ui;

public final class CallbackRunnable implements Runnable
{
  public final ExtraDetailsFragment outer;

  public CallbackRunnable(ExtraDetailsFragment owner)
  {
    outer = owner;
  }

  @Override
  public final void run()
  {
    ExtraDetailsFragment.resetToolbar(outer);
  }
}
