/*
 * Exposes a constant holder on the interface whose singleton always returns null from getOwner.
 */
package app.stub;

public interface SharedRef {
    OwnerHolder holder = OwnerHolder.INSTANCE;

    final class OwnerHolder {
        static final OwnerHolder INSTANCE = new OwnerHolder();

        public final SharedRef getOwner() {
            return null;
        }

        private OwnerHolder() {
        }
    }
}
