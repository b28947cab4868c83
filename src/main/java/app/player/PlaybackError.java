/*
 * Catalogs playback failures, each with a report label, a recoverable flag, a display group, a
 * report category and a numeric code, and maps ExoPlayer exceptions onto these entries. classify
 * walks an exception's cause chain and picks an entry by cause type. For DRM session failures it
 * also uses substrings of the lowercased stack trace. report asks shouldReport whether to send the
 * entry, gathers codec details from VideoCodecSelector, and builds an ErrorReportTask. The task
 * runs at once if a listener is attached; otherwise it is left on the player together with a
 * timestamp.
 */
package app.player;

import android.media.MediaCodec;
import android.media.MediaCryptoException;

import com.google.android.exoplayer2.ExoTimeoutException;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

import app.network.ErrorUtils;

public enum PlaybackError
		{
			/**
			 * Codes fall in groups: 100s for audio track, 200s for decoder, crypto, network,
			 * subtitle and codec, 300s for DRM, 400s for timeouts, and 10 to 17 for load errors.
			 * Example: DRM_UNSUPPORTED's 301 is stored as 30301.
			 */
			PLAYER_ERROR("Player Error", true, PlayerErrorType.GENERIC_ERROR, "Play Unknown Error", 99),
			AUDIO_TRACK_INIT_ERROR("Audio Track Initialization Error", true, PlayerErrorType.GENERIC_ERROR, "Play Error", 100),
			AUDIO_TRACK_WRITE_ERROR("Audio Track Write Error", true, PlayerErrorType.GENERIC_ERROR, "Play Error", 101),
			AUDIO_TRACK_TIMESTAMP_ERROR("Audio Track Timestamp Error", true, PlayerErrorType.GENERIC_ERROR, "Play Error", 102),
			AUDIO_TRACK_CONFIGURATION_ERROR("Audio Track Configuration Error", true, PlayerErrorType.GENERIC_ERROR, "Play Error", 103),
			DECODER_INIT_ERROR("Decoder Initialization Error(NA)", true, PlayerErrorType.DEVICE_FATAL_ERROR, "Play Error", 200),
			DECODER_INIT_ERROR_VIDEO("Decoder Initialization Error(Video)", true, PlayerErrorType.DEVICE_FATAL_ERROR, "Play Error", 205),
			DECODER_INIT_ERROR_AUDIO("Decoder Initialization Error(Audio)", true, PlayerErrorType.DEVICE_FATAL_ERROR, "Play Error", 206),
			CRYPTO_ERROR("Crypto Error", true, PlayerErrorType.GENERIC_ERROR, "Play Error", 201),
			NETWORK_ERROR("Playback Desperate Network Error", true, PlayerErrorType.NETWORK_ERROR, "Play Network", 202),
			SUBTITLE_DECODER_ERROR("Subtitle Error", true, PlayerErrorType.GENERIC_ERROR, "Play Error", 203),
			MEDIA_CODEC_ERROR("MediaCodec Error", true, PlayerErrorType.DEVICE_FATAL_ERROR, "Play Codec Error", 204),
			
			/**
			 * A null group here, as in the load entries below, becomes GENERIC_ERROR in the
			 * constructor.
			 */
			DRM_ERROR("DRM Error", false, null, "Play Error", 300),
			DRM_UNSUPPORTED("DRM Unsupported", true, PlayerErrorType.UNSUPPORTED_REACTIVE, "Play Unsupported", 301),
			DRM_UNSUPPORTED_PROACTIVE("DRM Unsupported Proactive", true, PlayerErrorType.UNSUPPORTED_PROACTIVE, "Play-NoReport", 302),
			DRM_PLAYER_ERROR("DRM Session Error", true, PlayerErrorType.GENERIC_ERROR, "Play DRM Session Error", 303),
		    DRM_PLAYER_ERROR_RESPONSE("DRM Session Error Response", true, PlayerErrorType.GENERIC_ERROR, "Play DRM Session Error", 304),
			DRM_PLAYER_ERROR_HTTP_CONN("DRM Session Error Connection", true, PlayerErrorType.GENERIC_ERROR, "Play DRM Session Error", 305),
			DRM_PLAYER_ERROR_RESPONSE_400("DRM Session Error Response 400",true, PlayerErrorType.GENERIC_ERROR, "Play DRM Session Error", 306),
			DRM_PLAYER_ERROR_RESPONSE_403("DRM Session Error Response 403",true, PlayerErrorType.GENERIC_ERROR, "Play DRM Session Error", 307),
			DRM_PLAYER_ERROR_RESPONSE_420("DRM Session Error Response 420",true, PlayerErrorType.GENERIC_ERROR, "Play DRM Session Error", 308),
		    DRM_PLAYER_ERROR_RESPONSE_500("DRM Session Error Response 500",true, PlayerErrorType.GENERIC_ERROR, "Play DRM Session Error", 309),
			DRM_PLAYER_ERROR_RESPONSE_400_PROVISION("DRM Session Error Response 400 Provision",true, PlayerErrorType.GENERIC_ERROR, "Play DRM Session Error", 310),
			DRM_PLAYER_ERROR_RESPONSE_403_PROVISION("DRM Session Error Response 403 Provision",true, PlayerErrorType.GENERIC_ERROR, "Play DRM Session Error", 311),
			DRM_PLAYER_ERROR_PROVISION("DRM Session Error Provision",true, PlayerErrorType.GENERIC_ERROR, "Play DRM Session Error", 312),
			DRM_PLAYER_ERROR_VENDOR("DRM Session Error Vendor",true, PlayerErrorType.GENERIC_ERROR, "Play DRM Session Error", 313),
			DRM_PLAYER_ERROR_VENDOR_PROVISION("DRM Session Error Vendor Provision",true, PlayerErrorType.GENERIC_ERROR, "Play DRM Session Error", 314),
			DRM_PLAYER_ERROR_SESSION_OPEN("DRM Session Error OpenSession",true, PlayerErrorType.GENERIC_ERROR, "Play DRM Session Error", 315),
			DRM_PLAYER_ERROR_DOWNLOADED("Download Playback DRM",true, PlayerErrorType.GENERIC_ERROR, "Play DRM Session Error", 316),

		    TIMEOUT("Timeout Unknown", false, PlayerErrorType.NO_SHOW, "Play-NoReport", 400),
			TIMEOUT_RELEASE("Timeout Release", false, PlayerErrorType.NO_SHOW, "Play-NoReport", 401),
			TIMEOUT_FOREGROUND("Timeout SetForegroundMode", false, PlayerErrorType.NO_SHOW, "Play-NoReport", 402),
			TIMEOUT_DETACH_SURFACE("Timeout DetachSurface", false, PlayerErrorType.NO_SHOW, "Play-NoReport", 403),
			
			/**
			 * Load entries have no category, and that value stays null in the report task.
			 */
			LOAD_ERROR_MANIFEST("Manifest Error", false, null, null, 10),
			LOAD_ERROR_VIDEO("Load Video Error", false, null, null, 11),
			LOAD_ERROR_AUDIO("Load Audio Error", false, null, null, 12),
			LOAD_ERROR_TEXT("Load Text Error", false, null, null, 13),
			LOAD_ERROR_DRM("Load DRM Error", false, null, null, 14),
			LOAD_ERROR_VIDEO_INIT("Load Init Video Error", false, null, null, 15),
			LOAD_ERROR_AUDIO_INIT("Load Init Audio Error", false, null, null, 16),
			LOAD_ERROR_TEXT_INIT("Load Init Text Error", false, null, null, 17),
			;
	
	public final PlayerErrorType group;
	/**
	 * Outside the 415 case in shouldReport, this flag alone decides whether report sends anything.
	 * So timeouts, load errors and DRM_ERROR are otherwise never reported.
	 */
	public final boolean recoverable;
	public final String label;
	public final String category;
	public final int code;
	
	/** NOTE: the reported code is the entry's code added to 30000 */
	PlaybackError(String label, boolean recoverable, PlayerErrorType group,
			String category, int code) {
		this.label = label;
		this.recoverable = recoverable;
		this.group = group != null ? group : PlayerErrorType.GENERIC_ERROR;
		this.category = category;
		this.code = 30000 + code;
	}
	
	/**
	 * notRecoverable is inverted before the call to shouldReport. It only matters when the
	 * throwable or its direct cause is a 415 response.
	 */
	public static void report(BasePlayer player, PlaybackError error, Throwable t, String message, boolean notRecoverable) {
		final boolean shouldReport = error.shouldReport(t, !notRecoverable);
		String reportMsg = error.label  + (message == null ? "" : " - "+message);
		String errorMsg = error.describe(t)  + (message == null ? "" : " - "+message);
		final int errorCode = error.code;
		if (shouldReport) 
		{
			final PlayerErrorType errorType = error.group;
			final String category = error.category;
			// Any exception while collecting codec details leaves usageMeta partly filled, and the
			// report still goes out. This includes a null BasePlayer instance when no overrides
			// are set.
			VideoCodecSelector selector = VideoCodecSelector.resetForUsage(-1);
			JSONObject usageMeta = new JSONObject();
			try 
			{
				usageMeta.put("currentVideoCodec", VideoCodecSelector.describeCodec(selector.getSelectedCodec()));
				usageMeta.put("currentAudioCodec", VideoCodecSelector.describeCodec(selector.nonVideoCodec));
				
				usageMeta.put("usage", VideoCodecSelector.describeFailures(null, selector.failedCodecs));
				MediaCodecInfo info = selector.getSelectedCodec();
				List overrides = selector.overrides;
				// With no overrides, the player's full video track list is checked; otherwise a
				// copy of the overrides is checked.
				List referenceTracks = overrides == null ? BasePlayer.getInstance().videoTracks : new ArrayList<>(overrides);
				List tracks = VideoCodecSelector.markFormatsSupported(info, referenceTracks);
				usageMeta.put("videoTracksSupported", BasePlayer.tracksToString(tracks));
			} catch (Exception e) {
				// codec details are optional for the report
			}
			String detailMsg = reportMsg + " - detail : " + errorMsg;
			ErrorReportTask task = new ErrorReportTask(player, errorType, errorCode, reportMsg, detailMsg, t, usageMeta, category);
			// The task is stored even when it runs at once, so the player always holds the latest
			// report.
			player.pendingErrorReport = task;
			BasePlayer.PlayerListener listener = player.listener;
			if (listener == null) {
				// no listener yet: remember the report and when it was raised
				Objects.toString(listener);
				player.pendingErrorTime = System.currentTimeMillis();
			} else {
				task.run();
			}
		}
	}
	
	/**
	 * The first matching cause type wins, so the order of the checks matters. A cause of
	 * unrecognized type makes the method recurse into t.getCause() with the same default and
	 * triage. The chain is therefore walked until a known type, an IO exception, or a throwable
	 * without a cause is found. triage must be non-null whenever defaultError is DRM_PLAYER_ERROR.
	 */
	public static PlaybackError classify(final Throwable t, PlaybackError defaultError, String triage) {
		PlaybackError error = defaultError;
		// Example: an InvalidResponseCodeException cause whose trace contains "response code: 403"
		// and "provisioningmanagerimpl" gives DRM_PLAYER_ERROR_RESPONSE_403_PROVISION. A response
		// code other than 500, 420, 403 or 400 gives DRM_PLAYER_ERROR_RESPONSE.
		if (defaultError == DRM_PLAYER_ERROR) 
		{
			if (t != null && t.getCause() != null) {
				if (t.getCause() instanceof HttpDataSource.InvalidResponseCodeException) 
				{
			    	// triage is the lowercased trace, so every pattern is written in lowercase.
			    	if (triage.contains("response code: 500")) {
			    		error = DRM_PLAYER_ERROR_RESPONSE_500;
			    	} else
			    	if (triage.contains("response code: 420")) {
			    		error = DRM_PLAYER_ERROR_RESPONSE_420;
			    	} else {
			    		if (triage.contains("response code: 403")) {
			    			error = DRM_PLAYER_ERROR_RESPONSE_403;
			    			if (triage.contains("provisioningmanagerimpl")) {
				    			error = DRM_PLAYER_ERROR_RESPONSE_403_PROVISION;
				    		}
			    		} else
			    		if (triage.contains("response code: 400")) {
			    			error = DRM_PLAYER_ERROR_RESPONSE_400;
				    		if (triage.contains("provisioningmanagerimpl")) {
				    			error = DRM_PLAYER_ERROR_RESPONSE_400_PROVISION;
				    		}
				    	} else {
				    		error = DRM_PLAYER_ERROR_RESPONSE;
				    	}
			    	}
		        } else 
				if (t.getCause() instanceof HttpDataSource.HttpDataSourceException) 
				{
					error = DRM_PLAYER_ERROR_HTTP_CONN;
		        }
				else
					error = classify(t.getCause(), defaultError, triage);
			}
			else {
				
	    		// At the end of the chain, the trace text alone picks the entry. "failed to
	    		// restore keys" takes priority, and provisioning plus vendor-defined gives the
	    		// vendor-provision entry. If nothing matches, DRM_PLAYER_ERROR stays.
	    		if (triage.contains("failed to restore keys")) {
	    			error = DRM_PLAYER_ERROR_DOWNLOADED;
	    		} else
				if (triage.contains("provisioningmanagerimpl")) {
					error = DRM_PLAYER_ERROR_PROVISION;
					if (triage.contains("drm vendor-defined error")) {
						error = DRM_PLAYER_ERROR_VENDOR_PROVISION;
					}
				} else 
				if (triage.contains("drm vendor-defined error")) {
					error = DRM_PLAYER_ERROR_VENDOR;
				} else 
				if (triage.contains("failed to open session") && triage.contains("drmsession.openinternal")) {
					error = DRM_PLAYER_ERROR_SESSION_OPEN;
				}
			}
		} 
		else if (t == null || t.getCause() == null) //falls back to PLAYER_ERROR when no default is given
		{
			// At this level a null default becomes PLAYER_ERROR.
			error = defaultError != null ? defaultError : PLAYER_ERROR;
		}
		else if (t.getCause() instanceof AudioSink.InitializationException)
		{
			error = AUDIO_TRACK_INIT_ERROR;
		}
		else if (t.getCause() instanceof DrmSession.DrmSessionException)
		{
			// The lowercased full trace of t becomes the triage text, and classification restarts
			// on the cause with the DRM default. Its result is returned directly.
			String cause = ErrorUtils.getStackTraceString(t);
			return classify(t.getCause(), DRM_PLAYER_ERROR, cause.toLowerCase());
		}
		else if (t.getCause() instanceof AudioSink.WriteException)
		{
			error = AUDIO_TRACK_WRITE_ERROR;
		}
		else if (t.getCause() instanceof MediaCryptoException)
		{
			error = CRYPTO_ERROR;
		}
		else if (t.getCause() instanceof MediaCodecRenderer.DecoderInitializationException)
		{
			MediaCodecRenderer.DecoderInitializationException dce = (MediaCodecRenderer.DecoderInitializationException)t.getCause();
			VideoCodecSelector.describeCodec(dce.codecInfo);
			error = DECODER_INIT_ERROR;
			// Without a mime type the generic decoder entry stays. Otherwise the prefix is checked
			// case-insensitively, so "video/avc" gives DECODER_INIT_ERROR_VIDEO.
			if (dce.mimeType == null) { return error; }
			if (dce.mimeType.toLowerCase().startsWith("audio")) {
				error = DECODER_INIT_ERROR_AUDIO;
			} else 
			if (dce.mimeType.toLowerCase().startsWith("video")) {
				error = DECODER_INIT_ERROR_VIDEO;
			}
		}
		else if (t.getCause() instanceof DefaultAudioSink.InvalidAudioTrackTimestampException)
		{
			error = AUDIO_TRACK_TIMESTAMP_ERROR;
		}
		else if (t.getCause() instanceof AudioSink.ConfigurationException)
		{
			error = AUDIO_TRACK_CONFIGURATION_ERROR;
		}
		else if (t.getCause() instanceof SubtitleDecoderException)
		{
			error = SUBTITLE_DECODER_ERROR;
		}
		else if (t.getCause() instanceof IllegalStateException
				&& ErrorUtils.getStackTraceString(t.getCause()).contains("at android.media.MediaCodec."))
		{
			error = MEDIA_CODEC_ERROR;
		}
		else if (t.getCause() instanceof MediaCodec.CryptoException)
		{
			error = MEDIA_CODEC_ERROR;
		}
		else if(t.getCause() instanceof ExoTimeoutException)
		{
			int oprn = ((ExoTimeoutException)t.getCause()).timeoutOperation;
			// Known timeout operations map to their own entry, and any other value gives TIMEOUT.
			if (oprn == ExoTimeoutException.TIMEOUT_OPERATION_RELEASE) {
				error = TIMEOUT_RELEASE;
			} else
			if (oprn == ExoTimeoutException.TIMEOUT_OPERATION_SET_FOREGROUND_MODE) {
				error = TIMEOUT_FOREGROUND;
			} else
			if (oprn == ExoTimeoutException.TIMEOUT_OPERATION_DETACH_SURFACE) {
				error = TIMEOUT_DETACH_SURFACE;
			} else
			{
				error = TIMEOUT;
			}
		}
		else if (ErrorUtils.isIoException(t))
		{
			error = NETWORK_ERROR;
		} 
		else
		{
			//keep unwrapping the cause chain
			error = classify(t.getCause(), defaultError, triage);
		}
		return error;
	}
	
	//HTTP 415 responses are reported only for non-recoverable load errors or generic player errors
	public final boolean shouldReport(Throwable t, boolean recoverable)
	{
		if (t != null) {
			// "415" may appear anywhere in the message, not only as the status code.
			if (t.getMessage() != null && t.getMessage().contains("415")
					&& HttpDataSource.InvalidResponseCodeException.class.isAssignableFrom(t.getClass())
					) {
				if (this.name().startsWith("LOAD_ERROR") && !recoverable) {
					return true;
				} else if (this == PLAYER_ERROR) {
					return !recoverable;
				}
			} 
			else if (t.getCause() != null && t.getCause().getMessage() != null && t.getCause().getMessage().contains("415")
					&& HttpDataSource.InvalidResponseCodeException.class.isAssignableFrom(t.getCause().getClass())
					) {
				if (this.name().startsWith("LOAD_ERROR") && !recoverable) {
					return true;
				} else if (this == PLAYER_ERROR) {
					return !recoverable;
				}
			}
		}
		return this.recoverable;
	}
	
	public final String describe(Throwable t) {
		// Example: "[Crypto Error] :: [" followed by the throwable description and "]".
		return "["+label+"] :: [" + ErrorUtils.describeThrowable(t) + "]";
	}
}
