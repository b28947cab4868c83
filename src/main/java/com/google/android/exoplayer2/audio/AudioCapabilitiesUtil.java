/*
 * Helpers for reading, caching and changing the set of audio encodings the device reports. Tracker
 * keeps the latest AudioCapabilities from an AudioCapabilitiesReceiver and tells its Listener
 * whether each update differs from the cached value. unregister clears that cache, so the next
 * read registers again. The static methods map a MIME type to an encoding, test support with null
 * checks, rebuild capabilities with one encoding added or removed, and probe for a sticky HDMI
 * audio intent.
 */
package com.google.android.exoplayer2.audio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.List;

public class AudioCapabilitiesUtil {
    private static final String TAG = AudioCapabilitiesUtil.class.getSimpleName();

    public static class Tracker {

        public interface Listener {
            void audioCapabilitiesChangeDetected(boolean changed);
        }

        /**
         * Gets every change report, with a flag computed against the cached value.
         */
        private final Listener owner;
        private final AudioCapabilitiesReceiver audioCapabilitiesReceiver;
        /**
         * Cached capabilities; null after unregister or when registering returned nothing, which
         * makes getAudioCapabilities register again.
         */
        private AudioCapabilities lastAudioCapabilities;
        private AudioCapabilitiesReceiver.Listener audioCapabilitiesListener = new AudioCapabilitiesReceiver.Listener() {
            @Override
            public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
                // A null cache counts as a change, so the first report after unregister is always
                // flagged true.
                boolean changed = lastAudioCapabilities == null
                        || !lastAudioCapabilities.equals(audioCapabilities);
                lastAudioCapabilities = audioCapabilities;
                owner.audioCapabilitiesChangeDetected(changed);
            }
        };

        public Tracker(Listener listener, Context context) {
            this.owner = listener;
            audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(context.getApplicationContext(),
                    audioCapabilitiesListener);
            // register returns the current capabilities, which seed the cache so that the
            // listener's first report is compared against them.
            lastAudioCapabilities = audioCapabilitiesReceiver.register();
        }

        public AudioCapabilities getAudioCapabilities() {
            AudioCapabilities audioCapabilities = lastAudioCapabilities;
            if (audioCapabilities == null) {
                // Unregistering first keeps the same receiver from being registered twice when a
                // registration is still active but gave no value.
                unregister();
                audioCapabilities = audioCapabilitiesReceiver.register();
                lastAudioCapabilities = audioCapabilities;
                // The stored value stays null so the next call registers again
                audioCapabilities = audioCapabilities != null ? audioCapabilities : AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES;
            }
            return audioCapabilities;
        }

