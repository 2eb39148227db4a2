package app.crash;

import app.log.Log2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Remembers owners that threw once, so that guarded code of theirs is skipped from then on.
 */
public final class CrashGuard {
    private static final Set<Object> crashed = Collections.synchronizedSet(new HashSet<>());

    private CrashGuard() {
    }

    public static boolean isCrashing(Object owner) {
        return crashed.contains(owner);
    }

    public static void handleThrowable(Throwable t, Object owner) {
        crashed.add(owner);
        Log2.errorWithThrowable("CrashGuard", "Disabled after crash: " + owner, t);
    }
}
