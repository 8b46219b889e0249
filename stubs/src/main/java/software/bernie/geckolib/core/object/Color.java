// Stand-in for the host class software.bernie.geckolib.core.object.Color: only the members the mod uses, with plain working bodies.
package software.bernie.geckolib.core.object;

public class Color {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public int argbInt() {
        return this.argb;
    }
}
