/*
 * A fixed, damage-refusing box mob that, after a server-side interaction, runs a timed opening
 * sequence and then asks FalsitySpawnManager to spawn near its position. Interaction records the
 * opener and sets sequenceTicks to 1. Each later update on a ServerLevel increments that counter,
 * sets the synced phase string that the animation controller reads, and emits rings of smoke. Past
 * 60 it calls finishIntro. World progress goes through FalsityPersistenceManager twice: once at
 * open, to record the box UUID, and once at finish, to set the intro flags and clear that UUID.
 * The entity tag keeps counter, phase, variant and opener, so a reload resumes mid-sequence.
 */
package com.selnotor.falsity.entity;

import com.selnotor.falsity.behavior.FalsitySpawnManager;
import com.selnotor.falsity.registry.ModSounds;
import com.selnotor.falsity.world.CompanionIdentity;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class CardboardBoxEntity extends PathfinderMob implements GeoEntity {
    /**
     * Synced stage name that the client animation controller reads; the server changes it only
     * through setPhase, and m_8097_ registers "idle" as its start value.
     */
    private static final EntityDataAccessor<String> PHASE = SynchedEntityData.m_135353_(CardboardBoxEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Synced variant string; getCompanionVariant and setCompanionVariant both pass it through
     * CompanionIdentity.normalizeVariant.
     */
    private static final EntityDataAccessor<String> COMPANION_VARIANT = SynchedEntityData.m_135353_(CardboardBoxEntity.class, EntityDataSerializers.f_135030_);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation START = RawAnimation.begin().thenPlay("start");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation VANISH = RawAnimation.begin().thenPlay("vanish");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Serves as both the started flag and the clock: 0 means unopened, interaction sets 1, and
     * each server update adds one. Interaction is refused once it is above 0, so a box opens only
     * once.
     */
    private int sequenceTicks = 0;
    /**
     * Player who opened the box and is preferred as the spawn target in finishIntro; null before
     * interaction or when the saved tag has no opener.
     */
    private UUID openerUuid;

    public CardboardBoxEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21557_(true);
        this.m_20242_(false);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 80.0D)
            .m_22268_(Attributes.f_22279_, 0.0D)
            .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // "idle" here is also the fallback used when a loaded tag has a blank phase.
        this.f_19804_.m_135372_(PHASE, "idle");
        this.f_19804_.m_135372_(COMPANION_VARIANT, "falsity");
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // These resets run on every update on both sides, before the server check, so the box
        // keeps zero motion and zero angles whatever the parent update did.
        this.m_20256_(Vec3.f_82478_);
        this.m_21573_().m_26573_();
        this.m_146922_(0.0F);
        this.m_146926_(0.0F);
        this.m_5616_(0.0F);
        this.m_5618_(0.0F);

        if (this.m_9236_().f_46443_ || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        // An unopened box does nothing past the resets above.
        if (sequenceTicks <= 0) {
            return;
        }

        sequenceTicks++;
        this.getCompanionVariant();
        // Every variant currently plays the short open sequence; the staged one below is never reached.
        boolean motherBox = true;
        if (motherBox) {
            setPhase("open");
            // Interaction leaves the counter at 1 and the increment runs first, so the first
            // update sees 2. Updates 33 to 52 each emit 6 smoke particles and later ones emit 14.
            // At 61 finishIntro runs, about 60 updates after opening.
            if (sequenceTicks > 32) {
                spawnSurroundingSmoke(serverLevel, sequenceTicks > 52 ? 14 : 6);
            }
            if (sequenceTicks > 60) {
                finishIntro(serverLevel);
            }
            return;
        }

        if (sequenceTicks <= 20) {
            setPhase("start");
        } else if (sequenceTicks <= 40) {
            setPhase("idle");
        } else if (sequenceTicks <= 110) {
            setPhase("open");
            spawnSurroundingSmoke(serverLevel, 8);
        } else if (sequenceTicks <= 138) {
            setPhase("vanish");
            spawnSurroundingSmoke(serverLevel, 16);
        } else {
            finishIntro(serverLevel);
        }
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (this.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }

        if (sequenceTicks > 0 || !(player instanceof ServerPlayer serverPlayer) || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return InteractionResult.CONSUME;
        }

        // Setting the counter to 1 arms the update logic above; from the next update it counts
        // upward.
        openerUuid = serverPlayer.m_20148_();
        sequenceTicks = 1;
        getCompanionVariant();
        boolean motherBox = true;
        if (motherBox) {
            setPhase("open");
            serverLevel.m_5594_(null, this.m_20183_(), ModSounds.FALSITY_OPEN_BOX.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
        }
        // The box UUID is stored in world state while the sequence runs; finishIntro resets it to
        // an empty string.
        FalsityWorldState state = FalsityPersistenceManager.get(serverLevel);
        state.cardboardBoxUuid = this.m_20148_().toString();
        FalsityPersistenceManager.save(serverLevel);
        return InteractionResult.CONSUME;
    }

    private void finishIntro(ServerLevel level) {
        // Looks the opener up among the server's players by UUID. If that finds nobody, it falls
        // back to the first player in this level. If the level has no players, player stays null:
        // the flags are still saved but nothing is spawned.
        ServerPlayer player = openerUuid == null ? null : level.m_7654_().m_6846_().m_11259_(openerUuid);
        if (player == null && !level.m_6907_().isEmpty()) {
            player = level.m_6907_().get(0);
        }

        // The world flags are written and saved before the spawn attempt, so they are set even
        // when no spawn follows.
        FalsityWorldState state = FalsityPersistenceManager.get(level);
        state.cardboardIntroOpened = true;
        state.cardboardIntroSpawned = true;
        state.cardboardBoxUuid = "";
        FalsityPersistenceManager.save(level);

        // The spawn happens only when findExisting reports nothing, so a second box finishing
        // later does not add another.
        if (player != null && FalsitySpawnManager.findExisting(level).isEmpty()) {
            FalsitySpawnManager.spawnAfterCardboardIntro(player, this.m_20183_());
        }

        spawnSurroundingSmoke(level, 36);
        this.m_146870_();
    }

    /**
     * Places count particles evenly around a circle of radius 0.45 above the box.
     */
    private void spawnSurroundingSmoke(ServerLevel level, int count) {
        double radius = 0.45D;
        for (int i = 0; i < count; i++) {
            // With count 6, points sit 60 degrees apart, and the whole ring turns 0.17 rad per
            // step of f_19797_, so it appears to spin. Math.max keeps the division defined for a
            // count of 0.
            double angle = this.f_19797_ * 0.17D + (Math.PI * 2.0D * i / Math.max(1, count));
            double x = this.m_20185_() + Math.cos(angle) * radius;
            // Each ring starts 3 blocks above the entity and steps up 0.18 per index, repeating
            // every six points, so the column is at most 0.9 tall.
            double y = this.m_20186_() + 3.0D + (i % 6) * 0.18D;
            double z = this.m_20189_() + Math.sin(angle) * radius;
            level.m_8767_(ParticleTypes.f_123777_, x, y, z, 1, 0.02D, 0.03D, 0.02D, 0.006D);
        }
    }

    public String getPhase() {
        return this.f_19804_.m_135370_(PHASE);
    }

    public String getCompanionVariant() {
        // Normalizing on read as well means even a raw synced value comes back in normalized form.
        return CompanionIdentity.normalizeVariant(this.f_19804_.m_135370_(COMPANION_VARIANT));
    }

    public void setCompanionVariant(String variant) {
        this.f_19804_.m_135381_(COMPANION_VARIANT, CompanionIdentity.normalizeVariant(variant));
    }

    private void setPhase(String phase) {
        // The update path calls this every time with the same value, so the comparison leaves the
        // entry untouched unless the phase really changes.
        if (!phase.equals(this.f_19804_.m_135370_(PHASE))) {
            this.f_19804_.m_135381_(PHASE, phase);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Every damage source and amount is refused by returning false.
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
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
        // Saving the counter lets a box reloaded mid-sequence continue from the same count instead
        // of restarting or freezing at 0.
        tag.m_128405_("SequenceTicks", sequenceTicks);
        tag.m_128359_("Phase", getPhase());
        tag.m_128359_("CompanionVariant", getCompanionVariant());
        if (openerUuid != null) {
            tag.m_128362_("Opener", openerUuid);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        sequenceTicks = tag.m_128451_("SequenceTicks");
        // A blank stored phase falls back to "idle".
        setPhase(tag.m_128461_("Phase").isBlank() ? "idle" : tag.m_128461_("Phase"));
        if (tag.m_128441_("CompanionVariant")) {
            setCompanionVariant(tag.m_128461_("CompanionVariant"));
        }
        // Without a stored opener the field stays null, and finishIntro then falls back to the
        // first player in the level.
        if (tag.m_128403_("Opener")) {
            openerUuid = tag.m_128342_("Opener");
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // Evaluated by GeckoLib on the client: phase "open" selects OPEN and any other phase
        // selects IDLE, so the visuals follow whatever the server last synced.
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            getCompanionVariant();
            boolean motherBox = true;
            if (motherBox) {
                state.setAnimation("open".equals(getPhase()) ? OPEN : IDLE);
                return PlayState.CONTINUE;
            }
            switch (getPhase()) {
                case "start" -> state.setAnimation(START);
                case "open" -> state.setAnimation(OPEN);
                case "vanish" -> state.setAnimation(VANISH);
                default -> state.setAnimation(IDLE);
            }
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
