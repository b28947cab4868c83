package app.util;

import java.util.Comparator;

import app.player.BasePlayer;

/**
 * Order of media tracks. Mode 1 (BasePlayer.MediaTrack2.SORT_ORDER) sorts by bitrate, lowest
 * first, then by codec name; any other mode keeps tracks in their given order.
 */
public final class SortOrder implements Comparator<BasePlayer.MediaTrack2> {
    public static final int BY_BITRATE = 1;

    public final int mode;

    public SortOrder(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(BasePlayer.MediaTrack2 a, BasePlayer.MediaTrack2 b) {
        if (mode != BY_BITRATE)
            return 0;
        int byBitrate = Integer.compare(a.getBitrate(), b.getBitrate());
        return byBitrate != 0 ? byBitrate : a.getCodec().compareTo(b.getCodec());
    }
}
