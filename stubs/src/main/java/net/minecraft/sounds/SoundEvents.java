// Stand-in for the host class net.minecraft.sounds.SoundEvents: only the members the mod uses, with plain working bodies.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Declares only these fifteen sounds, whereas the game's SoundEvents has a field for every vanilla
 * sound.
 */
public class SoundEvents {
    public static final SoundEvent f_11749_ = register("block.chest.open");
    public static final SoundEvent f_11747_ = register("block.chest.close");
    public static final SoundEvent f_12233_ = register("entity.pig.ambient");
    public static final SoundEvent f_11830_ = register("entity.cow.ambient");
    public static final SoundEvent f_12598_ = register("entity.zombie.ambient");
    public static final SoundEvent f_11837_ = register("entity.creeper.primed");
    public static final SoundEvent f_12503_ = register("entity.villager.ambient");
    public static final SoundEvent f_11785_ = register("entity.cat.ambient");
    public static final SoundEvent f_12617_ = register("entity.wolf.ambient");
    public static final SoundEvent f_11899_ = register("entity.enderman.ambient");
    public static final SoundEvent f_12630_ = register("entity.zombie.break_wooden_door");
    public static final SoundEvent f_12473_ = register("entity.snowball.throw");
    public static final SoundEvent f_144243_ = register("item.bundle.insert");
    public static final SoundEvent f_11937_ = register("entity.generic.burn");
    public static final SoundEvent f_12390_ = register("entity.slime.squish_small");

    private static SoundEvent register(String path) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        SoundEvent sound = SoundEvent.m_262824_(id);
        ForgeRegistries.SOUND_EVENTS.register(id, sound);
        return sound;
    }
}
