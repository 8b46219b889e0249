// Stand-in for the host class net.minecraft.tags.TagKey: a named tag; blocks list the tags they belong to.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public class TagKey<T> {
    private final ResourceLocation location;

    public TagKey(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        // Compares location only; the real TagKey also compares its registry.
        return o instanceof TagKey<?> t && t.location.equals(location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        return "TagKey[" + location + "]";
    }
}
