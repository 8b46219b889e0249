/*
 * A server-side mob that runs a staged scare against one player, keeping the current stage in a
 * synced string and counting ticks since the last stage change in stageTicks. Each server tick
 * resolves a target player, turns toward it and hands control to the branch for the current stage:
 * a distant sighting that escalates to a bone-crack warning and then a timed chase, or a
 * standalone window observation or close-range jumpscare. The chase mixes vanilla navigation with
 * direct velocity writes, stuck recovery, teleporting onto ground near the target, drop avoidance,
 * bed and door/window breaking and a contact attack. Stages end by discarding the entity, in some
 * cases after asking AnomalyManager to spawn a follow-up, while the client animates purely from
 * the synced stage.
 */
package com.selnotor.falsity.entity;

import com.selnotor.falsity.behavior.AnomalyManager;
import com.selnotor.falsity.item.FlashlightItem;
import com.selnotor.falsity.registry.ModItems;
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
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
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

public class FalsityAnomalyEntity extends PathfinderMob implements GeoEntity {
    /**
     * Stages are plain strings in synced data. normalizeAnomalyStage turns any other value into
     * NONE, and NONE has no branch of its own in the tick, so such an entity only waits for the
     * 1200-tick timeout.
     */
    public static final String STAGE_NONE = "NONE";
    public static final String STAGE_DISTANT_SIGHTING = "DISTANT_SIGHTING";
    public static final String STAGE_WINDOW_OBSERVATION = "WINDOW_OBSERVATION";
    public static final String STAGE_FATAL_HELLO = "FATAL_HELLO";
    public static final String STAGE_BONE_CRACK_WARNING = "BONE_CRACK_WARNING";
    public static final String STAGE_CHASE = "CHASE";
    public static final String STAGE_JUMPSCARE_RECOVERY = "JUMPSCARE_RECOVERY";

    /**
     * Both accessors use the string serializer. Their defaults come from m_8097_, so a new entity
     * starts in DISTANT_SIGHTING with variant "falsity" until a setter changes them.
     */
    private static final EntityDataAccessor<String> STAGE = SynchedEntityData.m_135353_(FalsityAnomalyEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> COMPANION_VARIANT = SynchedEntityData.m_135353_(FalsityAnomalyEntity.class, EntityDataSerializers.f_135030_);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Kept across ticks and saves. If it stops resolving to a player in this level, the tick picks
     * the nearest player again and overwrites it.
     */
    private UUID targetPlayer;
    /**
     * Every stage transition resets this to 0 by hand, and each stage compares it with its own
     * limit (200, 60, 540, 70, 60, 40 or 1200 ticks).
     */
    private int stageTicks = 0;
    private int attackCooldown = 0;
    private int chaseSoundCooldown = 0;
    /**
     * MAX_VALUE means no sample yet, so the first comparison in recoverChaseIfStuck always counts
     * as progress and resets the stuck counter.
     */
    private double lastChaseDistance = Double.MAX_VALUE;
    private int chaseStuckTicks = 0;
    private boolean fatalGreetingDelivered = false;
    /**
     * Guards the one-time teleport, sound and effects at the start of handleFatalHello, and is
     * saved so a reload does not replay them.
     */
    private boolean fatalScareStarted = false;
    /**
     * Lets the flashlight cue play at most once per entity, including across reloads.
     */
    private boolean flashlightWarningSoundPlayed = false;
    /**
     * When true, the end of the chase skips AnomalyManager.scheduleRepeatStand, so an entity
     * spawned for a repeat does not schedule another.
     */
    private boolean repeatSequence = false;
    /**
     * Ticks until playChaseLoop may play again. It is zeroed on entering the chase so that the
     * first chase tick plays the sound.
     */
    private int periodicScreamCooldown = 0;

    public FalsityAnomalyEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_274367_(2.0F);
    }

