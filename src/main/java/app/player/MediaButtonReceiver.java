/*
 * Turns media-button broadcasts into play, pause, stop, skip and seek calls on the current
 * player's listener. Each broadcast first initializes the application, then reads the KeyEvent. A
 * key is acted on only when it is a key-down event, a BasePlayer instance exists, that player's
 * listener implements SessionControls, and isPipActive(true) returns true. When the application
 * context or the player instance is missing, the broadcast is reported as unexpected behavior.
 */
package app.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;

import java.util.Objects;

import reporting.ErrorReporter;

public final class MediaButtonReceiver extends BroadcastReceiver
{
	public MediaButtonReceiver() { AppUtil.describeObject(this); }

	@Override
	public final void onReceive(Context context, Intent intent) 
	{
		AppUtil.describeIntent(intent);
        // This runs for every broadcast, before the action is checked, including broadcasts with
        // other actions.
        AppUtil.initializeApplication(context, "MediaButtonReceiver");
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
		{
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            intent.getAction(); Objects.toString(event);
			if (context.getApplicationContext() != null
					&& BasePlayer.getInstance() != null)
			{
				BasePlayer player = BasePlayer.getInstance();
				// Key-down events are acted on only when the listener takes session controls and
				// isInPipMode(true) holds. Otherwise they are ignored silently.
				if (player.listener instanceof MediaSessionManager.SessionControls && player.isPipActive(true)
						&& event.getAction() == KeyEvent.ACTION_DOWN)
				{
					// Any key other than play, pause, play-pause, stop, previous, next,
					// fast-forward and rewind falls through every branch and does nothing.
					MediaSessionManager.SessionControls play = (MediaSessionManager.SessionControls)player.listener;
					if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY 
							|| event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE
							|| event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
					{
						// null toggles; otherwise true for the pause key
						Boolean isPause = null;
						if (event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
						{
							// Example: KEYCODE_MEDIA_PLAY gives false, KEYCODE_MEDIA_PAUSE gives
							// true, and KEYCODE_MEDIA_PLAY_PAUSE leaves null.
							isPause = event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE;
						}
						play.processPlayPause(isPause);
					} 
					else
					if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) 
					{
						play.processStop();
					}
					else
					if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) 
					{
						play.processPreviousKey(false);
					}
					else
					if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) 
					{
						play.processNextKey();
					}
					else
					if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) 
					{
						// Fast-forward passes true here and rewind passes false below.
						play.processSeekRequest(true);
					}
					else
					if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) 
					{
						play.processSeekRequest(false);
					}
				}
			}
			else
			{
				// Reached whenever the application context or the player instance is null, for any
				// key action, key-up included.
				ErrorReporter.get().report(
                        new L.UnExpectedBehavior("onReceive No PlayerWrapper Found ! "
                        + context.getApplicationContext()));
			}
		}
	}
}
