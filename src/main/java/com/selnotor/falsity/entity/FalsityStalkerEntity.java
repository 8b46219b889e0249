/*
 * A short-lived, immobile apparition that screams once on its first server update and turns each
 * player within 25 blocks to face it on every update. It calls m_146870_ when a player is within
 * 10 blocks or once lifeTicks reaches 120. lifeTicks counts on both sides: the server uses it for
 * the lifetime limit, and the client animation controller switches from appear to idle after 40.
 * Both counter and scream flag are saved, so a reloaded stalker neither restarts its timer nor
 * screams again.
 */
package com.selnotor.falsity.entity;

import com.selnotor.falsity.registry.ModSounds;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class FalsityStalkerEntity extends PathfinderMob implements GeoEntity {
    private static final RawAnimation APPEAR = RawAnimation.begin().thenPlay("appear");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Incremented on every update; 40 is the appear/idle boundary and 120 is the server lifetime
     * limit.
     */
    private int lifeTicks = 0;
    private boolean screamPlayed = false;

    public FalsityStalkerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21557_(true);
        this.m_20242_(false);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 20.0D)
            .m_22268_(Attributes.f_22279_, 0.0D)
            .m_22268_(Attributes.f_22277_, 32.0D)
            .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Counted on both sides: the client's animation reads it too.
        lifeTicks++;
        if (this.m_9236_().f_46443_ || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        this.m_20256_(Vec3.f_82478_);
        this.m_21573_().m_26573_();

        // The flag is saved in the tag, so this sound plays once per stalker even across reloads.
        if (!screamPlayed) {
            screamPlayed = true;
            serverLevel.m_5594_(null, this.m_20183_(), ModSounds.FALSITY_ANOMALY_SCREAM1.get(), SoundSource.HOSTILE, 1.65F, 0.86F);
        }

        // The close check runs before the look-forcing, so on the update a player gets within
        // range nobody is turned.
        if (hasClosePlayer(serverLevel)) {
            this.m_146870_();
            return;
        }

        forceNearbyPlayersToLook(serverLevel);

        if (lifeTicks >= 120) {
            this.m_146870_();
        }
    }

    private boolean hasClosePlayer(ServerLevel level) {
        // The inflated box is a coarse filter; the squared-distance test of 100 is the real
        // 10-block limit. A player offset by 8 and 6 horizontally gives 64 + 36 = 100 and counts
        // as close.
        AABB box = this.m_20191_().m_82400_(10.0D);
        for (ServerPlayer player : level.m_45976_(ServerPlayer.class, box)) {
            if (player.m_20280_(this) <= 100.0D) {
                return true;
            }
        }
        return false;
    }

    private void forceNearbyPlayersToLook(ServerLevel level) {
        // Same pattern at a larger range: a 25-block box, then squared distance above 625 is
        // skipped.
        AABB box = this.m_20191_().m_82400_(25.0D);
        // Aims at 72% of the entity's height above its base; a height of 2.0 puts the point 1.44
        // up.
        Vec3 target = this.m_20182_().m_82520_(0.0D, this.m_20206_() * 0.72D, 0.0D);
        for (ServerPlayer player : level.m_45976_(ServerPlayer.class, box)) {
            if (player.m_20280_(this) > 625.0D) {
                continue;
            }
            Vec3 from = target.m_82546_(player.m_146892_());
            // The horizontal length of the offset feeds the pitch angle, so pitch reflects height
            // over ground distance.
            double horizontal = Math.sqrt(from.f_82479_ * from.f_82479_ + from.f_82481_ * from.f_82481_);
            // The angle is converted from radians by the 180/π factor. The 90-degree shift and the
            // negated pitch line the result up with the player's yaw and pitch conventions, so a
            // target above the eyes gives a negative pitch.
            float yaw = (float)(Mth.m_14136_(from.f_82481_, from.f_82479_) * 57.2957763671875D) - 90.0F;
            float pitch = (float)(-(Mth.m_14136_(from.f_82480_, horizontal) * 57.2957763671875D));
            player.m_146922_(yaw);
            player.m_146926_(pitch);
            player.m_5616_(yaw);
            player.m_5618_(yaw);
            // Push the new rotation to the client by teleporting the player in place.
            player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(), yaw, pitch);
        }
    }

    public String getClientAnimationName() {
        // Uses the same 40 boundary as the animation controller: at 40 it reports "appear", at 41
        // "idle".
        return lifeTicks <= 40 ? "appear" : "idle";
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_7998_(Entity entity, boolean force) {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The tick count is saved so the 120 limit and the animation stage survive a reload.
        tag.m_128405_("LifeTicks", lifeTicks);
        tag.m_128379_("ScreamPlayed", screamPlayed);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        lifeTicks = tag.m_128451_("LifeTicks");
        // A tag without this key yields false, so the stalker would scream again.
        screamPlayed = tag.m_128471_("ScreamPlayed");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            // Reads the client's own lifeTicks count, since that field is not synced data.
            state.setAnimation(lifeTicks <= 40 ? APPEAR : IDLE);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
