// Stand-in for the host class net.minecraft.world.level.storage.LevelResource: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.storage;

public class LevelResource {
    // ROOT: the world folder itself
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    // The path inside the world folder.
    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
