/*
 * Wraps class lookup, method lookup and method invocation so that failures come back as null
 * instead of exceptions. Each method first asks CrashGuard whether this class is marked as
 * crashing and returns null if so. Otherwise it checks its arguments with Preconditions and turns
 * the expected lookup or invocation exception into null. Any other throwable, including a failed
 * argument check, goes to CrashGuard.handleThrowable before null is returned. Callers must
 * therefore read null as either "not found" or "failed".
 */
package app.reflect;

import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;
import app.crash.CrashGuard;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SafeReflection {
    public static final SafeReflection instance = new SafeReflection();

    private SafeReflection() {
        // intentionally empty
    }

    public static final Class forName(String className) {
        if (CrashGuard.isCrashing(SafeReflection.class))
            return null;

        try {
            Preconditions.checkNotNull(className, "className");

            try {
                // Class.forName resolves through this class's loader and initializes the class.
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                return null;
            }
        } catch (Throwable t) {
            CrashGuard.handleThrowable(t, SafeReflection.class);
            return null;
        }
    }

    public static final Class loadClass2(Context context, String className) {
        if (CrashGuard.isCrashing(SafeReflection.class))
            return null;

        try {
            Preconditions.checkNotNull(context, "context");
            Preconditions.checkNotNull(className, "className");

            try {
                ClassLoader classLoader = context.getClassLoader();
                // Resolves through the given context's class loader instead of this class's.
                return classLoader.loadClass(className);
            } catch (ClassNotFoundException e) {
                return null;
            }
        } catch (Throwable t) {
            CrashGuard.handleThrowable(t, SafeReflection.class);
            return null;
        }
    }

    public static final Method findDeclaredMethod(Class clazz, String methodName, Class... args) {
        if (CrashGuard.isCrashing(SafeReflection.class))
            return null;

        try {
            Preconditions.checkNotNull(clazz, "clazz");
            Preconditions.checkNotNull(methodName, "methodName");
            Preconditions.checkNotNull(args, "args");

            try {
                // getDeclaredMethod finds methods of any visibility, but only those declared on
                // clazz itself, not inherited ones.
                return clazz.getDeclaredMethod(methodName, args);
            } catch (NoSuchMethodException e) {
                return null;
            }
        } catch (Throwable t) {
            CrashGuard.handleThrowable(t, SafeReflection.class);
            return null;
        }
    }

    public static final Method findMethod(Class clazz, String methodName, Class... args) {
        if (CrashGuard.isCrashing(SafeReflection.class))
            return null;

        try {
            Preconditions.checkNotNull(clazz, "clazz");
            Preconditions.checkNotNull(methodName, "methodName");
            Preconditions.checkNotNull(args, "args");

            try {
                // getMethod finds public methods only, including inherited ones.
                return clazz.getMethod(methodName, args);
            } catch (NoSuchMethodException e) {
                return null;
            }
        } catch (Throwable t) {
            CrashGuard.handleThrowable(t, SafeReflection.class);
            return null;
        }
    }

    public static final Object invokeMethod(Class clazz, Method method, Object self, Object... params) {
        if (CrashGuard.isCrashing(SafeReflection.class))
            return null;

        try {
            Preconditions.checkNotNull(clazz, "clazz");
            Preconditions.checkNotNull(method, "method");
            Preconditions.checkNotNull(params, "args");

            // A non-null self is cast to clazz first, so a receiver of the wrong type throws
            // ClassCastException, which reaches CrashGuard. A null self suits only static methods.
            Object target = self != null ? clazz.cast(self) : null;

            try {
                // Exceptions thrown inside the invoked method arrive wrapped in
                // InvocationTargetException and become null, as does a call on an inaccessible
                // private method. A void method also returns null here.
                return method.invoke(target, params);
            } catch (IllegalAccessException | InvocationTargetException e) {
                return null;
            }
        } catch (Throwable t) {
            CrashGuard.handleThrowable(t, SafeReflection.class);
            return null;
        }
    }
}