    /**
     * The f_22281_ value, 3.24, is the one hurtTargetDirectly reads as its damage, raised to at
     * least 1.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0D)
                .m_22268_(Attributes.f_22279_, 0.3737664D)
                .m_22268_(Attributes.f_22281_, 3.24D)
                .m_22268_(Attributes.f_22277_, 64.0D)
                .m_22268_(Attributes.f_22278_, 0.9D);
    }

    /**
     * Only floating and looking goals are registered. All movement toward the player comes from
     * the chase branch of the tick, not from goals.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 32.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(STAGE, STAGE_DISTANT_SIGHTING);
        this.f_19804_.m_135372_(COMPANION_VARIANT, "falsity");
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Dismounts the entity whenever it ends up as a passenger. Combined with the riding
        // override that always returns false, it never stays mounted.
        if (!this.m_9236_().f_46443_ && this.m_20159_()) {
            this.m_8127_();
        }
        // All stage logic runs only on the server. The client sees only the synced stage and
        // variant.
        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel serverLevel) {
            stageTicks++;
            if (attackCooldown > 0) attackCooldown--;
            if (chaseSoundCooldown > 0) chaseSoundCooldown--;
            // Cooldowns count down to zero and stop there. stageTicks keeps counting even while no
            // player is found.
            if (periodicScreamCooldown > 0) periodicScreamCooldown--;

            ServerPlayer target = null;
            // A stored target is reused only while it resolves to a player in this same level.
            if (targetPlayer != null && serverLevel.m_46003_(targetPlayer) instanceof ServerPlayer p) target = p;
            if (target == null) {
                // Picks the nearest player within squared distance 16384, which is 128 blocks.
                // Once found, that player stays the target for as long as it resolves.
                target = serverLevel.m_6907_().stream()
                        .filter(p -> p.m_20280_(this) < 16384.0D)
                        .min(Comparator.comparingDouble(p -> p.m_20280_(this)))
                        .orElse(null);
                if (target != null) targetPlayer = target.m_20148_();
            }
            // With no player in range the entity stands idle and discards itself once stageTicks
            // passes 600, whatever stage it is in.
            if (target == null) {
                if (stageTicks > 600) this.m_146870_();
                return;
            }

            // Turns toward the target every tick with at most 70 degrees of look turn. Some
            // branches call this again at 90.
            faceTarget(target, 70.0F);
            String stage = getAnomalyStage();
            // Runs before the stage switch, so the flashlight cue can play on the same tick the
            // sighting escalates.
            handleFlashlightWarning(serverLevel, target, stage);

            if (STAGE_FATAL_HELLO.equals(stage)) {
                handleFatalHello(serverLevel, target);
            } else if (STAGE_WINDOW_OBSERVATION.equals(stage)) {
                handleWindowObservation(serverLevel, target);
            } else if (STAGE_DISTANT_SIGHTING.equals(stage) && (this.m_20280_(target) < 144.0D || stageTicks > 200)) {
                setAnomalyStage(STAGE_BONE_CRACK_WARNING);
                stageTicks = 0;
                faceTarget(target, 90.0F);
                serverLevel.m_5594_(null, this.m_20183_(), ModSounds.BONE_CRACK.get(), SoundSource.HOSTILE, 1.2F, 0.72F);
            } else if (STAGE_BONE_CRACK_WARNING.equals(stage) && stageTicks > 60) {
                setAnomalyStage(STAGE_CHASE);
                stageTicks = 0;
                periodicScreamCooldown = 0;
                faceTarget(target, 90.0F);
                playScreamingAtTarget(serverLevel, target);
            } else if (STAGE_CHASE.equals(stage)) {
                playChaseLoop(serverLevel);
                faceTarget(target, 90.0F);
                stabilizeChasePosition(serverLevel, target);
                destroyNearbyBeds(serverLevel, target);
                // The same speed goes to navigation and to the move control, and the direct
                // velocity push is added on top so the entity keeps closing in even when pathing
                // stalls.
                if (!avoidDeepDrop(serverLevel, target)) {
                    this.m_21573_().m_5624_(target, 1.66448D);
                    this.m_21566_().m_6849_(target.m_20185_(), target.m_20186_(), target.m_20189_(), 1.66448D);
                    driveDirectlyToward(serverLevel, target, 0.207648D);
                }
                recoverChaseIfStuck(serverLevel, target);
                breakWeakObstacles(serverLevel);
                tryContactAttack(target, 16);
                if (stageTicks > 540) {
                    if (!this.repeatSequence && target != null) AnomalyManager.scheduleRepeatStand(serverLevel, target);
                    this.m_146870_();
                }
            } else if (STAGE_JUMPSCARE_RECOVERY.equals(stage)) {
                if (stageTicks > 40) this.m_146870_();
            } else if (stageTicks > 1200 && !STAGE_CHASE.equals(stage)) {
                this.m_146870_();
            }
        }
    }

    /**
     * Uses a 188-tick cooldown for the monster cue. Over a 540-tick chase it plays at stageTicks
     * 1, 189 and 377, because the tick decrements the cooldown before this check.
     */
    private void playChaseLoop(ServerLevel level) {
        if (periodicScreamCooldown <= 0) {
            if (isFalsityMonster()) {
                level.m_5594_(null, this.m_20183_(), ModSounds.FALSITY_MONSTER_CHASE.get(), SoundSource.HOSTILE, 1.5F, 1.0F);
                periodicScreamCooldown = 188;
            } else {
                level.m_5594_(null, this.m_20183_(), ModSounds.FALSITY_ANOMALY_SCREAM1.get(), SoundSource.HOSTILE, 1.25F, 0.96F);
                periodicScreamCooldown = 100;
            }
        }
    }

