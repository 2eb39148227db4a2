package app.effects;

public interface PlayableListener extends Lifecycle {
    void setPlaying(boolean z);
}
