package geometry;

public enum Alignment {
    LEFT, CENTER, RIGHT
}