    private void playScreamingAtTarget(ServerLevel level, ServerPlayer target) {
        if (isFalsityMonster()) return;
        // The cue is played at the player's position at the moment the chase starts.
        level.m_5594_(null, target.m_20183_(), ModSounds.FALSITY_ANOMALY_SCREAMING.get(), SoundSource.HOSTILE, 2.0F, 0.95F);
    }

    private boolean isFalsityMonster() {
        // Every variant is currently treated as the Falsity Monster.
        getCompanionVariant();
        return true;
    }

    /**
     * Acts only during the distant sighting. It checks both hands for a flashlight that
     * FlashlightItem.isOn reports as lit, and plays the bone crack at the entity with a higher
     * pitch than the escalation crack (0.90 against 0.72). It does not change the stage.
     */
    private void handleFlashlightWarning(ServerLevel level, ServerPlayer target, String stage) {
        if (flashlightWarningSoundPlayed || !STAGE_DISTANT_SIGHTING.equals(stage)) return;
        if ((target.m_21205_().m_150930_(ModItems.FLASHLIGHT.get()) && FlashlightItem.isOn(target.m_21205_()))
                || (target.m_21206_().m_150930_(ModItems.FLASHLIGHT.get()) && FlashlightItem.isOn(target.m_21206_()))) {
            flashlightWarningSoundPlayed = true;
            level.m_5594_(null, this.m_20183_(), ModSounds.BONE_CRACK.get(), SoundSource.HOSTILE, 1.15F, 0.90F);
        }
    }

