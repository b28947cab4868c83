package app.activation;

import app.activation.LoaderManager.LoadEntry;
import app.reporting.ErrorReporter;
import com.alroto.android.starzcommon.util.L;

/**
 * Runs a LoadEntry for a LoaderManager, but only if the manager still has the entry in
 * waitingForIdle.
 */
public final class LoaderRunnable
		implements Runnable
{
	public final LoadEntry entry;
	public final LoaderManager manager;
	
	public LoaderRunnable(
			LoadEntry entry,
			LoaderManager manager)
	{
		this.entry = entry;
		this.manager = manager;
	}
	
	@Override
	public void run()
	{
		boolean isOngoing = false;
		
		Loader<?, ?> loader = entry.loader;
		if (loader != null)
		{
			isOngoing = loader.isOngoing();
		}
		// Entries already removed from waitingForIdle are skipped without executing.
		if (manager.waitingForIdle.containsKey(entry))
		{
			// Both branches send the same report; only the isOngoing value in the message differs.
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
			
			LoadEntry.execute(entry, null);
		}
		else
		{
			// NOT ENQUEUED
		}
	}
	
}
