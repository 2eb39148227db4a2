package app.ids;

import java.util.UUID;

public abstract class IdGenerator {

    // A new unique id, also fit as a folder name.
    public static String newId() {
        return UUID.randomUUID().toString();
    }
}
