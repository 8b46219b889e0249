/*
 * Runs a scripted pursuer that counts its own age and follows one of two timelines before removing
 * itself. Each call of m_8119_ that passes the level checks advances lifeTicks and the cooldowns,
 * and resolves a player through findTarget. It then hands off to handleWindowBreakChase or
 * handleFatalJumpscare, chosen by the fatalJumpscare flag that callers set with setFatalJumpscare,
 * together with setTargetPlayer and setCompanionVariant. The current BreakerMode is kept as a
 * synced string, so the GeckoLib controller and getClientAnimationName can choose an animation
 * from it. All timeline state goes to and from the CompoundTag, so a reloaded entity resumes
 * partway through its sequence.
 */
package com.selnotor.falsity.entity;

import com.selnotor.falsity.registry.ModSounds;
import com.selnotor.falsity.world.CompanionIdentity;
import com.selnotor.falsity.world.FalsityPersistenceManager;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class FalsityAnomalyBreakerEntity extends PathfinderMob implements GeoEntity {
    /**
     * Holds the BreakerMode enum name as a synced string rather than an ordinal; getBreakerMode
     * parses it back and falls back to WINDOW on any unknown text.
     */
    private static final EntityDataAccessor<String> MODE =
            SynchedEntityData.m_135353_(FalsityAnomalyBreakerEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Stored already normalized through CompanionIdentity on every write and read; it starts as
     * "falsity" from m_8097_.
     */
    private static final EntityDataAccessor<String> COMPANION_VARIANT =
            SynchedEntityData.m_135353_(FalsityAnomalyBreakerEntity.class, EntityDataSerializers.f_135030_);

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WINDOW_ANIM = RawAnimation.begin().thenLoop("window");
    private static final RawAnimation CHASE_ANIM = RawAnimation.begin().thenLoop("run");
    private static final RawAnimation FALSITY_CHASE_ANIM = RawAnimation.begin().thenLoop("chase");
    private static final RawAnimation JUMPSCARE_ANIM = RawAnimation.begin().thenLoop("spotted");

    /**
     * GeckoLib animation state for this instance, returned unchanged by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Preferred victim; findTarget uses it first and overwrites it with the nearest player
     * whenever the UUID no longer resolves to a ServerPlayer.
     */
    private UUID targetPlayer;
    /**
     * Drives both timelines: chase thresholds are 70, 94 and 440, fatal thresholds are 16 and 60,
     * and 80 is the grace period with no target.
     */
    private int lifeTicks = 0;
    /**
     * Set to the cooldownAfterHit value after a contact hit; while it is above 6 the chase shows
     * JUMPSCARE instead of CHASE.
     */
    private int attackCooldown = 0;
    private int chaseSoundCooldown = 0;
    /**
     * Selects the branch in m_8119_; false means the window-break chase, true means the short
     * fatal sequence.
     */
    private boolean fatalJumpscare = false;
    /**
     * One-shot latch shared by both timelines so the opening sound and effect happen once, even
     * after a reload.
     */
    private boolean startSoundPlayed = false;
    private boolean fatalImpactStarted = false;
    /**
     * Previous value from m_20280_, used by recoverChaseIfStuck; MAX_VALUE means no baseline, so
     * the next comparison always counts as progress.
     */
    private double lastChaseDistance = Double.MAX_VALUE;
    private int chaseStuckTicks = 0;
    /**
     * Latch for playChaseStartScream; periodicScreamCooldown is shared with playChaseLoop, which
     * re-arms it after each loop sound.
     */
    private boolean chaseStartScreamPlayed = false;
    private int periodicScreamCooldown = 0;

    public FalsityAnomalyBreakerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_274367_(2.0f);
    }

    /**
     * f_22281_ is set to 4.05 here and read back by hurtTargetDirectly as the hit amount.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 90.0d)
                .m_22268_(Attributes.f_22279_, 0.4093632d)
                .m_22268_(Attributes.f_22281_, 4.05d)
                .m_22268_(Attributes.f_22277_, 80.0d)
                .m_22268_(Attributes.f_22278_, 1.0d);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(MODE, BreakerMode.WINDOW.name());
        this.f_19804_.m_135372_(COMPANION_VARIANT, "falsity");
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (!this.m_9236_().f_46443_ && this.m_20159_()) {
            this.m_8127_();
        }

        // Everything below needs a ServerLevel (sounds, player lookup, block breaking), so other
        // sides only get the super behaviour.
        if (this.m_9236_().f_46443_ || !(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Cooldowns count down by one per call and stop at zero, so their values are call counts.
        lifeTicks++;
        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        if (this.chaseSoundCooldown > 0) {
            this.chaseSoundCooldown--;
        }
        if (this.periodicScreamCooldown > 0) {
            this.periodicScreamCooldown--;
        }

        ServerPlayer player = this.findTarget(level);
        if (player == null) {
            // Gives a new entity 80 calls to find a player before m_146870_ is called; an older
            // one that loses its target is removed on the next call.
            if (lifeTicks > 80) {
                this.m_146870_();
            }
            return;
        }

        // Turns toward the player before either branch, so both timelines start each call already
        // facing the target.
        faceTarget(player, 90.0f);
        if (fatalJumpscare) {
            handleFatalJumpscare(level, player);
        } else {
            handleWindowBreakChase(level, player);
        }
    }

    private void handleWindowBreakChase(ServerLevel level, ServerPlayer player) {
        // Runs once per entity: the first call forces WINDOW, optionally plays the break sound,
        // and applies a 60-duration effect to the player.
        if (!startSoundPlayed) {
            startSoundPlayed = true;
            setBreakerMode(BreakerMode.WINDOW);
            if (!isFalsityMonster()) {
                level.m_5594_(null, this.m_20183_(), ModSounds.FALSITY_WINDOW_BREAK.get(), SoundSource.HOSTILE, 1.45f, 0.78f);
            }
            player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, false, false));
        }

        // Phase one, calls 1 to 70: hold WINDOW and do nothing else.
        if (lifeTicks <= 70) {
            setBreakerMode(BreakerMode.WINDOW);
            return;
        }

        // Phase two, calls 71 to 94: short bursts 2.85 blocks toward the player, plus obstacle
        // breaking.
        if (lifeTicks <= 94) {
            setBreakerMode(BreakerMode.CHASE);
            burstToward(player, 2.85d, 1.33488d);
            breakWeakObstacles(level);
            return;
        }

        // A hit sets attackCooldown to 12, and it then counts down 11, 10 and so on; the mode
        // shows JUMPSCARE until it drops to 6, which takes six calls.
        setBreakerMode(attackCooldown > 6 ? BreakerMode.JUMPSCARE : BreakerMode.CHASE);
        // Must run before playChaseLoop: it clears periodicScreamCooldown on its first run, so the
        // loop sound also plays on that same call.
        playChaseStartScream(level, player);
        playChaseLoop(level);
        destroyNearbyBeds(level, player);
        this.faceTarget(player, 90.0f);
        stabilizeChasePosition(level, player);
        // Three movement requests are stacked: m_21573_ and m_21566_ both aim at the player at
        // 1.79632, then driveDirectlyToward overwrites the velocity outright.
        this.m_21573_().m_5624_(player, 1.79632d);
        this.m_21566_().m_6849_(player.m_20185_(), player.m_20186_(), player.m_20189_(), 1.79632d);
        driveDirectlyToward(level, player, 0.229896d);
        recoverChaseIfStuck(level, player);
        breakWeakObstacles(level);
        tryContactAttack(player, 12);
        // The chase lasts until lifeTicks passes 440, then the entity calls m_146870_ whether or
        // not a hit landed.
        if (lifeTicks > 440) {
            this.m_146870_();
        }
    }

    private void handleFatalJumpscare(ServerLevel level, ServerPlayer player) {
        this.m_21573_().m_26573_();

        if (!startSoundPlayed) {
            startSoundPlayed = true;
            setBreakerMode(BreakerMode.WINDOW);
            if (!isFalsityMonster()) {
                level.m_5594_(null, this.m_20183_(), ModSounds.FALSITY_WINDOW_BREAK.get(), SoundSource.HOSTILE, 1.35f, 0.62f);
            }
        }

        // For the first 16 calls the entity only holds WINDOW and keeps looking at the player.
        if (lifeTicks <= 16) {
            setBreakerMode(BreakerMode.WINDOW);
            this.m_21563_().m_24960_(player, 90.0f, 90.0f);
            return;
        }

        // The impact runs once, on call 17: teleport into view, play the sound, and apply two
        // 80-duration effects, the second at amplifier 9.
        if (!fatalImpactStarted) {
            fatalImpactStarted = true;
            setBreakerMode(BreakerMode.JUMPSCARE);
            moveIntoPlayerView(player);
            level.m_5594_(null, player.m_20183_(), isFalsityMonster()
                            ? ModSounds.FALSITY_ANOMALY_JUMPSCARE.get()
                            : ModSounds.FALSITY_JUMPSCARE.get(),
                    SoundSource.HOSTILE, 1.7f, isFalsityMonster() ? 1.0f : 0.78f);
            player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 9, false, false));
        }

        setBreakerMode(BreakerMode.JUMPSCARE);
        this.m_21563_().m_24960_(player, 90.0f, 90.0f);

        if (lifeTicks > 60) {
            // Damage is capped so the player is always left with at least one health point.
            float damage = Math.min(4.0f, Math.max(0.0f, player.m_21223_() - 1.0f));
            if (damage > 0.0f) {
                player.m_6469_(level.m_269111_().m_269425_(), damage);
            }
            // m_146870_ runs on call 61 even when no damage was dealt.
            this.m_146870_();
        }
    }

    /**
     * Moves to a point `distance` blocks along the horizontal direction to the player, at the
     * player's y. For example, with the player 3 east and 4 south, length is 5 and the point is
     * offset by (1.71, 2.28) for distance 2.85.
     */
    private void burstToward(ServerPlayer player, double distance, double speed) {
        double vx = player.m_20185_() - this.m_20185_();
        double vz = player.m_20189_() - this.m_20189_();
        // The 0.001 floor avoids dividing by zero when the entity stands directly above or below
        // the player.
        double length = Math.max(0.001d, Math.sqrt(vx * vx + vz * vz));
        faceTarget(player, 90.0f);
        this.m_21573_().m_26519_(this.m_20185_() + vx / length * distance, player.m_20186_(), this.m_20189_() + vz / length * distance, speed);
        this.m_21566_().m_6849_(this.m_20185_() + vx / length * distance, player.m_20186_(), this.m_20189_() + vz / length * distance, speed);
    }

    private void moveIntoPlayerView(ServerPlayer player) {
        // The point is placed 1.35 blocks along the normalized m_20154_ vector horizontally, at
        // the player's y. The yaw is the player's yaw plus 180, so the entity faces back toward
        // them.
        Vec3 gaze = player.m_20154_().m_82541_();
        double x = player.m_20185_() + gaze.f_82479_ * 1.35d;
        double z = player.m_20189_() + gaze.f_82481_ * 1.35d;
        this.m_7678_(x, player.m_20186_(), z, player.m_146908_() + 180.0f, 0.0f);
    }

    /**
     * A cached UUID wins whenever it still resolves; otherwise the closest player whose m_20280_
     * value is below 16384 (128 × 128) is chosen and cached. The result is null when none
     * qualifies.
     */
    private ServerPlayer findTarget(ServerLevel level) {
        if (targetPlayer != null) {
            if (level.m_46003_(targetPlayer) instanceof ServerPlayer sp) {
                return sp;
            }
        }
        ServerPlayer nearest = level.m_6907_().stream()
                .filter(p -> p.m_20280_(this) < 16384.0d)
                .min(Comparator.comparingDouble(p -> p.m_20280_(this)))
                .orElse(null);
        if (nearest != null) {
            targetPlayer = nearest.m_20148_();
        }
        return nearest;
    }

    /**
     * Throttled by periodicScreamCooldown: 188 calls between sounds on the isFalsityMonster
     * branch, 100 on the other.
     */
    private void playChaseLoop(ServerLevel level) {
        if (periodicScreamCooldown > 0) {
            return;
        }
        if (isFalsityMonster()) {
            level.m_5594_(null, this.m_20183_(),
                    ModSounds.FALSITY_MONSTER_CHASE.get(),
                    SoundSource.HOSTILE, 1.5f, 1.0f);
            periodicScreamCooldown = 188;
        } else {
            level.m_5594_(null, this.m_20183_(),
                    ModSounds.FALSITY_ANOMALY_SCREAM1.get(),
                    SoundSource.HOSTILE, 1.25f, 0.96f);
            periodicScreamCooldown = 100;
        }
    }

    /**
     * Plays at the player's position rather than the entity's, and only once per entity through
     * chaseStartScreamPlayed, which is saved in the tag.
     */
    private void playChaseStartScream(ServerLevel level, ServerPlayer player) {
        if (chaseStartScreamPlayed) {
            return;
        }
        chaseStartScreamPlayed = true;
        periodicScreamCooldown = 0;
        if (!isFalsityMonster()) {
            level.m_5594_(null, player.m_20183_(),
                    ModSounds.FALSITY_ANOMALY_SCREAMING.get(),
                    SoundSource.HOSTILE, 2.0f, 0.95f);
        }
    }

    private boolean isFalsityMonster() {
        this.getCompanionVariant();
        return true;
    }

    /**
     * Progress means the m_20280_ value dropped by more than 0.45 since the previous call. For
     * example, 100 then 99.8 is not below 99.55, so it counts as stalled. Eighteen stalled calls
     * in a row trigger a longer 4.2-block burst, a stronger push and obstacle breaking, then the
     * count restarts.
     */
    private void recoverChaseIfStuck(ServerLevel level, ServerPlayer player) {
        double distance = this.m_20280_(player);
        if (distance < lastChaseDistance - 0.45d) {
            chaseStuckTicks = 0;
        } else {
            chaseStuckTicks++;
        }
        lastChaseDistance = distance;
        if (chaseStuckTicks >= 18) {
            chaseStuckTicks = 0;
            burstToward(player, 4.2d, 2.027040d);
            driveDirectlyToward(level, player, 0.281808d);
            breakWeakObstacles(level);
        }
    }

    private void faceTarget(ServerPlayer player, float turnSpeed) {
        double dx = player.m_20185_() - this.m_20185_();
        double dz = player.m_20189_() - this.m_20189_();
        // Converts the radians result of Mth.m_14136_(dz, dx) to degrees, then subtracts 90. A
        // player straight along +x gives 0 degrees, so the yaw is -90.
        float yaw = (float)(Mth.m_14136_(dz, dx) * 57.2957763671875d) - 90.0f;
        this.m_146922_(yaw);
        // The same yaw is copied into every rotation field so the body, head and previous-rotation
        // values agree and no turn is blended in.
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
        this.f_20884_ = yaw;
        this.f_20886_ = yaw;
        this.f_19859_ = yaw;
        this.m_21563_().m_24960_(player, turnSpeed, turnSpeed);
    }

    /**
     * The push uses only the horizontal direction, even though delta includes y. Example: delta
     * (3, y, 4) gives length 5, so vx = 0.6 × speed and vz = 0.8 × speed, and 35% of the old
     * horizontal velocity is kept.
     */
    private void driveDirectlyToward(ServerLevel level, ServerPlayer player, double speed) {
        Vec3 delta = player.m_20182_().m_82546_(this.m_20182_());
        double length = Math.max(0.001d, Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_));
        double vx = delta.f_82479_ / length * speed;
        double vz = delta.f_82481_ / length * speed;
        Vec3 velocity = this.m_20184_();
        // Upward velocity is dropped each call, so only the 0.44 hop below can lift the entity.
        double y = Math.min(velocity.f_82480_, 0.0d);
        // Hop when blocked by a step so the chase does not stall against ledges.
        if ((this.f_19862_ || needsStepUp(level, delta, length)) && this.m_20096_()) {
            y = 0.44d;
        }
        this.m_20334_(velocity.f_82479_ * 0.35d + vx, y, velocity.f_82481_ * 0.35d + vz);
        this.f_19812_ = true;
    }

    /**
     * A more than 2.25 block lead above the player while m_20096_ is false forces a downward speed
     * of at least 0.55. Because && binds tighter than ||, the snap runs when the entity is over 5
     * above, or over 2.75 above with a horizontal value under 10.
     */
    private void stabilizeChasePosition(ServerLevel level, ServerPlayer player) {
        this.m_20242_(false);
        double yDiff = this.m_20186_() - player.m_20186_();
        if (yDiff > 2.25d && !this.m_20096_()) {
            Vec3 velocity = this.m_20184_();
            this.m_20334_(velocity.f_82479_, Math.min(velocity.f_82480_, -0.55d), velocity.f_82481_);
            this.f_19812_ = true;
        }

        double horizontalDistance = horizontalDistanceSqr(player);
        if (yDiff > 5.0d || horizontalDistance < 10.0d && yDiff > 2.75d) {
            BlockPos landing = findGroundNear(level, player.m_20183_());
            this.m_7678_(landing.m_123341_() + 0.5d, landing.m_123342_(), landing.m_123343_() + 0.5d, this.m_146908_(), 0.0f);
            this.m_21573_().m_26573_();
            // Resetting the stall tracking keeps the jump from counting as progress or as a stall
            // on the next check.
            lastChaseDistance = Double.MAX_VALUE;
            chaseStuckTicks = 0;
        }
    }

    /**
     * Scans boxes of growing radius 1 to 5, spanning ±2 vertically, and skips positions whose
     * m_123331_ value to center falls outside 4 to 36. It returns the first spot whose own and
     * upper states pass m_60795_ and whose lower state passes m_280296_. If none is found it
     * returns center, so the snap lands on the player's own position.
     */
    private BlockPos findGroundNear(ServerLevel level, BlockPos center) {
        for (int radius = 1; radius <= 5; radius++) {
            for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -2, -radius), center.m_7918_(radius, 2, radius))) {
                if (pos.m_123331_(center) < 4.0d || pos.m_123331_(center) > 36.0d) {
                    continue;
                }
                if (level.m_8055_(pos).m_60795_()
                        && level.m_8055_(pos.m_7494_()).m_60795_()
                        && level.m_8055_(pos.m_7495_()).m_280296_()) {
                    return pos.m_7949_();
                }
            }
        }
        return center;
    }

    /**
     * Either the box grown by 4.2 overlaps the player's box, or the horizontal value is within 9.5
     * squared (90.25) and the vertical gap is at most 13.
     */
    private boolean canReachTarget(ServerPlayer player) {
        return this.m_20191_().m_82400_(4.2d).m_82381_(player.m_20191_())
                || horizontalDistanceSqr(player) <= 9.5d * 9.5d && Math.abs(player.m_20186_() - this.m_20186_()) <= 13.0d;
    }

    /**
     * Only reached from the full chase phase; a successful reach sets the cooldown whether or not
     * damage actually applied.
     */
    private void tryContactAttack(ServerPlayer player, int cooldownAfterHit) {
        if (this.attackCooldown > 0) {
            return;
        }
        if (canReachTarget(player)) {
            setBreakerMode(BreakerMode.JUMPSCARE);
            this.m_6674_(InteractionHand.MAIN_HAND);
            hurtTargetDirectly(player);
            this.attackCooldown = cooldownAfterHit;
        }
    }

    private void hurtTargetDirectly(ServerPlayer player) {
        // Clears player.f_19802_ first so a hit from the previous cooldown window does not block
        // this one.
        player.f_19802_ = 0;
        float amount = (float)this.m_21133_(Attributes.f_22281_);
        amount = Math.max(1.0f, amount);
        // Three attempts in order: a source built from this mob, then a fallback source from the
        // level, then a direct health write floored at 0. The last two are skipped when m_7500_ or
        // m_5833_ is true.
        boolean attacked = player.m_6469_(this.m_269291_().m_269333_(this), amount);
        if (!attacked && !player.m_7500_() && !player.m_5833_()) {
            attacked = player.m_6469_(this.m_9236_().m_269111_().m_269425_(), amount);
        }
        if (!attacked && !player.m_7500_() && !player.m_5833_()) {
            player.m_21153_(Math.max(0.0f, player.m_21223_() - amount));
        }
    }

    private double horizontalDistanceSqr(ServerPlayer player) {
        double dx = player.m_20185_() - this.m_20185_();
        double dz = player.m_20189_() - this.m_20189_();
        return dx * dx + dz * dz;
    }

    /**
     * Checks the block 1.10 ahead at foot height: it triggers when that block fails m_60795_ and
     * the one above passes, which is a one-block step.
     */
    private boolean needsStepUp(ServerLevel level, Vec3 horizontal, double length) {
        BlockPos shoulder = BlockPos.m_274561_(this.m_20185_() + horizontal.f_82479_ / length * 1.10d, this.m_20186_(), this.m_20189_() + horizontal.f_82481_ / length * 1.10d);
        return !level.m_8055_(shoulder).m_60795_() && level.m_8055_(shoulder.m_7494_()).m_60795_();
    }

    private void breakWeakObstacles(ServerLevel level) {
        // Runs only when f_19797_ is a multiple of 5, and only while the persistence flag allows
        // breaking doors and windows.
        if (this.f_19797_ % 5 != 0) {
            return;
        }
        if (!FalsityPersistenceManager.get(level).anomalyBreaksDoorsAndWindows) {
            return;
        }
        ravageForwardWall(level);
    }

    private void ravageForwardWall(ServerLevel level) {
        // 0.017453292 converts degrees to radians. The side vector is the forward vector turned a
        // quarter turn, so the scan is centred on the facing direction.
        float yawRad = this.m_146908_() * 0.017453292f;
        double forwardX = -Mth.m_14031_(yawRad);
        double forwardZ = Mth.m_14089_(yawRad);
        double sideX = forwardZ;
        double sideZ = -forwardX;
        BlockPos base = this.m_20183_();
        // Scans 3 deep, 5 wide and 5 high, which is 75 positions per run, and passes each one to
        // tryBreak.
        for (int depth = 1; depth <= 3; depth++) {
            for (int side = -2; side <= 2; side++) {
                for (int height = 0; height <= 4; height++) {
                    BlockPos target = BlockPos.m_274561_(
                            this.m_20185_() + forwardX * depth + sideX * side,
                            base.m_123342_() + height,
                            this.m_20189_() + forwardZ * depth + sideZ * side
                    );
                    tryBreak(level, target);
                }
            }
        }
    }

    private void destroyNearbyBeds(ServerLevel level, ServerPlayer player) {
        // Runs when f_19797_ is a multiple of 10. It centres on the player when the m_20280_ value
        // is under 64, otherwise on itself. It breaks at most one bed block per run and returns
        // after the first.
        if (this.f_19797_ % 10 != 0) {
            return;
        }

        BlockPos origin = this.m_20280_(player) < 64.0d
                ? player.m_20183_()
                : this.m_20183_();

        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-2, -1, -2), origin.m_7918_(2, 1, 2))) {
            if (level.m_8055_(pos).m_60734_() instanceof BedBlock) {
                level.m_46953_(pos, true, this);
                level.m_5594_(null, pos, SoundEvents.f_12630_, SoundSource.HOSTILE, 1.2f, 0.68f);
                return;
            }
        }
    }

    /**
     * Only blocks that isDoorOrWindow accepts are broken, with false passed to m_46953_; every
     * other solid block is left alone.
     */
    private void tryBreak(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            return;
        }
        if (isDoorOrWindow(state)) {
            level.m_46953_(pos, false, this);
        }
    }

    /**
     * A DoorBlock or either of the two listed blocks always matches. Otherwise the registry path
     * must contain "glass" or "window", so a block with no registry key is judged only by the
     * earlier checks.
     */
    private boolean isDoorOrWindow(BlockState state) {
        if (state.m_60734_() instanceof DoorBlock) {
            return true;
        }
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        String path = id == null ? "" : id.m_135815_();
        return state.m_60713_(Blocks.f_50058_) ||
                state.m_60713_(Blocks.f_50185_) ||
                path.contains("glass") || path.contains("window");
    }

    private boolean canRavage(BlockState state, ServerLevel level, BlockPos pos) {
        if (state.m_60713_(Blocks.f_50375_) ||
                state.m_60713_(Blocks.f_50272_) ||
                state.m_60713_(Blocks.f_50448_) ||
                state.m_60713_(Blocks.f_50447_) ||
                state.m_60713_(Blocks.f_50257_) ||
                state.m_60713_(Blocks.f_50258_) ||
                state.m_60713_(Blocks.f_50142_) ||
                state.m_60713_(Blocks.f_50677_) ||
                state.m_60713_(Blocks.f_50678_)) {
            return false;
        }
        float hardness = state.m_60800_(level, pos);
        return hardness >= 0.0f && hardness <= 8.0f;
    }

    public void setTargetPlayer(UUID targetPlayer) {
        this.targetPlayer = targetPlayer;
    }

    /**
     * Enabling the flag also resets the synced mode to WINDOW, so the fatal sequence starts from
     * its window pose.
     */
    public void setFatalJumpscare(boolean fatalJumpscare) {
        this.fatalJumpscare = fatalJumpscare;
        if (fatalJumpscare) {
            setBreakerMode(BreakerMode.WINDOW);
        }
    }

    /**
     * A null mode is stored as WINDOW, so the synced string always holds a valid enum name.
     */
    private void setBreakerMode(BreakerMode mode) {
        if (mode == null) {
            mode = BreakerMode.WINDOW;
        }
        this.f_19804_.m_135381_(MODE, mode.name());
    }

    private BreakerMode getBreakerMode() {
        try {
            return BreakerMode.valueOf(this.f_19804_.m_135370_(MODE));
        } catch (IllegalArgumentException ex) {
            return BreakerMode.WINDOW;
        }
    }

    /**
     * Mirrors the choice made in registerControllers, returning the animation names that the
     * RawAnimation constants loop.
     */
    public String getClientAnimationName() {
        return switch (getBreakerMode()) {
            case WINDOW -> "window";
            case CHASE -> isFalsityMonster() ? "chase" : "run";
            case JUMPSCARE -> "spotted";
        };
    }

    public void setCompanionVariant(String variant) {
        this.f_19804_.m_135381_(COMPANION_VARIANT, CompanionIdentity.normalizeVariant(variant));
    }

    public String getCompanionVariant() {
        return CompanionIdentity.normalizeVariant(this.f_19804_.m_135370_(COMPANION_VARIANT));
    }

    @Override
    public Component m_7755_() {
        return isFalsityMonster() ? Component.m_237113_("Falsity Monster") : super.m_7755_();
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
        tag.m_128359_("Mode", getBreakerMode().name());
        tag.m_128359_("CompanionVariant", getCompanionVariant());
        if (targetPlayer != null) {
            tag.m_128362_("TargetPlayer", targetPlayer);
        }
        tag.m_128405_("LifeTicks", lifeTicks);
        tag.m_128405_("AttackCooldown", attackCooldown);
        tag.m_128405_("ChaseSoundCooldown", chaseSoundCooldown);
        tag.m_128379_("FatalJumpscare", fatalJumpscare);
        tag.m_128379_("StartSoundPlayed", startSoundPlayed);
        tag.m_128379_("FatalImpactStarted", fatalImpactStarted);
        tag.m_128347_("LastChaseDistance", lastChaseDistance);
        tag.m_128405_("ChaseStuckTicks", chaseStuckTicks);
        tag.m_128379_("ChaseStartScreamPlayed", chaseStartScreamPlayed);
        tag.m_128405_("PeriodicScreamCooldown", periodicScreamCooldown);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        try {
            // An unknown Mode value falls back to WINDOW. The variant and TargetPlayer are only
            // overwritten when present, so missing keys keep the defaults from m_8097_ and a null
            // target.
            setBreakerMode(BreakerMode.valueOf(tag.m_128461_("Mode")));
        } catch (IllegalArgumentException ignored) {
            setBreakerMode(BreakerMode.WINDOW);
        }
        if (tag.m_128441_("CompanionVariant")) {
            setCompanionVariant(tag.m_128461_("CompanionVariant"));
        }
        if (tag.m_128403_("TargetPlayer")) {
            targetPlayer = tag.m_128342_("TargetPlayer");
        }
        lifeTicks = tag.m_128451_("LifeTicks");
        attackCooldown = tag.m_128451_("AttackCooldown");
        chaseSoundCooldown = tag.m_128451_("ChaseSoundCooldown");
        fatalJumpscare = tag.m_128471_("FatalJumpscare");
        startSoundPlayed = tag.m_128471_("StartSoundPlayed");
        fatalImpactStarted = tag.m_128471_("FatalImpactStarted");
        // A missing key restores MAX_VALUE, so the first stall check after loading counts as
        // progress.
        lastChaseDistance = tag.m_128441_("LastChaseDistance") ? tag.m_128459_("LastChaseDistance") : Double.MAX_VALUE;
        chaseStuckTicks = tag.m_128451_("ChaseStuckTicks");
        chaseStartScreamPlayed = tag.m_128471_("ChaseStartScreamPlayed");
        periodicScreamCooldown = tag.m_128451_("PeriodicScreamCooldown");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Checked on each controller update with a transition of 2; it reads only the synced mode,
        // so clients animate from the server's state.
        controllers.add(new AnimationController<>(this, "main", 2, state -> {
            switch (getBreakerMode()) {
                case WINDOW -> state.setAnimation(WINDOW_ANIM);
                case CHASE -> state.setAnimation(isFalsityMonster() ? FALSITY_CHASE_ANIM : CHASE_ANIM);
                case JUMPSCARE -> state.setAnimation(JUMPSCARE_ANIM);
                default -> state.setAnimation(IDLE_ANIM);
            }
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    private enum BreakerMode {
        WINDOW,
        CHASE,
        JUMPSCARE
    }
}
