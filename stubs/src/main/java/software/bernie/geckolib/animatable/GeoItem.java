// Stand-in for the host class software.bernie.geckolib.animatable.GeoItem: only the members the mod uses, with plain working bodies.
package software.bernie.geckolib.animatable;

public interface GeoItem extends software.bernie.geckolib.core.animatable.GeoAnimatable {
}
