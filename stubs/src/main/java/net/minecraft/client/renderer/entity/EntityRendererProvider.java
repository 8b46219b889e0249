// Stand-in for the host class net.minecraft.client.renderer.entity.EntityRendererProvider: only the members the mod uses, with plain working bodies.
package net.minecraft.client.renderer.entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    EntityRenderer<T> create(Context context);

    public static class Context {
    }
}
