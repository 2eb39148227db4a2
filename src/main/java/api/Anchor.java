package api;

public enum Anchor {
    CENTER
}
