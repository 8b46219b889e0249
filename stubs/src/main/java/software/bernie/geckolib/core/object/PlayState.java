// Stand-in for the host class software.bernie.geckolib.core.object.PlayState: only the members the mod uses, with plain working bodies.
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE,
    STOP
}
