package app.effects;

/** Told what of the player's presentation must be rebuilt after a change of the timeline. */
interface EffectTrackListener {
    void requestFullRebuild();

    void requestAudioMix();

    void requestCrops();

    void requestTransitions();
}
