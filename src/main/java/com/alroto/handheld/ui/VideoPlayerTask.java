package com.alroto.handheld.ui;

/**
 * A Runnable that runs one of two static VideoPlayer actions on the player it was built with. Mode
 * 0 selects the primary action, and any other mode selects the secondary action.
 */
public final class VideoPlayerTask implements Runnable {

    private final VideoPlayer player;
    private final int mode;

    public VideoPlayerTask(VideoPlayer player, int mode) {

        this.mode = mode;
        this.player = player;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                VideoPlayer.runPrimaryAction(player);
                break;
            default:
                VideoPlayer.runSecondaryAction(player);
        }
    }
}