    /**
     * Fallback that forces a short detour toward the target when the chase
     * distance has stopped shrinking for 24 ticks.
     */
    private void recoverChaseIfStuck(ServerLevel level, ServerPlayer target) {
        double currentDistance = this.m_20280_(target);
        // Progress means the squared distance dropped by more than 0.35 since the last tick. For
        // example, at 10 blocks, moving 0.02 blocks closer lowers the squared distance by about
        // 0.40, which counts as progress.
        if (currentDistance < lastChaseDistance - 0.35D) {
            chaseStuckTicks = 0;
        } else {
            chaseStuckTicks++;
        }
        lastChaseDistance = currentDistance;

        // The detour point is 3.8 blocks along the horizontal direction to the target, at the
        // target's height. It is followed with faster navigation (1.92816) and a stronger direct
        // push (0.266976).
        if (chaseStuckTicks >= 24) {
            chaseStuckTicks = 0;
            Vec3 dir = target.m_20182_().m_82546_(this.m_20182_());
            // The 0.001 floor prevents division by zero when the target is straight above or
            // below.
            double len = Math.max(0.001D, Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_));
            double x = this.m_20185_() + dir.f_82479_ / len * 3.8D;
            double z = this.m_20189_() + dir.f_82481_ / len * 3.8D;
            this.m_21573_().m_26573_();
            this.m_21573_().m_26519_(x, target.m_20186_(), z, 1.92816D);
            this.m_21566_().m_6849_(x, target.m_20186_(), z, 1.92816D);
            driveDirectlyToward(level, target, 0.266976D);
            breakWeakObstacles(level);
        }
    }

    /**
     * Writes the same computed yaw into several rotation fields so they all agree this tick, then
     * asks look control to turn toward the target by at most maxTurn degrees on each axis.
     */
    private void faceTarget(ServerPlayer target, float maxTurn) {
        double dx = target.m_20185_() - this.m_20185_();
        // Yaw in Minecraft's convention: atan2(dz, dx) in degrees, shifted by -90.
        float yaw = (float) (Mth.m_14136_(target.m_20189_() - this.m_20189_(), dx) * 57.2957763671875D) - 90.0F;
        this.m_146922_(yaw);
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
        this.f_19859_ = yaw;
        this.f_20884_ = yaw;
        this.f_20886_ = yaw;
        this.m_21563_().m_24960_(target, maxTurn, maxTurn);
    }

    /**
     * Sets horizontal velocity to a unit vector toward the target times speed, plus 35 percent of
     * the current horizontal velocity. For example, with speed 0.207648, the target due east and a
     * current x velocity of 0.1, the new x velocity is 0.035 + 0.207648 = 0.242648.
     */
    private void driveDirectlyToward(ServerLevel level, ServerPlayer target, double speed) {
        Vec3 toTarget = target.m_20182_().m_82546_(this.m_20182_());
        double length = Math.max(0.001D, Math.sqrt(toTarget.f_82479_ * toTarget.f_82479_ + toTarget.f_82481_ * toTarget.f_82481_));
        double moveX = toTarget.f_82479_ / length * speed;
        double moveZ = toTarget.f_82481_ / length * speed;

        Vec3 current = this.m_20184_();
        // Only the downward part of the current vertical velocity is kept, so the push never adds
        // lift except through the explicit 0.42 jump below.
        double y = Math.min(current.f_82480_, 0.0D);
        // Jumps only from the ground, and only when blocked horizontally or when needsStepUp sees
        // a one-block step ahead.
        if ((this.f_19862_ || needsStepUp(level, toTarget, length)) && this.m_20096_()) {
            y = 0.42D;
        }

        this.m_20334_(current.f_82479_ * 0.35D + moveX, y, current.f_82481_ * 0.35D + moveZ);
        this.f_19812_ = true;
    }

    private void stabilizeChasePosition(ServerLevel level, ServerPlayer target) {
        // Makes sure gravity applies, so the entity cannot hover above the target.
        this.m_20242_(false);
        double yDiff = this.m_20186_() - target.m_20186_();
        // While airborne and more than 2.25 blocks above the target, the entity is pulled down at
        // no less than 0.55 per tick.
        if (yDiff > 2.25D && !this.m_20096_()) {
            Vec3 motion = this.m_20184_();
            this.m_20334_(motion.f_82479_, Math.min(motion.f_82480_, -0.55D), motion.f_82481_);
            this.f_19812_ = true;
        }
        double horiz = horizontalDistanceSqr(target);
        // Teleports onto ground near the target when it is more than 5 blocks above, or more than
        // 2.75 above and within about 3.16 horizontal blocks (squared 10). The navigation and
        // stuck tracking are reset because the old path and distance sample no longer apply.
        if (yDiff > 5.0D || (horiz < 10.0D && yDiff > 2.75D)) {
            BlockPos ground = findGroundNear(level, target.m_20183_());
            this.m_7678_(ground.m_123341_() + 0.5D, ground.m_123342_(), ground.m_123343_() + 0.5D, this.m_146908_(), 0.0F);
            this.m_21573_().m_26573_();
            this.lastChaseDistance = Double.MAX_VALUE;
            this.chaseStuckTicks = 0;
        }
    }

    /**
     * Searches cubes of growing radius 1 to 5, spanning 2 blocks up and down, for two air blocks
     * over a solid one. A spot counts only if its squared distance from around is between 4 and
     * 36. Inner points are rechecked by later rings, and the first match in iteration order wins.
     * If nothing matches, the target's own position is returned.
     */
    private BlockPos findGroundNear(ServerLevel level, BlockPos around) {
        for (int r = 1; r <= 5; r++) {
            for (BlockPos p : BlockPos.m_121940_(around.m_7918_(-r, -2, -r), around.m_7918_(r, 2, r))) {
                if (p.m_123331_(around) < 4.0D || p.m_123331_(around) > 36.0D) continue;
                if (level.m_8055_(p).m_60795_() && level.m_8055_(p.m_7494_()).m_60795_() && level.m_8055_(p.m_7495_()).m_280296_()) {
                    // Returns an immutable copy, because the positions produced by the area
                    // iteration may be reused between steps.
                    return p.m_7949_();
                }
            }
        }
        return around;
    }

    /**
     * The reach is generous: either the boxes overlap once this one is grown by 4, or the target
     * is within 9 horizontal blocks (squared 81) and 13 vertical. For example, a player 8 blocks
     * away and 10 blocks below counts as reachable.
     */
    private boolean canReachTarget(ServerPlayer target) {
        return this.m_20191_().m_82400_(4.0D).m_82381_(target.m_20191_())
                || (horizontalDistanceSqr(target) <= 81.0D && Math.abs(target.m_20186_() - this.m_20186_()) <= 13.0D);
    }

    /**
     * The cooldown comes from the caller, which passes 16 during the chase. The arm swing also
     * feeds the swinging check used for animations.
     */
    private void tryContactAttack(ServerPlayer target, int cooldown) {
        if (attackCooldown > 0 || !canReachTarget(target)) return;
        this.m_6674_(InteractionHand.MAIN_HAND);
        hurtTargetDirectly(target);
        attackCooldown = cooldown;
    }

    private void hurtTargetDirectly(ServerPlayer target) {
        // Zeroing this field before the hit means repeated hits are not absorbed by the target's
        // post-damage immunity window.
        target.f_19802_ = 0;
        float damage = Math.max(1.0F, (float) this.m_21133_(Attributes.f_22281_));
        boolean hurt = target.m_6469_(this.m_269291_().m_269333_(this), damage);
        // If the mob damage source is rejected, a second source is tried and then health is
        // lowered directly, clamped at 0. Both fallbacks are skipped for creative and spectator
        // players.
        if (!hurt && !target.m_7500_() && !target.m_5833_()) hurt = target.m_6469_(this.m_9236_().m_269111_().m_269425_(), damage);
        if (!hurt && !target.m_7500_() && !target.m_5833_()) target.m_21153_(Math.max(0.0F, target.m_21223_() - damage));
    }

    private double horizontalDistanceSqr(ServerPlayer target) {
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        return dx * dx + dz * dz;
    }

    /**
     * Looks 1.1 blocks ahead at foot level. A solid block there with air above it means a single
     * step that a jump can clear.
     */
    private boolean needsStepUp(ServerLevel level, Vec3 horizontal, double length) {
        BlockPos front = BlockPos.m_274561_(this.m_20185_() + horizontal.f_82479_ / length * 1.1D, this.m_20186_(), this.m_20189_() + horizontal.f_82481_ / length * 1.1D);
        return !level.m_8055_(front).m_60795_() && level.m_8055_(front.m_7494_()).m_60795_();
    }

    /**
     * Probes 1.6 blocks ahead and counts air among the 4 blocks below. Three or more means a drop,
     * so the entity paths to a point 3 blocks to one side at a slower 1.07532 and returns true to
     * skip the direct pursuit.
     */
    private boolean avoidDeepDrop(ServerLevel level, ServerPlayer target) {
        Vec3 horizontal = target.m_20182_().m_82546_(this.m_20182_());
        double length = Math.max(0.001D, Math.sqrt(horizontal.f_82479_ * horizontal.f_82479_ + horizontal.f_82481_ * horizontal.f_82481_));
        BlockPos ahead = BlockPos.m_274561_(this.m_20185_() + horizontal.f_82479_ / length * 1.6D, this.m_20186_(), this.m_20189_() + horizontal.f_82481_ / length * 1.6D);
        int airBelow = 0;
        for (int y = 1; y <= 4; y++) if (level.m_8055_(ahead.m_6625_(y)).m_60795_()) airBelow++;
        if (airBelow < 3) return false;
        // The vector (-z, 0, x) is the horizontal perpendicular to the direction of the target.
        Vec3 side = new Vec3(-horizontal.f_82481_ / length, 0.0D, horizontal.f_82479_ / length);
        BlockPos left = BlockPos.m_274561_(this.m_20185_() + side.f_82479_ * 3.0D, this.m_20186_(), this.m_20189_() + side.f_82481_ * 3.0D);
        BlockPos right = BlockPos.m_274561_(this.m_20185_() - side.f_82479_ * 3.0D, this.m_20186_(), this.m_20189_() - side.f_82481_ * 3.0D);
        // The left point is used when the block under it is solid. Otherwise the right point is
        // taken without any check.
        BlockPos safe = level.m_8055_(left.m_7495_()).m_280296_() ? left : right;
        this.m_21573_().m_26519_(safe.m_123341_() + 0.5D, safe.m_123342_(), safe.m_123343_() + 0.5D, 1.07532D);
        this.m_21566_().m_6849_(safe.m_123341_() + 0.5D, safe.m_123342_(), safe.m_123343_() + 0.5D, 1.07532D);
        return true;
    }

    /**
     * Rejects every hurt call without passing it to the parent class.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /**
     * The anomaly never mounts anything.
     */
    @Override
    public boolean m_7998_(Entity ridden, boolean force) {
        return false;
    }

    /**
     * Runs on every 8th tick of the entity's age, and only when the world's persistence manager
     * enables door and window breaking.
     */
    private void breakWeakObstacles(ServerLevel level) {
        if ((this.f_19797_ % 8) != 0) return;
        if (!FalsityPersistenceManager.get(level).anomalyBreaksDoorsAndWindows) return;
        ravageForwardWall(level);
    }

    /**
     * Builds forward and right vectors from the current yaw that faceTarget set, then scans 3
     * blocks forward by 5 wide by 5 high from foot level, 75 positions in all. tryBreak decides
     * what actually breaks.
     */
    private void ravageForwardWall(ServerLevel level) {
        float yawRad = this.m_146908_() * ((float) Math.PI / 180.0F);
        double dirX = -Mth.m_14031_(yawRad);
        double dirZ = Mth.m_14089_(yawRad);
        double rightX = dirZ;
        double rightZ = -dirX;
        BlockPos origin = this.m_20183_();
        for (int forward = 1; forward <= 3; forward++) {
            for (int side = -2; side <= 2; side++) {
                for (int y = 0; y <= 4; y++) {
                    BlockPos pos = BlockPos.m_274561_(
                            this.m_20185_() + dirX * forward + rightX * side,
                            origin.m_123342_() + y,
                            this.m_20189_() + dirZ * forward + rightZ * side
                    );
                    tryBreak(level, pos);
                }
            }
        }
    }

    /**
     * Runs on every 10th tick. The 5x3x5 search box is centred on the target when it is within 7
     * blocks (squared 49), otherwise on this entity. At most one bed is broken per call, with
     * drops.
     */
    private void destroyNearbyBeds(ServerLevel level, ServerPlayer target) {
        if ((this.f_19797_ % 10) != 0) return;
        BlockPos origin = this.m_20280_(target) < 49.0D ? target.m_20183_() : this.m_20183_();
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-2, -1, -2), origin.m_7918_(2, 1, 2))) {
            if (level.m_8055_(pos).m_60734_() instanceof BedBlock) {
                level.m_46953_(pos, true, this);
                level.m_5594_(null, pos, SoundEvents.f_12630_, SoundSource.HOSTILE, 1.2F, 0.7F);
                return;
            }
        }
        // Also breaks the bed at the target's respawn position, but only if it lies within 8
        // blocks of this entity and is still a bed.
        BlockPos targetBed = target.m_8961_();
        if (targetBed != null && targetBed.m_203195_(this.m_20182_(), 8.0D) && level.m_8055_(targetBed).m_60734_() instanceof BedBlock) {
            level.m_46953_(targetBed, true, this);
            level.m_5594_(null, targetBed, SoundEvents.f_12630_, SoundSource.HOSTILE, 1.2F, 0.7F);
        }
    }

    /**
     * Stands still and watches the target. After 70 ticks it hands its position to
     * AnomalyManager.spawnWindowBreaker and removes itself, so stageTicks needs no reset.
     */
    private void handleWindowObservation(ServerLevel level, ServerPlayer target) {
        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(target, 60.0F, 60.0F);
        if (stageTicks > 70) {
            AnomalyManager.spawnWindowBreaker(level, target, this.m_20183_());
            this.m_146870_();
        }
    }

    private void handleFatalHello(ServerLevel level, ServerPlayer target) {
        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(target, 90.0F, 90.0F);

        if (!fatalScareStarted) {
            fatalGreetingDelivered = true;
            fatalScareStarted = true;

            // The look vector is normalized including its vertical part, so the horizontal offset
            // shrinks when the player looks up or down. For example, at a 60-degree pitch the
            // entity lands 0.725 blocks away instead of 1.45.
            Vec3 look = target.m_20154_().m_82541_();
            double distance = 1.45D;
            double x = target.m_20185_() + look.f_82479_ * distance;
            double z = target.m_20189_() + look.f_82481_ * distance;
            // Placed at the player's feet height and facing back toward the player.
            this.m_7678_(x, target.m_20186_(), z, target.m_146908_() + 180.0F, 0.0F);
            this.m_21563_().m_24960_(target, 90.0F, 90.0F);

            level.m_5594_(null, target.m_20183_(), isFalsityMonster() ? ModSounds.FALSITY_ANOMALY_JUMPSCARE.get() : ModSounds.FALSITY_JUMPSCARE.get(), SoundSource.HOSTILE, 1.6F, isFalsityMonster() ? 1.0F : 0.82F);
            target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 70, 0, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 9, false, false));
        }

        // After 60 ticks the scare moves to recovery and deals up to 4 damage without taking the
        // player below 1 health. At 3 health this gives min(4, 2) = 2, and at 1 health no damage
        // is dealt.
        if (fatalScareStarted && stageTicks > 60) {
            setAnomalyStage(STAGE_JUMPSCARE_RECOVERY);
            stageTicks = 0;
            float damage = Math.min(4.0F, Math.max(0.0F, target.m_21223_() - 1.0F));
            if (damage > 0.0F) {
                target.m_6469_(level.m_269111_().m_269425_(), damage);
            }
        }
    }

    /**
     * Breaks only blocks that isDoorOrWindow accepts, and drops nothing.
     */
    private void tryBreak(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return;
        if (isDoorOrWindow(state)) {
            level.m_46953_(pos, false, this);
        }
    }

    /**
     * Besides doors and two specific blocks, any block whose registry path contains "glass" or
     * "window" matches, whatever its namespace.
     */
    private boolean isDoorOrWindow(BlockState state) {
        if (state.m_60734_() instanceof DoorBlock) return true;
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        String path = id == null ? "" : id.m_135815_();
        return state.m_60713_(Blocks.f_50058_) || state.m_60713_(Blocks.f_50185_) || path.contains("glass") || path.contains("window");
    }

    /**
     * Returns false for a fixed set of blocks. Otherwise it returns true only when hardness is
     * between 0 and 8 inclusive, so negative-hardness blocks fail.
     */
    private boolean canRavage(BlockState state, ServerLevel level, BlockPos pos) {
        if (state.m_60713_(Blocks.f_50375_)
                || state.m_60713_(Blocks.f_50272_)
                || state.m_60713_(Blocks.f_50448_)
                || state.m_60713_(Blocks.f_50447_)
                || state.m_60713_(Blocks.f_50257_)
                || state.m_60713_(Blocks.f_50258_)
                || state.m_60713_(Blocks.f_50142_)
                || state.m_60713_(Blocks.f_50677_)
                || state.m_60713_(Blocks.f_50678_)) {
            return false;
        }
        float hardness = state.m_60800_(level, pos);
        return hardness >= 0.0F && hardness <= 8.0F;
    }

    public void setTargetPlayer(UUID uuid) { this.targetPlayer = uuid; }
    public void setRepeatSequence(boolean repeatSequence) { this.repeatSequence = repeatSequence; }
    /**
     * Normalizes before storing, so the synced value is always one of the seven stage names.
     * Callers reset stageTicks themselves.
     */
    public void setAnomalyStage(String stage) {
        String safeStage = normalizeAnomalyStage(stage);
        this.f_19804_.m_135381_(STAGE, safeStage);
        if (STAGE_CHASE.equals(safeStage)) {
            // chaseSoundCooldown is zeroed on each entry to CHASE, and on every setAnomalyStage
            // call that passes CHASE.
            this.chaseSoundCooldown = 0;
        }
    }
    public String getAnomalyStage() { return normalizeAnomalyStage(this.f_19804_.m_135370_(STAGE)); }
    /**
     * Gives the animation name for the current stage. Recovery and arm swinging map to "attack",
     * and the fatal hello stays idle.
     */
    public String getClientAnimationName() {
        String stage = getAnomalyStage();
        if (STAGE_CHASE.equals(stage)) return isFalsityMonster() ? "chase" : "run";
        if (STAGE_BONE_CRACK_WARNING.equals(stage)) return "spotted";
        if (STAGE_WINDOW_OBSERVATION.equals(stage)) return "window";
        if (STAGE_FATAL_HELLO.equals(stage)) return "idle";
        if (STAGE_JUMPSCARE_RECOVERY.equals(stage) || this.f_20911_) return "attack";
        return "idle";
    }

    /**
     * The variant is normalized by CompanionIdentity, and the dimensions are recomputed because
     * m_6972_ depends on it.
     */
    public void setCompanionVariant(String variant) {
        this.f_19804_.m_135381_(COMPANION_VARIANT, CompanionIdentity.normalizeVariant(variant));
        this.m_6210_();
    }

    public String getCompanionVariant() {
        return CompanionIdentity.normalizeVariant(this.f_19804_.m_135370_(COMPANION_VARIANT));
    }

    /**
     * Gives a fixed 0.6 by 1.8 box whenever isFalsityMonster holds, instead of the size from the
     * entity type.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        if (isFalsityMonster()) return EntityDimensions.m_20395_(0.6F, 1.8F);
        return super.m_6972_(pose);
    }

    /**
     * A variant change received through data sync also recomputes the dimensions, so client and
     * server boxes match.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        if (COMPANION_VARIANT.equals(accessor)) {
            this.m_6210_();
        }
    }

    @Override
    public Component m_7755_() {
        return isFalsityMonster() ? Component.m_237113_("Falsity Anomaly") : super.m_7755_();
    }

    /**
     * Because the constants are compared against the argument, a null argument also gives NONE.
     */
    private static String normalizeAnomalyStage(String stage) {
        if (STAGE_DISTANT_SIGHTING.equals(stage)
                || STAGE_WINDOW_OBSERVATION.equals(stage)
                || STAGE_FATAL_HELLO.equals(stage)
                || STAGE_BONE_CRACK_WARNING.equals(stage)
                || STAGE_CHASE.equals(stage)
                || STAGE_JUMPSCARE_RECOVERY.equals(stage)
                || STAGE_NONE.equals(stage)) {
            return stage;
        }
        return STAGE_NONE;
    }

    /**
     * Saves the stage, variant and every server-side counter and flag, so a reload resumes
     * mid-stage with the same timers.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Stage", getAnomalyStage());
        tag.m_128359_("CompanionVariant", getCompanionVariant());
        if (targetPlayer != null) tag.m_128362_("TargetPlayer", targetPlayer);
        tag.m_128405_("StageTicks", stageTicks);
        tag.m_128405_("AttackCooldown", attackCooldown);
        tag.m_128405_("ChaseSoundCooldown", chaseSoundCooldown);
        tag.m_128347_("LastChaseDistance", lastChaseDistance);
        tag.m_128405_("ChaseStuckTicks", chaseStuckTicks);
        tag.m_128379_("FatalGreetingDelivered", fatalGreetingDelivered);
        tag.m_128379_("FatalScareStarted", fatalScareStarted);
        tag.m_128379_("FlashlightWarningSoundPlayed", flashlightWarningSoundPlayed);
        tag.m_128379_("RepeatSequence", repeatSequence);
        tag.m_128405_("PeriodicScreamCooldown", periodicScreamCooldown);
    }

    /**
     * The stage goes through setAnomalyStage, so an unknown name becomes NONE. The variant and
     * target are overwritten only when their keys exist, and a missing distance goes back to
     * MAX_VALUE.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setAnomalyStage(tag.m_128461_("Stage"));
        if (tag.m_128441_("CompanionVariant")) setCompanionVariant(tag.m_128461_("CompanionVariant"));
        if (tag.m_128403_("TargetPlayer")) targetPlayer = tag.m_128342_("TargetPlayer");
        stageTicks = tag.m_128451_("StageTicks");
        attackCooldown = tag.m_128451_("AttackCooldown");
        chaseSoundCooldown = tag.m_128451_("ChaseSoundCooldown");
        lastChaseDistance = tag.m_128441_("LastChaseDistance") ? tag.m_128459_("LastChaseDistance") : Double.MAX_VALUE;
        chaseStuckTicks = tag.m_128451_("ChaseStuckTicks");
        fatalGreetingDelivered = tag.m_128471_("FatalGreetingDelivered");
        fatalScareStarted = tag.m_128471_("FatalScareStarted");
        flashlightWarningSoundPlayed = tag.m_128471_("FlashlightWarningSoundPlayed");
        repeatSequence = tag.m_128471_("RepeatSequence");
        periodicScreamCooldown = tag.m_128451_("PeriodicScreamCooldown");
    }

    /**
     * The Forge spawn packet is needed so the client creates this custom entity.
     */
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Every animation loops. JUMPSCARE reuses the "spotted" clip.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WINDOW = RawAnimation.begin().thenLoop("window");
    private static final RawAnimation SPOT = RawAnimation.begin().thenLoop("spotted");
    private static final RawAnimation CHASE = RawAnimation.begin().thenLoop("run");
    private static final RawAnimation FALSITY_CHASE = RawAnimation.begin().thenLoop("chase");
    private static final RawAnimation JUMPSCARE = RawAnimation.begin().thenLoop("spotted");

    /**
     * The "main" controller picks an animation from the synced stage on each evaluation, with a
     * 3-tick transition, and always returns CONTINUE. Recovery and arm swinging loop "spotted"
     * here.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 3, state -> {
            String stage = getAnomalyStage();
            if (STAGE_CHASE.equals(stage)) state.setAnimation(isFalsityMonster() ? FALSITY_CHASE : CHASE);
            else if (STAGE_BONE_CRACK_WARNING.equals(stage)) state.setAnimation(SPOT);
            else if (STAGE_WINDOW_OBSERVATION.equals(stage)) state.setAnimation(WINDOW);
            else if (STAGE_FATAL_HELLO.equals(stage)) state.setAnimation(IDLE);
            else if (STAGE_JUMPSCARE_RECOVERY.equals(stage) || this.f_20911_) state.setAnimation(JUMPSCARE);
            else state.setAnimation(IDLE);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
