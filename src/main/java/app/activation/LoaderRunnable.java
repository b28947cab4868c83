/*
 * Runnable that starts one queued load, but only while the session view model still lists its
 * entry in waitingForIdle. In that case it reports a diagnostic that includes the loader's ongoing
 * state and then calls DataKey.execute for the entry.
 */
package app.activation;

import app.activation.AppSession.DataKey;
import session.SessionViewModel;
import reporting.ErrorReporter;
import com.alroto.android.starzcommon.util.L;

public final class LoaderRunnable
		implements Runnable
{
	public final DataKey entry;
	public final SessionViewModel manager;
	
	public LoaderRunnable(
			DataKey entry,
			SessionViewModel manager)
	{
		this.entry = entry;
		this.manager = manager;
	}
	
	@Override
	public void run()
	{
		// Stays false when the entry has no loader, so a missing loader is reported as not
		// ongoing.
		boolean isOngoing = false;
		
		ActivationRequest<?, ?> loader = entry.loader;
		if (loader != null)
		{
			isOngoing = loader.isOngoing();
		}
		if (manager.waitingForIdle.containsKey(entry))
		{
			if (isOngoing)
			{
				ErrorReporter.getInstance().report(
						new L.UnExpectedBehavior("loader.run " + this + " ,, "
								+ loader + " ,, waitForIdle?"
								+ manager.waitingForIdle.containsKey(entry)
								+ " ,, isOngoing?" + isOngoing
								+ " .... NEEDED !"));
			}
			else
			{
				ErrorReporter.getInstance().report(
						new L.UnExpectedBehavior("loader.run " + this + " ,, "
								+ loader + " ,, waitForIdle?"
								+ manager.waitingForIdle.containsKey(entry)
								+ " ,, isOngoing?" + isOngoing
								+ " .... NEEDED !"));
			}
			
			// Runs whatever isOngoing was; an entry no longer in waitingForIdle is skipped
			// entirely.
			DataKey.execute(entry, null);
		}
		else
		{
			// NOT ENQUEUED
		}
	}
	
}
