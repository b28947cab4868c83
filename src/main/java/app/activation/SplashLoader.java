package app.activation;


import app.activation.ActivationRequest.ActivationResult;
import session.SessionViewModel;
import app.content.DownloadItem;
import app.download.DownloadManagerBase;
import app.download.ManagerCallback;
import app.network2.RequestQueueManager;
import com.alroto.android.starzcommon.thread.PlaybackRequest;
import com.alroto.android.starzcommon.thread.PlaybackRequest.PlaybackAction;
import com.alroto.android.starzcommon.thread.PlaybackRequest.PlaybackParams;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Loader for the splash step; once loaded it also checks stored downloads for keys that need
 * renewing.
 */
public final class SplashLoader
		extends ActivationRequest.BaseRequest
{
	public final SessionViewModel owner;
	public final ActivationResult request;
	
	@Override
	public ActivationResult getResult()
	{
		return request;
	}
	
	@Override
	public void onRequestDoneBackground(
			ActivationResult request)
	{
		request.loader.getData();
		// For any downloads in the queue, we do a quick check to see if any are
		// waiting for keys. If so we create a Download request.
		DownloadManagerBase dmb = DownloadManagerBase.instance;
		try
		{
			ArrayList<DownloadItem> downloads
					= DownloadManagerBase.instance.getAllDownloads();
			// An empty download list enqueues nothing.
			for (DownloadItem item : downloads)
			{
				// calc 2/3 of total graceSeconds
				// add to keysetUpdateTime timestamp
				if (item.graceSeconds > 0)
				{
					// The renewal point is two thirds of the grace period after keysetUpdateTime.
					// With graceSeconds 3600 that adds 2400 s, so 2,400,000 ms.
					float millies = item.keysetUpdateTime
							+ item.graceSeconds * (2.0f / 3.0f) * 1000f;
					boolean keyStale = millies < new Date().getTime();
					if (keyStale)
					{
						// Only debug builds attach a callback; release builds pass null.
						PlaybackRequest req = new PlaybackRequest(
								AppUtil.appContext,
								AppUtil.isDebug ? new ManagerCallback(dmb)
										: null,
								new PlaybackParams(
										null,
										item.loadContent(true),
										PlaybackAction.Download,
										item.pin,
										3));
						RequestQueueManager.instance.enqueue(req);
					}
				}
			}
		}
		catch (Exception e)
		{
			// a failed check must not interrupt the splash flow
		}
	}
	
	public SplashLoader(
			SessionViewModel owner,
			ActivationResult request)
	{
		super("Splash");
		this.owner = owner;
		this.request = request;
	}
	
}
