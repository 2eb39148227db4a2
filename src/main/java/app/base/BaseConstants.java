package app.base;

public abstract class BaseConstants {
}
