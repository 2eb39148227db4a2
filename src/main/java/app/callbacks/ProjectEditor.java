package app.callbacks;

import com.weldavia.archive.project.Media;

import contract.EditorSurface;

/** The editor's player as the sub-editors drive it. */
public interface ProjectEditor {
    EditorSurface getPlayerControl();

    boolean isPlayerReady();

    boolean isPlaying();

    void pausePlayback();

    void onPlayClicked();

    long getCurrentTime();

    void seekTo(long time);

    /** Reloads the project into the player from the time (ms). */
    void restartByTime(long time);

    /** Plays the single media from the time (ms). */
    void onMediaChanged(Media media, long time);

    void setMuted(boolean muted);

    void addPlaybackCallback(PlaybackCallback callback);

    void removePlaybackCallback(PlaybackCallback callback);
}
