package api;

/** How a source is fitted into its placement: stretched, cropped to cover it, or shrunk to fit inside. */
public enum FillMode {
    FILL, COVER, CONTAIN
}