        public void unregister() {
            try {
                // Any exception is swallowed, so calling this when not registered, or twice, does
                // not throw.
                audioCapabilitiesReceiver.unregister();
            } catch(Exception e) {
                // Receiver was not registered
            }
            // Clearing the cache here makes the next getAudioCapabilities call register again.
            lastAudioCapabilities = null;
        }
    }

    /**
     * Only these four MIME types map to a compressed encoding, and every other string gives
     * C.ENCODING_INVALID. A null mimeType throws NullPointerException because the switch is on a
     * String.
     */
    public static int getEncodingForMimeType(String mimeType) {
        switch (mimeType) {
            case MimeTypes.AUDIO_AC3:
                return C.ENCODING_AC3;
            case MimeTypes.AUDIO_E_AC3:
                return C.ENCODING_E_AC3;
            case MimeTypes.AUDIO_DTS:
                return C.ENCODING_DTS;
            case MimeTypes.AUDIO_DTS_HD:
                return C.ENCODING_DTS_HD;
            default:
            return C.ENCODING_INVALID;
        }
    }

    public static boolean isSupported(AudioCapabilities capabilities, int encoding) {
        return capabilities != null && capabilities.supportsEncoding(encoding);
    }

    /**
     * The MIME type is converted first, so an unknown type is tested as C.ENCODING_INVALID.
     */
    public static boolean isSupported(AudioCapabilities capabilities, String mimeType) {
        return capabilities != null && capabilities.supportsEncoding(getEncodingForMimeType(mimeType));
    }

    public static boolean isDolbySupported(AudioCapabilities audioCapabilities) {
        return isSupported(audioCapabilities, C.ENCODING_E_AC3);
    }

    /**
     * Rebuilds the capabilities without E-AC3 by probing each encoding from
     * AudioFormat.ENCODING_PCM_16BIT through 8. Encodings outside that range are not carried over,
     * and the copy gets 2 as its maximum channel count. For example, support for PCM 16-bit, AC3
     * and E-AC3 becomes PCM 16-bit and AC3. Input without E-AC3 is returned unchanged, and a null
     * argument throws.
     */
    public static AudioCapabilities disableEAC3(AudioCapabilities audioCapabilities) {
        if (!audioCapabilities.supportsEncoding(C.ENCODING_E_AC3)) {
            return audioCapabilities;
        }
        List<Integer> supportedEncodings = new ArrayList<Integer>();
        for (int i = AudioFormat.ENCODING_PCM_16BIT; i <= 8; i++) {
            if (audioCapabilities.supportsEncoding(i) && i != C.ENCODING_E_AC3) {
                supportedEncodings.add(i);
            }
        }
        int[] supportedEncodingsInts = new int[supportedEncodings.size()];
        for (int i = 0; i < supportedEncodingsInts.length; i++) {
            // Java does not autobox an Integer list to an int array
            supportedEncodingsInts[i] = supportedEncodings.get(i);
        }
        AudioCapabilities audioCapabilitiesPlus = new AudioCapabilities(supportedEncodingsInts, 2);
        return audioCapabilitiesPlus;
    }

    /**
     * Same rebuild as disableEAC3, but C.ENCODING_AC3 is dropped instead.
     */
    public static AudioCapabilities disableAC3(AudioCapabilities audioCapabilities) {
        if (!audioCapabilities.supportsEncoding(C.ENCODING_AC3)) {
            return audioCapabilities;
        }
        List<Integer> supportedEncodings = new ArrayList<Integer>();
        for (int i = AudioFormat.ENCODING_PCM_16BIT; i <= 8; i++) {
            if (audioCapabilities.supportsEncoding(i) && i != C.ENCODING_AC3) {
                supportedEncodings.add(i);
            }
        }
        int[] supportedEncodingsInts = new int[supportedEncodings.size()];
        for (int i = 0; i < supportedEncodingsInts.length; i++) {
            // Java does not autobox an Integer list to an int array
            supportedEncodingsInts[i] = supportedEncodings.get(i);
        }
        AudioCapabilities audioCapabilitiesPlus = new AudioCapabilities(supportedEncodingsInts, 2);
        return audioCapabilitiesPlus;
    }

    /**
     * Appends encoding 6 to the probed list and builds the copy with 6 as the maximum channel
     * count. Input that already supports encoding 6 is returned as it is.
     */
    public static AudioCapabilities applyEAC3(AudioCapabilities audioCapabilities) {
        if (audioCapabilities.supportsEncoding(6)) {
            return  audioCapabilities;
        }
        List<Integer> supportedEncodings = new ArrayList<Integer>();
        for (int i = AudioFormat.ENCODING_PCM_16BIT; i <= 8; i++) {
            if (audioCapabilities.supportsEncoding(i)) {
                supportedEncodings.add(i);
            }
        }
        supportedEncodings.add(6);

        int[] supportedEncodingsInts = new int[supportedEncodings.size()];
        for (int i = 0; i < supportedEncodingsInts.length; i++) {
            // Java does not autobox an Integer list to an int array
            supportedEncodingsInts[i] = supportedEncodings.get(i);
        }
        AudioCapabilities audioCapabilitiesPlus = new AudioCapabilities(supportedEncodingsInts, 6);
        return audioCapabilitiesPlus;
    }

    /**
     * Shared by every call to checkAbleToGetAudioCapabilities, which registers and then
     * unregisters it.
     */
    private static BroadcastReceiver receiverForCheck = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only registered to read the sticky HDMI audio intent
        }
    };

    public static boolean checkAbleToGetAudioCapabilities(Application application) {
        // registerReceiver returns the last sticky broadcast matching the filter, or null when
        // there is none. Unregistering straight after means no later broadcast is delivered.
        Intent stickyIntent = application.registerReceiver(receiverForCheck,
                new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        application.unregisterReceiver(receiverForCheck);
        return stickyIntent != null;
    }

}
