package app.api;

public final class ApiInfo {
    private final String name;

    public ApiInfo(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public interface Options {
    }
}
