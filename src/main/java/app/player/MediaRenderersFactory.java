/*
 * Builds ExoPlayer's renderer array in a fixed video, audio, text order and stores each created
 * renderer back on the PlaySessionHolder, so the session can reach them directly. A non-null
 * decoderModeOverride replaces the default codec selector with one obtained from
 * VideoCodecSelector.resetForUsage. The video and audio renderers share that selector. Text
 * rendering is optional, and any slot without a renderer gets a NullRenderer, so the array always
 * has three entries.
 */
package app.player;

import android.os.Handler;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.Arrays;
import java.util.Objects;

import com.alroto.android.starzcommon.util.AppUtil;

public final class MediaRenderersFactory implements RenderersFactory
{

    public final PlaySessionHolder player;
    /**
     * Null selects MediaCodecSelector.DEFAULT; any other value is passed to
     * VideoCodecSelector.resetForUsage as an int.
     */
    public final Integer decoderModeOverride;
    public final boolean textEnabled;

    public MediaRenderersFactory(
            PlaySessionHolder player, Integer decoderModeOverride,
            boolean renderText) {
        this.player = player;
        this.decoderModeOverride = decoderModeOverride;
        this.textEnabled = renderText;
    }

    @Override
    public final Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener, AudioRendererEventListener audioRendererEventListener, TextOutput textRendererOutput, MetadataOutput metadataRendererOutput) {
        // the player's own event listeners are used rather than the ones passed in
        MediaCodecSelector selector = decoderModeOverride == null
                ? MediaCodecSelector.DEFAULT : VideoCodecSelector.resetForUsage(decoderModeOverride.intValue());
        // The arguments are an allowed joining time of 5000 ms, decoder fallback enabled, and -1
        // as the dropped-frame count to notify.
        player.videoRenderer = new MediaCodecVideoRenderer(AppUtil.appContext, selector, 5000L, true, eventHandler,
                player.videoEventListener, -1);
        // false disables decoder fallback for audio. The sink uses the session's audio
        // capabilities and an empty processor array, so no extra audio processors are added.
        player.audioRenderer = new MediaCodecAudioRenderer(AppUtil.appContext, selector, false, eventHandler,
                player.audioEventListener, new DefaultAudioSink.Builder().setAudioCapabilities(player.audioCapabilities).setAudioProcessors(new AudioProcessor[0]).build());
        // The session itself receives the text cues, on the looper of the event handler.
        player.textRenderer = textEnabled ? new TextRenderer(player, eventHandler.getLooper()) : null;
        // Slot order is fixed: index 0 holds video, index 1 audio and index 2 text.
        Renderer[] renderers = new Renderer[]{
                player.videoRenderer != null
                        ? player.videoRenderer : new NullRenderer(),
                player.audioRenderer != null
                        ? player.audioRenderer : new NullRenderer(),
                player.textRenderer != null
                        ? player.textRenderer : new NullRenderer(),
        };
        Objects.toString(player.videoRenderer);
        Objects.toString(Arrays.asList(renderers));
        return renderers;
    }

}
