// Stand-in for the host class net.minecraft.Util: only the members the mod uses, with plain working bodies.
package net.minecraft;

public class Util {
    /** getMillis: a monotonic clock in milliseconds. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }
}
