// Stand-in for the host class software.bernie.geckolib.GeckoLib: only the members the mod uses, with plain working bodies.
package software.bernie.geckolib;

public class GeckoLib {
    private static boolean initialized;

    public static void initialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
