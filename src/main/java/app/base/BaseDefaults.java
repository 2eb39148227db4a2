package app.base;

public abstract class BaseDefaults {
    // corner of the logo: 0 top left, 1 top right, 2 bottom left, 3 bottom right
    public static int logoPosition = 1;
}
