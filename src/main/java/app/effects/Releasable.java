package app.effects;

interface Releasable {
    void release();
}
