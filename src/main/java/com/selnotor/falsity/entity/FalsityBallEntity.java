/*
 * Runs a companion mob whose per-pass routine in m_8119_ checks a fixed ladder of timed sequences
 * in order: chest hiding, bounce, hiding, fatal hello, cardboard intro, anomaly lock, music lock,
 * lava boredom and the stay command. Only after all of them does it reach the observation,
 * day-progression and anomaly managers and player following. Each sequence is a counter field plus
 * an early return, so an active earlier sequence suppresses every later one for that pass.
 * Emotion, rolling, variant, tint, chest and intro-bounce flags are synched data that the
 * animation controller and getClientAnimationName read. Shared FalsityWorldState is fetched from
 * FalsityPersistenceManager and updated on passes that reach the main routine, and is saved after
 * damage, a successful capture, a finished stay or a finished intro.
 */
package com.selnotor.falsity.entity;

import com.selnotor.falsity.ai.tts.TTSManager;
import com.selnotor.falsity.ai.tts.VoiceProfile;
import com.selnotor.falsity.behavior.AnomalyManager;
import com.selnotor.falsity.behavior.DayProgressionManager;
import com.selnotor.falsity.behavior.EmotionalState;
import com.selnotor.falsity.behavior.FalsitySpawnManager;
import com.selnotor.falsity.behavior.ObservationManager;
import com.selnotor.falsity.registry.ModItems;
import com.selnotor.falsity.registry.ModSounds;
import com.selnotor.falsity.world.CompanionIdentity;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityStateCodec;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * All timed fields below are per-instance counters that m_8119_ decrements or increments once per
 * server pass; public start methods only seed them, and the matching handle methods advance them
 * and restore normal behavior when they run out.
 */
public class FalsityBallEntity extends PathfinderMob implements GeoEntity {
    /**
     * Static, so every companion instance sends its speech through this one TTSManager.
     */
    private static final TTSManager TTS = new TTSManager();
    /**
     * Emotion travels as the enum's name string; setEmotionalState is the only writer after
     * defaults and turns null into IDLE, so the stored value is always a constant name that
     * getEmotionalState can parse.
     */
    private static final EntityDataAccessor<String> EMOTION = SynchedEntityData.m_135353_(FalsityBallEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> ROLLING = SynchedEntityData.m_135353_(FalsityBallEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> COMPANION_VARIANT = SynchedEntityData.m_135353_(FalsityBallEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> COMPANION_TINT = SynchedEntityData.m_135353_(FalsityBallEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> INSIDE_CHEST = SynchedEntityData.m_135353_(FalsityBallEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Kept in step with INSIDE_CHEST: beginFalsityChestSequence, ejectFromFalsityChest and m_7378_
     * set both together, and isInsideFalsityChestAt needs both to match.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> CHEST_POSITION = SynchedEntityData.m_135353_(FalsityBallEntity.class, EntityDataSerializers.f_135039_);
    private static final EntityDataAccessor<Boolean> INTRO_BOUNCING = SynchedEntityData.m_135353_(FalsityBallEntity.class, EntityDataSerializers.f_135035_);

    /**
     * The talking, watching, idle and walk clips loop for as long as they stay selected, while
     * BOUNCE uses thenPlay and runs through once.
     */
    private static final RawAnimation TALK = RawAnimation.begin().thenLoop("talking");
    private static final RawAnimation WATCHING = RawAnimation.begin().thenLoop("watching");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation BOUNCE = RawAnimation.begin().thenPlay("bounce");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private UUID ownerUuid;
    /**
     * Emotion restored when the speaking countdown in returnEmotionTicks reaches zero, when hiding
     * ends or when a lock releases; the start methods capture it from the current emotion.
     */
    private EmotionalState returnEmotion = EmotionalState.IDLE;
    private int returnEmotionTicks = 0;
    private int hiddenTicks = 0;
    /**
     * When set, the hiding branch of m_8119_ forces hiddenTicks to 1 during daytime, so the
     * companion reappears on that same pass instead of waiting out the full count.
     */
    private boolean returnAtDaybreak = false;
    private UUID fatalHelloTarget;
    private int fatalHelloTicks = 0;
    /**
     * Horizontal motion sampling for the walk animation: updateRollingAnimationState sums moved
     * distance over four passes, and teleports clear movementTrackingInitialized so the jump is
     * not counted as rolling.
     */
    private boolean movementTrackingInitialized = false;
    private double lastTrackedX = 0.0D;
    private double lastTrackedZ = 0.0D;
    private double rollingDistanceAccumulator = 0.0D;
    private int rollingSampleTicks = 0;
    private boolean rollingForAnimation = false;
    /**
     * Stuck detection for following: the player being tracked, the last squared distance to them
     * and how many passes in a row failed to close that distance.
     */
    private UUID followProgressTarget;
    private double lastFollowDistanceSqr = Double.MAX_VALUE;
    private int followStuckTicks = 0;
    /**
     * Set once a capture is attempted and cleared only if the item cannot be stored, so further
     * clicks on the same entity are consumed while it is being removed.
     */
    private boolean captureInProgress = false;
    private boolean lavaBoredState = false;
    private EmotionalState lavaReturnEmotion = EmotionalState.IDLE;
    /**
     * While mouthFlapActive is set, updateReturnEmotion alternates between the open and closed
     * frames chosen by setTemporarySpeakingState.
     */
    private boolean mouthFlapActive = false;
    private EmotionalState mouthFlapClosed = EmotionalState.IDLE;
    private EmotionalState mouthFlapOpen = EmotionalState.SPEAKING;
    private int anomalyLockTicks = 0;
    private UUID cardboardIntroTarget;
    private int cardboardIntroTicks = 0;
    private boolean cardboardIntroPeeked = false;
    private boolean cardboardIntroMoved = false;
    private boolean cardboardIntroWelcomePlayed = false;
    /**
     * Chest hiding state: the chest position and the player to eject toward, the sequence counter,
     * and a separate deferred close that can outlive the sequence itself.
     */
    private BlockPos falsityChestPos;
    private UUID falsityChestPlayer;
    private int falsityChestTicks = 0;
    /**
     * Bounce counter and the number of hard landings during the current bounce; three landings end
     * it early.
     */
    private int falsityBounceTicks = 0;
    private int falsityBounceImpacts = 0;
    private int falsityMusicLockTicks = 0;
    private int falsityChestViewTicks = 0;
    private BlockPos falsityDeferredClosePos;
    private int falsityDeferredCloseTicks = 0;

    public FalsityBallEntity(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); m_20242_(false); m_21530_(); }
    public static AttributeSupplier.Builder createAttributes() { return Mob.m_21552_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D).m_22268_(Attributes.f_22277_, 48.0D).m_22268_(Attributes.f_22278_, 0.5D); }
    @Override protected void m_8099_() { f_21345_.m_25352_(0, new FloatGoal(this)); f_21345_.m_25352_(4, new RandomStrollGoal(this, 0.8D, 80)); f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 10.0F)); f_21345_.m_25352_(6, new RandomLookAroundGoal(this)); }
    /**
     * Defaults the client sees before applyVisualState or m_7378_ overwrite them: IDLE emotion,
     * the "falsity" variant, the default tint, and no chest or intro bounce.
     */
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(EMOTION, EmotionalState.IDLE.name()); f_19804_.m_135372_(ROLLING, false); f_19804_.m_135372_(COMPANION_VARIANT, "falsity"); f_19804_.m_135372_(COMPANION_TINT, CompanionIdentity.DEFAULT_FALSITY_COLOR); f_19804_.m_135372_(INSIDE_CHEST, false); f_19804_.m_135372_(CHEST_POSITION, Optional.empty()); f_19804_.m_135372_(INTRO_BOUNCING, false); }
    /**
     * On the server during a bounce outside a chest, normal travel is replaced: the entity moves
     * by its current motion, then the vertical part loses a gravity step and every axis is scaled
     * by a drag picked from the m_20069_ and m_20077_ checks. In the fallback case a motion of
     * (0.3, 0.2, 0) becomes (0.288, (0.2 - 0.095) * 0.96 = 0.1008, 0).
     */
    @Override public void m_7023_(Vec3 travelVector) { if (!m_9236_().f_46443_ && falsityBounceTicks > 0) { getCompanionVariant(); if (1 != 0 && !f_19804_.m_135370_(INSIDE_CHEST)) { f_19794_ = false; m_20242_(false); Vec3 motion = m_20184_(); m_6478_(MoverType.SELF, motion); double gravity = m_20069_() ? 0.025D : m_20077_() ? 0.035D : 0.095D; double drag = m_20069_() ? 0.80D : m_20077_() ? 0.88D : 0.96D; m_20334_(motion.f_82479_ * drag, (motion.f_82480_ - gravity) * drag, motion.f_82481_ * drag); return; } } super.m_7023_(travelVector); }

    @Override public void m_8119_() {
        // Motion is captured before the super call so handleFalsityBounce can reflect and measure
        // the velocity from before this pass's collisions changed it.
        Vec3 motionBefore = m_20184_();
        // The chest flags are applied before the super call so that pass already runs with them,
        // then reapplied afterwards in case the super call changed them.
        if (f_19804_.m_135370_(INSIDE_CHEST)) { m_20242_(true); f_19794_ = true; }
        super.m_8119_();
        if (!m_9236_().f_46443_ && m_20159_()) m_8127_();
        // f_19794_ is cleared only when the entity is outside a chest and no chest sequence is
        // counting, so the sequence keeps it set until ejection.
        m_20242_(f_19804_.m_135370_(INSIDE_CHEST)); if (f_19804_.m_135370_(INSIDE_CHEST)) f_19794_ = true; else if (falsityChestTicks <= 0) f_19794_ = false;
        // Runs on both sides, which keeps the local rollingForAnimation that the animation
        // controller reads up to date on the client too.
        updateRollingAnimationState();
        // Everything below is server-only; client passes stop after the rolling sample.
        if (m_9236_().f_46443_ || !(m_9236_() instanceof ServerLevel level)) return;
        // Sits ahead of the chest branch so a close scheduled by ejection still counts down while
        // a bounce or another sequence holds the pass.
        tickDeferredChestClose(level);
        if (falsityChestTicks > 0) { handleFalsityChestSequence(level); return; }
        if (handleFalsityBounce(motionBefore)) return;
        // Hiding: once the counter reaches zero, an active anomaly within 192 re-hides for another
        // 80 passes; otherwise the entity reappears, the daybreak flag clears and returnEmotion is
        // restored.
        if (hiddenTicks > 0) { if (returnAtDaybreak && isDaytime(level)) hiddenTicks = 1; hiddenTicks--; m_6842_(true); m_21557_(true); m_21573_().m_26573_(); setRollingAnimation(false); if (hiddenTicks == 0) { if (AnomalyManager.hasActiveAnomaly(level, m_20183_(), 192.0D)) { hiddenTicks = 80; return; } m_6842_(false); m_21557_(false); returnAtDaybreak = false; setEmotionalState(returnEmotion); } return; }
        if (fatalHelloTicks > 0) { handleFatalHelloSequence(level); return; }
        // Reapplies variant and tint from world state every pass; applyVisualState writes the
        // synched values only when they differ.
        FalsityWorldState state = FalsityPersistenceManager.get(level); applyVisualState(state);
        if (cardboardIntroTicks > 0) { handleCardboardIntro(level, state); return; }
        if (ownerUuid == null && !state.ownerUuid.isBlank()) ownerUuid = UUID.fromString(state.ownerUuid);
        if (handleAnomalyLock(level, state)) return;
        if (handleFalsityMusicLock(level, state)) return;
        if (updateLavaBoredState(level, state)) return;
        // Records this entity as the current companion and as present, and stores the closed mouth
        // frame while flapping, so world state never keeps a mid-speech open frame.
        state.globalFalsityUuid = m_20148_().toString(); state.absent = false; state.setEmotion(mouthFlapActive ? mouthFlapClosed : getEmotionalState().stable());
        if (handleStayCommandLock(level, state)) return;
        // The still-night flag set by the day logic stops anomaly handling, following and the
        // speaking countdown for this pass, while observation and day progression still run.
        ObservationManager.tick(this, level, state); DayProgressionManager.tick(this, level, state); if (state.day5StillNightActive) return; AnomalyManager.tick(this, level, state); followOrWander(level, state); updateReturnEmotion();
    }

    /**
     * The first call after a reset only records the position. Later calls add the horizontal step
     * length and decide every fourth sample: steps of 0.04 sum to 0.16 and mark rolling, while
     * steps of 0.02 sum to 0.08 and clear it.
     */
    private void updateRollingAnimationState() {
        if (!movementTrackingInitialized) { lastTrackedX = m_20185_(); lastTrackedZ = m_20189_(); movementTrackingInitialized = true; setRollingAnimation(false); return; }
        double dx = m_20185_() - lastTrackedX; double dz = m_20189_() - lastTrackedZ; lastTrackedX = m_20185_(); lastTrackedZ = m_20189_(); rollingDistanceAccumulator += Math.sqrt((dx * dx) + (dz * dz)); rollingSampleTicks++;
        if (rollingSampleTicks >= 4) { setRollingAnimation(rollingDistanceAccumulator >= 0.12D); rollingDistanceAccumulator = 0.0D; rollingSampleTicks = 0; }
    }

    /**
     * When unlocked, this still clears a leftover BLANK once no anomaly is active within 192,
     * mapping a BLANK returnEmotion to IDLE, and reports false so the pass continues. When locked,
     * it holds the entity still and blank, faces the nearest player, ticks AnomalyManager and
     * consumes the pass.
     */
    private boolean handleAnomalyLock(ServerLevel level, FalsityWorldState state) {
        if (anomalyLockTicks <= 0) { if (getEmotionalState() == EmotionalState.BLANK && !AnomalyManager.hasActiveAnomaly(level, m_20183_(), 192.0D)) { m_21557_(false); setEmotionalState(returnEmotion == EmotionalState.BLANK ? EmotionalState.IDLE : returnEmotion.stable()); } return false; }
        anomalyLockTicks--; m_21573_().m_26573_(); m_20334_(0.0D, m_20184_().f_82480_, 0.0D); setRollingAnimation(false); m_21557_(true); m_6842_(false); setEmotionalState(EmotionalState.BLANK); state.setEmotion(EmotionalState.BLANK);
        ServerPlayer nearest = nearestPlayer(level); if (nearest != null) facePlayer(nearest); AnomalyManager.tick(this, level, state);
        // If an anomaly is still active when the counter expires, the entity stays BLANK and the
        // unlocked branch above restores it on a later pass once the anomaly ends.
        if (anomalyLockTicks <= 0 && !AnomalyManager.hasActiveAnomaly(level, m_20183_(), 192.0D)) { m_21557_(false); setEmotionalState(returnEmotion == EmotionalState.BLANK ? EmotionalState.IDLE : returnEmotion.stable()); }
        return true;
    }

    /**
     * While counting, the entity is held still in SUSPICIOUS_TALKING with mouth flapping
     * cancelled, and AnomalyManager is ticked each pass.
     */
    private boolean handleFalsityMusicLock(ServerLevel level, FalsityWorldState state) {
        if (falsityMusicLockTicks <= 0) return false;
        getCompanionVariant();
        if (1 == 0) return false;
        falsityMusicLockTicks--; mouthFlapActive = false; m_21573_().m_26573_(); m_20334_(0.0D, m_20184_().f_82480_, 0.0D); setRollingAnimation(false); m_21557_(true); m_6842_(false); setEmotionalState(EmotionalState.SUSPICIOUS_TALKING); state.setEmotion(EmotionalState.SUSPICIOUS_TALKING); AnomalyManager.tick(this, level, state);
        // If that tick started an anomaly lock, the music lock ends at once and BLANK is shown, so
        // the anomaly lock takes over from the next pass.
        if (anomalyLockTicks > 0) { falsityMusicLockTicks = 0; setEmotionalState(EmotionalState.BLANK); state.setEmotion(EmotionalState.BLANK); return true; }
        if (falsityMusicLockTicks <= 0) { m_21557_(false); setEmotionalState(EmotionalState.IDLE); state.setEmotion(EmotionalState.IDLE); }
        return true;
    }

    /**
     * The local flag is set on both sides; the synched flag is written only on the server and only
     * when it changes.
     */
    private void setRollingAnimation(boolean rolling) { rollingForAnimation = rolling; if (!m_9236_().f_46443_ && f_19804_.m_135370_(ROLLING) != rolling) { f_19804_.m_135381_(ROLLING, rolling); } }

    /**
     * Never shortens a running bounce and caps new requests at 90: a request of 140 gives 90, a
     * request of 0 gives 1, and an existing count of 40 with a request of 20 stays at 40. The
     * landing counter is reset each time.
     */
    public void startFalsityBounce(int ticks) {
        getCompanionVariant();
        if (1 == 0) return;
        falsityBounceTicks = Math.max(falsityBounceTicks, Math.min(90, Math.max(1, ticks))); falsityBounceImpacts = 0; m_20242_(false); f_19794_ = false; m_21557_(true); m_21573_().m_26573_(); f_19789_ = 0.0F; setRollingAnimation(true);
    }

    /**
     * A null position is ignored. The sequence starts at counter 1, cancels any bounce, and
     * publishes the chest flags so clients and isInsideFalsityChestAt see the entity as inside.
     */
    public void beginFalsityChestSequence(BlockPos pos, UUID player) {
        getCompanionVariant();
        if (1 == 0 || pos == null) return;
        falsityChestPos = pos.m_7949_(); falsityChestPlayer = player; falsityChestTicks = 1; falsityBounceTicks = 0; falsityBounceImpacts = 0; f_19804_.m_135381_(INSIDE_CHEST, true); f_19804_.m_135381_(CHEST_POSITION, Optional.of(falsityChestPos)); m_6842_(false); m_20242_(true); f_19794_ = true; m_21557_(true); m_21573_().m_26573_(); m_20256_(Vec3.f_82478_); setRollingAnimation(true);
    }

    public boolean isInsideFalsityChestAt(BlockPos pos) { return pos != null && f_19804_.m_135370_(INSIDE_CHEST) && f_19804_.m_135370_(CHEST_POSITION).filter(pos::equals).isPresent(); }

    /**
     * Does nothing outside a running chest sequence. Otherwise it sends the open event and sets a
     * 30-pass view window, which handleFalsityChestSequence counts down before closing the chest
     * and hiding the entity again.
     */
    public void showInsideFalsityChest() {
        if (!(m_9236_() instanceof ServerLevel level) || falsityChestTicks <= 0 || falsityChestPos == null) return;
        setChestOpen(level, falsityChestPos, true); falsityChestViewTicks = 30; m_6842_(false);
    }

    /**
     * Returns true for every pass with a positive counter, so the rest of m_8119_ is skipped while
     * bouncing. The entity is kept out of pathing and its motion is rebuilt from the pre-collision
     * velocity.
     */
    private boolean handleFalsityBounce(Vec3 motionBefore) {
        if (falsityBounceTicks <= 0) return false;
        getCompanionVariant();
        if (1 == 0) { falsityBounceTicks = 0; m_21557_(false); return false; }
        falsityBounceTicks--; f_19794_ = false; m_20242_(false); m_21557_(true); m_21573_().m_26573_(); Vec3 motion = m_20184_(); double horizontal = Math.sqrt((motion.f_82479_ * motion.f_82479_) + (motion.f_82481_ * motion.f_82481_));
        // With f_19862_ set and some earlier horizontal speed, the earlier horizontal motion is
        // reversed at 62 percent, sending the ball back from what it hit.
        if (f_19862_ && motionBefore.m_165925_() > 1.0E-4D) motion = new Vec3(-motionBefore.f_82479_ * 0.62D, motion.f_82480_, -motionBefore.f_82481_ * 0.62D);
        // A landing counts as an impact only if it was falling faster than 0.075. The rebound is
        // half the fall speed, clamped to 0.09–0.5, so -0.4 gives 0.2, -0.1 gives 0.09 and -1.2
        // gives 0.5. A sound plays only above 0.18.
        if (m_20096_() && motionBefore.f_82480_ < -0.075D) { falsityBounceImpacts++; double bounceY = Mth.m_14008_(-motionBefore.f_82480_ * 0.50D, 0.090D, 0.50D); motion = new Vec3(motionBefore.f_82479_ * 0.62D, bounceY, motionBefore.f_82481_ * 0.62D); f_19789_ = 0.0F; if (Math.abs(motionBefore.f_82480_) > 0.18D) m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12390_, SoundSource.NEUTRAL, 0.35F, 1.15F + f_19796_.m_188501_() * 0.2F); }
        else if (m_20096_()) motion = new Vec3(motion.f_82479_ * 0.48D, motion.f_82480_, motion.f_82481_ * 0.48D);
        m_20256_(motion); f_19812_ = true; horizontal = Math.sqrt((motion.f_82479_ * motion.f_82479_) + (motion.f_82481_ * motion.f_82481_)); setRollingAnimation(horizontal > 0.025D || Math.abs(motion.f_82480_) > 0.08D);
        // The bounce is settled when m_20096_ holds with horizontal speed under 0.045 and vertical
        // under 0.11. It also ends after three hard landings once m_20096_ holds.
        boolean settled = m_20096_() && horizontal < 0.045D && Math.abs(motion.f_82480_) < 0.11D; boolean tooManyStops = m_20096_() && falsityBounceImpacts >= 3;
        // An expired counter while m_20096_ is false is held at 1, so the bounce lasts until
        // landing. Otherwise expiry, settling or three impacts zero the motion and hand control
        // back.
        if (falsityBounceTicks <= 0 && !m_20096_()) falsityBounceTicks = 1; else if (falsityBounceTicks <= 0 || settled || tooManyStops) { falsityBounceTicks = 0; falsityBounceImpacts = 0; m_20256_(Vec3.f_82478_); m_21557_(false); setRollingAnimation(false); }
        return true;
    }

    /**
     * Runs each pass while the counter is positive, moving the entity through fixed points above
     * the chest center and ejecting it if the chest block entity disappears or the counter passes
     * 120.
     */
    private void handleFalsityChestSequence(ServerLevel level) {
        if (falsityChestPos == null || !(level.m_7702_(falsityChestPos) instanceof ChestBlockEntity)) { ejectFromFalsityChest(level); return; }
        // The walk animation shows only during the movement phases, up to counter 22.
        m_21557_(true); m_20242_(true); f_19794_ = true; m_21573_().m_26573_(); m_20256_(Vec3.f_82478_); setRollingAnimation(falsityChestTicks <= 22);
        // Points relative to the chest center: top 1.42 above, entry 1.02, reabsorb 0.44 and
        // holding 0.68. The entity waits at holding while the view window is open and at reabsorb
        // otherwise.
        Vec3 center = Vec3.m_82539_(falsityChestPos); Vec3 top = center.m_82520_(0.0D, 1.42D, 0.0D); Vec3 entry = center.m_82520_(0.0D, 1.02D, 0.0D); Vec3 reabsorb = center.m_82520_(0.0D, 0.44D, 0.0D); Vec3 holding = center.m_82520_(0.0D, 0.68D, 0.0D);
        // The first pass opens the chest with a 24-pass view window; decremented on the same pass,
        // it reaches zero at counter 24, just after the reabsorb phase ends at 22, and then the
        // chest closes and the entity hides.
        if (falsityChestTicks == 1) { setChestOpen(level, falsityChestPos, true); falsityChestViewTicks = 24; }
        if (falsityChestViewTicks > 0) { falsityChestViewTicks--; if (falsityChestViewTicks == 0) { setChestOpen(level, falsityChestPos, false); m_6842_(true); } }
        // Counters 1–6 move 0.48 of the way from the current position toward top via m_165921_.
        // Counters 7–14 use fraction (t-6)/8 between top and entry, so t=10 gives 0.5. Counters
        // 15–22 use (t-14)/8 between entry and reabsorb.
        if (falsityChestTicks <= 6) { Vec3 desired = m_20182_().m_165921_(top, 0.48D); m_6034_(desired.f_82479_, desired.f_82480_, desired.f_82481_); } else if (falsityChestTicks <= 14) { Vec3 desired = top.m_165921_(entry, (falsityChestTicks - 6) / 8.0D); m_6034_(desired.f_82479_, desired.f_82480_, desired.f_82481_); } else if (falsityChestTicks <= 22) { Vec3 desired = entry.m_165921_(reabsorb, (falsityChestTicks - 14) / 8.0D); m_6034_(desired.f_82479_, desired.f_82480_, desired.f_82481_); } else { Vec3 desired = falsityChestViewTicks > 0 ? holding : reabsorb; m_6034_(desired.f_82479_, desired.f_82480_, desired.f_82481_); setRollingAnimation(false); }
        falsityChestTicks++; if (falsityChestTicks > 120) ejectFromFalsityChest(level);
    }

    /**
     * Opens the chest and schedules its close 12 passes later, places the entity 1.26 above the
     * chest center, and throws it up at 0.58 and horizontally at 0.24 toward the stored player. If
     * that player is absent it uses a random horizontal direction, and +Z if the direction is near
     * zero. The bounce request of 140 is capped at 90.
     */
    private void ejectFromFalsityChest(ServerLevel level) {
        BlockPos source = falsityChestPos == null ? m_20183_() : falsityChestPos;
        if (falsityChestPos != null) { setChestOpen(level, falsityChestPos, true); falsityDeferredClosePos = falsityChestPos; falsityDeferredCloseTicks = 12; }
        ServerPlayer player = falsityChestPlayer == null ? null : level.m_46003_(falsityChestPlayer) instanceof ServerPlayer value ? value : null;
        Vec3 eject = Vec3.m_82539_(source).m_82520_(0.0D, 1.26D, 0.0D); Vec3 direction = player == null ? new Vec3(f_19796_.m_188500_() - 0.5D, 0.0D, f_19796_.m_188500_() - 0.5D) : player.m_20182_().m_82546_(eject).m_82542_(1.0D, 0.0D, 1.0D); if (direction.m_82556_() < 0.0001D) direction = new Vec3(0.0D, 0.0D, 1.0D); direction = direction.m_82541_().m_82490_(0.24D);
        m_6034_(eject.f_82479_, eject.f_82480_, eject.f_82481_); m_6842_(false); f_19794_ = false; falsityChestPos = null; falsityChestPlayer = null; falsityChestTicks = 0; f_19804_.m_135381_(INSIDE_CHEST, false); f_19804_.m_135381_(CHEST_POSITION, Optional.empty()); m_20242_(false); m_20334_(direction.f_82479_, 0.58D, direction.f_82481_); f_19812_ = true; startFalsityBounce(140);
    }

    /**
     * Counts down independently of the chest sequence and closes the remembered position once,
     * then forgets it.
     */
    private void tickDeferredChestClose(ServerLevel level) { if (falsityDeferredCloseTicks <= 0) return; falsityDeferredCloseTicks--; if (falsityDeferredCloseTicks == 0 && falsityDeferredClosePos != null) { setChestOpen(level, falsityDeferredClosePos, false); falsityDeferredClosePos = null; } }
    /**
     * Sends block event 1 with value 1 for open or 0 for closed to whatever block is at the
     * position and plays the matching sound, pitched 1.05 for open and 0.95 for closed.
     */
    private void setChestOpen(ServerLevel level, BlockPos pos, boolean open) { if (pos == null) return; int value = open ? 1 : 0; level.m_7696_(pos, level.m_8055_(pos).m_60734_(), 1, value); level.m_5594_(null, pos, open ? SoundEvents.f_11749_ : SoundEvents.f_11747_, SoundSource.BLOCKS, 0.70F, open ? 1.05F : 0.95F); }

    /**
     * The owner is chosen when online and within a squared distance of 4096, or when no other
     * player exists; otherwise the closest player is. In BORED, BORED_2 or ABSENT the entity only
     * turns to face the target.
     */
    private void followOrWander(ServerLevel level, FalsityWorldState state) {
        ServerPlayer closest = level.m_6907_().stream().min(Comparator.comparingDouble(player -> player.m_20280_(this))).orElse(null);
        ServerPlayer target = closest; if (ownerUuid != null && level.m_46003_(ownerUuid) instanceof ServerPlayer owner) target = owner.m_20280_(this) <= 4096.0D || closest == null ? owner : closest;
        if (target == null || getEmotionalState() == EmotionalState.BORED || getEmotionalState() == EmotionalState.BORED_2 || getEmotionalState() == EmotionalState.ABSENT) { if (target != null) facePlayer(target); return; }
        // Stop distances compare against squared distance: 5 gives 25 normally and 12 gives 144
        // when suspicious, so a suspicious companion hangs farther back and paths slower.
        facePlayer(target); double distanceSqr = m_20280_(target); double stopDistance = getEmotionalState().isSuspicious() ? 12.0D : 5.0D;
        // Beyond a squared distance of 625 the entity teleports to an off-camera spot 8–18 from
        // the target, or near the target, resets stuck tracking and speaks at most once per 1200
        // game-time units.
        if (distanceSqr > 625.0D) {
            ServerPlayer finalTarget = target;
            BlockPos position = FalsitySpawnManager.findOffCameraPosition(target, 8, 18).orElseGet(() -> nearbySafePosition(level, finalTarget));
            m_7678_(position.m_123341_() + 0.5D, position.m_123342_(), position.m_123343_() + 0.5D, m_146908_(), m_146909_()); resetFollowProgress(target); movementTrackingInitialized = false;
            if (level.m_46467_() - state.lastFarTeleportDialogueGameTime > 1200L) { state.lastFarTeleportDialogueGameTime = level.m_46467_(); EmotionalState voiceEmotion = getEmotionalState().stable(); String line = voiceEmotion.isSuspicious() ? "You left me too far away. I found you anyway." : "Why did you leave me back there? I followed the quiet until it led to you."; TTS.speak(this, target, line, voiceEmotion.isSuspicious() ? VoiceProfile.suspicious() : state.voiceProfile); }
        } else if (distanceSqr > stopDistance * stopDistance) { m_21573_().m_5624_(target, getEmotionalState().isSuspicious() ? 0.80D : 1.00D); updateFollowProgress(level, target, distanceSqr); }
        else { m_21573_().m_26573_(); followStuckTicks = 0; lastFollowDistanceSqr = distanceSqr; setRollingAnimation(false); }
        // Within a squared distance of 100, both the global near-time and this player's
        // relationship near-time grow by one per pass.
        if (distanceSqr < 100.0D) { state.timeNearEntityTicks++; state.relationshipFor(target.m_20148_().toString(), target.m_36316_().getName()).timeNearFalsity++; }
    }

    /**
     * A pass counts as progress only if the squared distance drops by more than 0.45, so 100 to
     * 99.8 counts as stuck. Fifty stuck passes in a row trigger a teleport to an off-camera spot
     * 6–12 away, and the baseline is re-measured from there.
     */
    private void updateFollowProgress(ServerLevel level, ServerPlayer target, double distanceSqr) {
        // A new target only sets a fresh baseline on this pass, so switching players never
        // triggers the stuck teleport.
        if (!target.m_20148_().equals(followProgressTarget)) { resetFollowProgress(target); return; }
        if (distanceSqr < lastFollowDistanceSqr - 0.45D) followStuckTicks = 0; else followStuckTicks++;
        lastFollowDistanceSqr = distanceSqr;
        if (followStuckTicks >= 50) { m_21573_().m_26573_(); setRollingAnimation(false); BlockPos position = FalsitySpawnManager.findOffCameraPosition(target, 6, 12).orElseGet(() -> nearbySafePosition(level, target)); m_7678_(position.m_123341_() + 0.5D, position.m_123342_(), position.m_123343_() + 0.5D, m_146908_(), m_146909_()); movementTrackingInitialized = false; followStuckTicks = 0; lastFollowDistanceSqr = m_20280_(target); }
    }
    private void resetFollowProgress(ServerPlayer target) { followProgressTarget = target.m_20148_(); lastFollowDistanceSqr = m_20280_(target); followStuckTicks = 0; }

    private ServerPlayer nearestPlayer(ServerLevel level) {
        return level.m_6907_().stream().min(Comparator.comparingDouble(player -> player.m_20280_(this))).orElse(null);
    }

    /**
     * Skips when the player is almost straight above or below, where the horizontal offset is too
     * small to give a heading, then writes the same yaw into m_146922_ and every rotation field so
     * they all agree.
     */
    private void facePlayer(Player player) {
        if (player == null) return;
        double dx = player.m_20185_() - m_20185_(); double dz = player.m_20189_() - m_20189_();
        if (dx * dx + dz * dz < 1.0E-5D) return;
        float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875D) - 90.0F;
        m_146922_(yaw); f_20883_ = yaw; f_20885_ = yaw; f_19859_ = yaw; f_20884_ = yaw; f_20886_ = yaw;
        m_21563_().m_24960_(player, 70.0F, 70.0F);
    }

    /**
     * Holds the entity still and facing the stay player, or the nearest one, until game time
     * reaches stayUntilGameTime. It then teleports beside that player, clears and saves the stay
     * fields and returns false so following resumes on the same pass.
     */
    private boolean handleStayCommandLock(ServerLevel level, FalsityWorldState state) {
        if (state.stayUntilGameTime <= 0L) return false;
        m_21573_().m_26573_(); m_20334_(0.0D, m_20184_().f_82480_, 0.0D); setRollingAnimation(false);
        ServerPlayer player = playerFromId(level, state.stayPlayerUuid); if (player == null) player = nearestPlayer(level); if (player != null) facePlayer(player); updateReturnEmotion();
        if (level.m_46467_() < state.stayUntilGameTime) return true;
        ServerPlayer teleportTarget = playerFromId(level, state.stayPlayerUuid); if (teleportTarget == null) teleportTarget = level.m_6907_().stream().min(Comparator.comparingDouble(p -> p.m_20280_(this))).orElse(null);
        if (teleportTarget != null) { BlockPos destination = nearbySafePosition(level, teleportTarget); m_7678_(destination.m_123341_() + 0.5D, destination.m_123342_(), destination.m_123343_() + 0.5D, m_146908_(), m_146909_()); resetFollowProgress(teleportTarget); movementTrackingInitialized = false; }
        state.stayUntilGameTime = 0L; state.stayPlayerUuid = ""; FalsityPersistenceManager.save(level); return false;
    }

    /**
     * Gives null for a null, blank or malformed id, for a player not found, or for a result that
     * is not a ServerPlayer.
     */
    private ServerPlayer playerFromId(ServerLevel level, String id) { if (id == null || id.isBlank()) return null; try { return level.m_46003_(UUID.fromString(id)) instanceof ServerPlayer player ? player : null; } catch (IllegalArgumentException ignored) { return null; } }

    /**
     * Scans a 9×5×9 box around the player and takes the first candidate whose m_123331_ value to
     * the player lies within 6–30 and that passes the three block-state checks for itself, above
     * and below. It falls back to the player's own position.
     */
    private BlockPos nearbySafePosition(ServerLevel level, ServerPlayer player) {
        BlockPos around = player.m_20183_();
        for (BlockPos candidate : BlockPos.m_121940_(around.m_7918_(-4, -2, -4), around.m_7918_(4, 2, 4))) {
            if (candidate.m_123331_(around) < 6 || candidate.m_123331_(around) > 30) continue;
            if (level.m_8055_(candidate).m_60795_() && level.m_8055_(candidate.m_7494_()).m_60795_() && level.m_8055_(candidate.m_7495_()).m_280296_()) return candidate.m_7949_();
        }
        return around;
    }

    /**
     * Flapping switches every 10 passes by integer division: 149/10 = 14 is even and shows the
     * open frame, while 139/10 = 13 is odd and shows the closed one. At zero, flapping or a
     * talking state gives way to returnEmotion.
     */
    private void updateReturnEmotion() {
        if (returnEmotionTicks > 0) {
            returnEmotionTicks--;
            if (mouthFlapActive && returnEmotionTicks > 0) {
                setEmotionalState(((returnEmotionTicks / 10) % 2 == 0) ? mouthFlapOpen : mouthFlapClosed);
                return;
            }
        }
        if (returnEmotionTicks == 0 && (mouthFlapActive || getEmotionalState() == EmotionalState.SPEAKING || getEmotionalState() == EmotionalState.SUSPICIOUS_TALKING)) {
            mouthFlapActive = false;
            setEmotionalState(returnEmotion);
        }
    }

    /**
     * While m_20077_ holds, the entity remembers its earlier emotion once, stays BORED, has motion
     * scaled by 0.62, 0.82 and 0.62, and plays a sound when f_19797_ is a multiple of 80. On
     * leaving, it restores the remembered emotion, turning BORED into IDLE.
     */
    private boolean updateLavaBoredState(ServerLevel level, FalsityWorldState state) {
        if (m_20077_()) {
            if (!lavaBoredState) { lavaBoredState = true; lavaReturnEmotion = getEmotionalState().stable(); }
            m_21573_().m_26573_();
            setEmotionalState(EmotionalState.BORED);
            state.setEmotion(EmotionalState.BORED);
            m_20256_(m_20184_().m_82542_(0.62D, 0.82D, 0.62D));
            setRollingAnimation(false);
            if (f_19797_ % 80 == 0) {
                level.m_5594_(null, m_20183_(), SoundEvents.f_11937_, SoundSource.NEUTRAL, 0.25F, 0.55F);
            }
            return true;
        }
        if (lavaBoredState) {
            lavaBoredState = false;
            EmotionalState restored = lavaReturnEmotion == EmotionalState.BORED ? EmotionalState.IDLE : lavaReturnEmotion.stable();
            setEmotionalState(restored);
            state.setEmotion(restored);
        }
        return false;
    }

    /**
     * Speaking lasts at least 12 passes. Suspicious mode is chosen when the current emotion is
     * suspicious or the profile tone or emotion mentions caution or warning. Bored mode applies
     * otherwise when the current emotion or the profile is bored, and IDLE is the default. The
     * mode fixes both flap frames and the emotion restored afterwards.
     */
    public void setTemporarySpeakingState(VoiceProfile profile, int ticks) {
        returnEmotion = getEmotionalState().stable();
        returnEmotionTicks = Math.max(12, ticks);
        mouthFlapActive = true;
        boolean suspicious = returnEmotion.isSuspicious() || profile != null && (profile.tone.toLowerCase(Locale.ROOT).contains("cautious") || profile.emotion.toLowerCase(Locale.ROOT).contains("warning") || profile.emotion.toLowerCase(Locale.ROOT).contains("cautious"));
        boolean bored = !suspicious && (returnEmotion == EmotionalState.BORED || returnEmotion == EmotionalState.BORED_2 || profile != null && profile.emotion.toLowerCase(Locale.ROOT).contains("bored"));
        if (suspicious) {
            mouthFlapClosed = EmotionalState.SUSPICIOUS;
            mouthFlapOpen = EmotionalState.SUSPICIOUS_TALKING;
            returnEmotion = EmotionalState.SUSPICIOUS;
        } else if (bored) {
            mouthFlapClosed = EmotionalState.BORED;
            mouthFlapOpen = EmotionalState.SPEAKING;
            returnEmotion = EmotionalState.BORED;
        } else {
            mouthFlapClosed = EmotionalState.IDLE;
            mouthFlapOpen = EmotionalState.SPEAKING;
            returnEmotion = EmotionalState.IDLE;
        }
        setEmotionalState(mouthFlapOpen);
    }

    /**
     * Resets the peek, move and welcome flags, so starting the intro again replays every stage,
     * and clears any speaking state left from before.
     */
    public void startCardboardIntro(ServerPlayer player) {
        cardboardIntroTarget = player.m_20148_();
        cardboardIntroTicks = 1;
        cardboardIntroPeeked = false;
        cardboardIntroMoved = false;
        cardboardIntroWelcomePlayed = false;
        returnEmotion = EmotionalState.IDLE;
        mouthFlapActive = false;
        getCompanionVariant();
        boolean introBounce = true;
        f_19804_.m_135381_(INTRO_BOUNCING, introBounce);
        m_6842_(!introBounce);
        m_21557_(true);
        m_20242_(introBounce);
        setEmotionalState(introBounce ? EmotionalState.IDLE : EmotionalState.BLANK);
    }

    /**
     * The target is looked up by id through the server player list, falling back to the first
     * player in the level when that player is gone.
     */
    private void handleCardboardIntro(ServerLevel level, FalsityWorldState state) {
        ServerPlayer target = cardboardIntroTarget == null ? null : level.m_7654_().m_6846_().m_11259_(cardboardIntroTarget);
        if (target == null && !level.m_6907_().isEmpty()) target = level.m_6907_().get(0);
        getCompanionVariant();
        if (1 != 0) {
            handleFalsityCardboardIntro(level, state, target);
            return;
        }
        cardboardIntroTicks++;
        m_21573_().m_26573_();
        m_20334_(0.0D, m_20184_().f_82480_, 0.0D);
        setRollingAnimation(false);
        m_21557_(true);
        state.absent = false;
        state.globalFalsityUuid = m_20148_().toString();
        if (target != null) {
            ownerUuid = target.m_20148_();
            state.ownerUuid = target.m_20148_().toString();
            state.currentHolderUuid = target.m_20148_().toString();
        }

        if (cardboardIntroTicks <= 50) {
            m_6842_(true);
            setEmotionalState(EmotionalState.BLANK);
            state.setEmotion(EmotionalState.BLANK);
            return;
        }
        if (!cardboardIntroPeeked && target != null) {
            BlockPos peekPos = findIntroPeekPosition(level, target);
            m_7678_(peekPos.m_123341_() + 0.5D, peekPos.m_123342_(), peekPos.m_123343_() + 0.5D, m_146908_(), 0.0F);
            movementTrackingInitialized = false;
            cardboardIntroPeeked = true;
        }
        if (cardboardIntroTicks <= 90) {
            m_6842_(false);
            setEmotionalState(EmotionalState.BLANK);
            state.setEmotion(EmotionalState.BLANK);
            return;
        }
        if (cardboardIntroTicks <= 130) {
            m_6842_(true);
            setEmotionalState(EmotionalState.BLANK);
            state.setEmotion(EmotionalState.BLANK);
            return;
        }
        if (!cardboardIntroMoved && target != null) {
            final ServerPlayer introTarget = target;
            BlockPos offCamera = FalsitySpawnManager.findOffCameraPosition(target, 9, 12)
                    .orElseGet(() -> nearbySafePosition(level, introTarget));
            m_7678_(offCamera.m_123341_() + 0.5D, offCamera.m_123342_(), offCamera.m_123343_() + 0.5D, m_146908_(), 0.0F);
            movementTrackingInitialized = false;
            cardboardIntroMoved = true;
        }
        m_6842_(false);
        if (cardboardIntroTicks <= 190) {
            setEmotionalState(EmotionalState.BLANK);
            state.setEmotion(EmotionalState.BLANK);
            return;
        }
        if (!cardboardIntroWelcomePlayed) {
            cardboardIntroWelcomePlayed = true;
            setEmotionalState(EmotionalState.IDLE);
            if (1 != 0 && target != null) {
                String welcome = "Helloo, I'm " + CompanionIdentity.displayName(state) + " and I'm here to assist. What should we do first?";
                boolean previousNoAI = m_21525_();
                m_21557_(false);
                TTS.speak(this, target, welcome, state.voiceProfile);
                m_21557_(previousNoAI);
            } else {
                setTemporarySpeakingState(state.voiceProfile, 150);
                level.m_5594_(null, m_20183_(), ModSounds.WELCOME.get(), m_5720_(), 1.0F, 1.0F);
            }
        }
        updateReturnEmotion();
        if (cardboardIntroTicks > 350) {
            cardboardIntroTicks = 0;
            cardboardIntroTarget = null;
            cardboardIntroPeeked = false;
            cardboardIntroMoved = false;
            cardboardIntroWelcomePlayed = false;
            m_21557_(false);
            m_6842_(false);
            setEmotionalState(EmotionalState.IDLE);
            state.setEmotion(EmotionalState.IDLE);
            FalsityPersistenceManager.save(level);
        }
    }

    /**
     * The counter starts at 1 and is incremented first, so the float phase covers counters 2–50
     * with INTRO_BOUNCING set. After that the entity falls, speaks the welcome once to the target
     * and resets everything after counter 180, saving world state.
     */
    private void handleFalsityCardboardIntro(ServerLevel level, FalsityWorldState state, ServerPlayer target) {
        cardboardIntroTicks++;
        m_21573_().m_26573_();
        setRollingAnimation(false);
        m_21557_(true);
        m_6842_(false);
        state.absent = false;
        state.globalFalsityUuid = m_20148_().toString();
        if (target != null) {
            ownerUuid = target.m_20148_();
            state.ownerUuid = target.m_20148_().toString();
            state.currentHolderUuid = target.m_20148_().toString();
        }
        if (cardboardIntroTicks <= 50) {
            m_20256_(Vec3.f_82478_);
            m_20242_(true);
            f_19804_.m_135381_(INTRO_BOUNCING, true);
            setEmotionalState(EmotionalState.IDLE);
            state.setEmotion(EmotionalState.IDLE);
            return;
        }
        m_20242_(false);
        f_19804_.m_135381_(INTRO_BOUNCING, false);
        applyFalsityCardboardFall();
        if (!cardboardIntroWelcomePlayed && target != null) {
            cardboardIntroWelcomePlayed = true;
            String welcome = "Helloo, I'm " + CompanionIdentity.displayName(state) + " and I'm here to assist. Give me a custom name, and let's get started!";
            // m_21557_ is cleared only around the speak call and then set again, so the intro's
            // hold on the entity resumes right after the speech starts.
            m_21557_(false);
            TTS.speak(this, target, welcome, state.voiceProfile);
            m_21557_(true);
        }
        updateReturnEmotion();
        if (cardboardIntroTicks > 180) {
            cardboardIntroTicks = 0;
            cardboardIntroTarget = null;
            cardboardIntroPeeked = false;
            cardboardIntroMoved = false;
            cardboardIntroWelcomePlayed = false;
            f_19804_.m_135381_(INTRO_BOUNCING, false);
            m_21557_(false);
            m_20242_(false);
            m_6842_(false);
            setEmotionalState(EmotionalState.IDLE);
            state.setEmotion(EmotionalState.IDLE);
            FalsityPersistenceManager.save(level);
        }
    }

    /**
     * When m_20096_ holds, motion and f_19789_ are zeroed. Otherwise the fall speed grows by 0.065
     * per pass from at least 0.10, capped at 0.55: a motion of 0 gives -0.165, then -0.23, and so
     * on.
     */
    private void applyFalsityCardboardFall() {
        m_20242_(false);
        f_19794_ = false;
        m_21573_().m_26573_();
        if (m_20096_()) {
            m_20256_(Vec3.f_82478_);
            f_19789_ = 0.0F;
            return;
        }
        double y = m_20184_().f_82480_;
        Vec3 fall = new Vec3(0.0D, Math.max(-0.55D, Math.min(y, -0.10D) - 0.065D), 0.0D);
        m_6478_(MoverType.SELF, fall);
        m_20256_(fall);
        f_19812_ = true;
    }

    private BlockPos findIntroPeekPosition(ServerLevel level, ServerPlayer target) {
        Vec3 look = target.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (horizontal.m_82556_() < 1.0E-4D) horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        horizontal = horizontal.m_82541_();
        Vec3 side = new Vec3(-horizontal.f_82481_, 0.0D, horizontal.f_82479_);
        double direction = (f_19797_ & 1) == 0 ? 1.0D : -1.0D;
        Vec3 peek = target.m_20182_().m_82546_(horizontal.m_82490_(4.0D)).m_82549_(side.m_82490_(2.8D * direction));
        BlockPos candidate = BlockPos.m_274561_(peek.f_82479_, target.m_20186_(), peek.f_82481_);
        return findSafeAround(level, candidate, target.m_20183_(), 3, 3)
                .orElseGet(() -> FalsitySpawnManager.findOffCameraPosition(target, 5, 8).orElseGet(() -> nearbySafePosition(level, target)));
    }

    private Optional<BlockPos> findSafeAround(ServerLevel level, BlockPos around, BlockPos player, int horizontal, int vertical) {
        for (BlockPos candidate : BlockPos.m_121940_(around.m_7918_(-horizontal, -vertical, -horizontal), around.m_7918_(horizontal, vertical, horizontal))) {
            if (candidate.m_123331_(player) < 6.0D) continue;
            if (level.m_8055_(candidate).m_60795_() && level.m_8055_(candidate.m_7494_()).m_60795_() && level.m_8055_(candidate.m_7495_()).m_280296_()) {
                return Optional.of(candidate.m_7949_());
            }
        }
        return Optional.empty();
    }

    /**
     * True only while the entity is alive, no hiding, fatal hello, anomaly or music lock is
     * counting, and both m_20145_ and m_21525_ are false.
     */
    public boolean isAvailableForConversation() {
        return m_6084_()
                && hiddenTicks <= 0
                && fatalHelloTicks <= 0
                && anomalyLockTicks <= 0
                && falsityMusicLockTicks <= 0
                && !m_20145_()
                && !m_21525_();
    }

    /**
     * Extends but never shortens a running music lock, with at least one pass, and drops any
     * speaking countdown so the lock's own emotion is not overwritten when it ends.
     */
    public void startFalsityMusicLock(int ticks) {
        getCompanionVariant();
        if (1 == 0) return;
        returnEmotion = EmotionalState.IDLE;
        returnEmotionTicks = 0;
        mouthFlapActive = false;
        falsityMusicLockTicks = Math.max(falsityMusicLockTicks, Math.max(1, ticks));
        m_21573_().m_26573_();
        m_20334_(0.0D, m_20184_().f_82480_, 0.0D);
        setRollingAnimation(false);
        m_21557_(true);
        setEmotionalState(EmotionalState.SUSPICIOUS_TALKING);
    }

    /**
     * Unlocking leaves the entity held while hiding or the fatal hello is running, because those
     * sequences manage m_21557_ themselves.
     */
    public void setStillnessLocked(boolean locked) {
        if (locked) {
            m_21573_().m_26573_();
            m_20334_(0.0D, m_20184_().f_82480_, 0.0D);
            setRollingAnimation(false);
            m_21557_(true);
        } else if (hiddenTicks <= 0 && fatalHelloTicks <= 0) {
            m_21557_(false);
        }
    }

    @Override
    public boolean m_7998_(Entity vehicle, boolean force) {
        return false;
    }

    /**
     * A null emotion becomes IDLE. The tick count is stored as given and starts the countdown that
     * updateReturnEmotion finishes, without mouth flapping.
     */
    public void setReturnEmotion(EmotionalState emotion, int ticks) { this.returnEmotion = emotion == null ? EmotionalState.IDLE : emotion.stable(); this.returnEmotionTicks = ticks; this.mouthFlapActive = false; }
    /**
     * Both hide methods extend but never shorten hiding. The daybreak variant also lets the hiding
     * branch end it early once isDaytime is true.
     */
    public void temporarilyHide(int ticks) { this.returnEmotion = getEmotionalState().stable(); this.mouthFlapActive = false; this.hiddenTicks = Math.max(hiddenTicks, ticks); this.returnAtDaybreak = false; m_6842_(true); m_21557_(true); }
    /**
     * Cancels hiding and any music lock, extends the anomaly lock and shows BLANK, so
     * handleAnomalyLock takes over on the next pass.
     */
    public void lockForAnomaly(int ticks) { this.returnEmotion = getEmotionalState().stable(); this.mouthFlapActive = false; this.hiddenTicks = 0; this.returnAtDaybreak = false; this.anomalyLockTicks = Math.max(anomalyLockTicks, ticks); this.falsityMusicLockTicks = 0; m_6842_(false); m_21557_(true); setEmotionalState(EmotionalState.BLANK); }
    public void temporarilyHideUntilDaybreak(int ticks) { this.returnEmotion = getEmotionalState().stable(); this.mouthFlapActive = false; this.hiddenTicks = Math.max(hiddenTicks, ticks); this.returnAtDaybreak = true; m_6842_(true); m_21557_(true); }
    /**
     * Uses the time value modulo 24000, with 0–12999 counting as day: 37500 gives 13500, which is
     * not day.
     */
    private boolean isDaytime(ServerLevel level) { long t = level.m_46468_() % 24000L; return t >= 0L && t < 13000L; }

    public void startFatalHello(ServerPlayer player) { this.fatalHelloTarget = player.m_20148_(); this.fatalHelloTicks = 1; m_6842_(false); m_21557_(false); setEmotionalState(EmotionalState.IDLE); }
    /**
     * Aborts if the target is gone and restores returnEmotion. Otherwise it walks toward the
     * player for 60 passes, then sends a chat greeting, starts the jumpscare at its own position
     * and hides for 100 passes.
     */
    private void handleFatalHelloSequence(ServerLevel level) {
        if (fatalHelloTarget == null || !(level.m_46003_(fatalHelloTarget) instanceof ServerPlayer player)) { fatalHelloTicks = 0; fatalHelloTarget = null; setEmotionalState(returnEmotion); return; }
        fatalHelloTicks++; m_6842_(false); m_21557_(false); facePlayer(player);
        if (fatalHelloTicks <= 60) { setEmotionalState(EmotionalState.IDLE); m_21573_().m_5624_(player, 0.85D); m_21566_().m_6849_(player.m_20185_(), player.m_20186_(), player.m_20189_(), 0.85D); return; }
        player.m_213846_(Component.m_237113_(CompanionIdentity.displayName(FalsityPersistenceManager.get(level)) + ": Hello " + player.m_36316_().getName()));
        setEmotionalState(EmotionalState.SUSPICIOUS_TALKING);
        AnomalyManager.spawnFatalJumpscareFromBall(level, player, m_20183_());
        fatalHelloTicks = 0; fatalHelloTarget = null; temporarilyHide(100);
    }

    public EmotionalState getEmotionalState() { return EmotionalState.fromName(f_19804_.m_135370_(EMOTION)); }

    /**
     * Mirrors the controller's priority with synched data only: intro bounce, then a talking
     * emotion, then the synched rolling flag, then idle.
     */
    public String getClientAnimationName() {
        getCompanionVariant();
        if (1 != 0 && f_19804_.m_135370_(INTRO_BOUNCING)) return "bounce";
        EmotionalState state = getEmotionalState();
        if (state == EmotionalState.SPEAKING || state == EmotionalState.SUSPICIOUS_TALKING) return "talking";
        if (f_19804_.m_135370_(ROLLING)) return "walk";
        getCompanionVariant();
        return 1 != 0 ? "idle" : "watching";
    }
    public void setEmotionalState(EmotionalState state) { f_19804_.m_135381_(EMOTION, (state == null ? EmotionalState.IDLE : state).name()); }
    public String getCompanionVariant() { return CompanionIdentity.normalizeVariant(f_19804_.m_135370_(COMPANION_VARIANT)); }
    /**
     * The tint is resolved through CompanionIdentity using the variant, so the same stored color
     * can show differently per variant.
     */
    public int getCompanionTintColor() { return CompanionIdentity.tint(getCompanionVariant(), f_19804_.m_135370_(COMPANION_TINT)); }

    /**
     * Server-only. It normalizes the world state's variant, derives the tint, and writes each
     * synched value only when it differs.
     */
    public void applyVisualState(FalsityWorldState state) {
        if (m_9236_().f_46443_ || state == null) return;
        String variant = CompanionIdentity.normalizeVariant(state.companionVariant);
        int tint = CompanionIdentity.tint(variant, state.falsityColorRgb);
        if (!f_19804_.m_135370_(COMPANION_VARIANT).equals(variant)) f_19804_.m_135381_(COMPANION_VARIANT, variant);
        if (f_19804_.m_135370_(COMPANION_TINT) != tint) f_19804_.m_135381_(COMPANION_TINT, tint);
    }

    public void setOwner(UUID owner) { this.ownerUuid = owner; }
    public Optional<UUID> getOwnerUuid() { return Optional.ofNullable(ownerUuid); }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The client reports success without acting; all capture logic runs on the server.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer) || !(m_9236_() instanceof ServerLevel level)) return InteractionResult.PASS;
        FalsityWorldState state = FalsityPersistenceManager.get(level);
        // The first player to interact claims an unowned companion, even when the capture below is
        // then refused.
        if (ownerUuid == null) { ownerUuid = player.m_20148_(); state.ownerUuid = player.m_20148_().toString(); }
        if (captureInProgress) return InteractionResult.CONSUME;
        if (state.day5StillNightActive) return InteractionResult.CONSUME;
        // Capture is refused during anomaly or music locks, while BLANK, or with an active anomaly
        // within 192; the click is still consumed.
        if (anomalyLockTicks > 0 || falsityMusicLockTicks > 0 || getEmotionalState() == EmotionalState.BLANK || AnomalyManager.hasActiveAnomaly(level, m_20183_(), 192.0D)) return InteractionResult.CONSUME;
        captureIntoItem(serverPlayer, state);
        return InteractionResult.CONSUME;
    }

    /**
     * World state is marked absent and written into a new ball item before insertion. If m_36054_
     * accepts the item, the entity is removed and state saved; otherwise absent and the capture
     * flag are rolled back and the player is told a slot is needed.
     */
    private void captureIntoItem(ServerPlayer player, FalsityWorldState state) {
        captureInProgress = true;
        state.setEmotion(getEmotionalState().stable());
        state.globalFalsityUuid = m_20148_().toString();
        if (state.ownerUuid == null || state.ownerUuid.isBlank()) state.ownerUuid = ownerUuid == null ? player.m_20148_().toString() : ownerUuid.toString();
        state.currentHolderUuid = player.m_20148_().toString();
        state.absent = true;
        ItemStack stack = new ItemStack(ModItems.FALSITY_BALL.get());
        FalsityStateCodec.writeToStack(stack, state);
        if (player.m_150109_().m_36054_(stack)) {
            m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_144243_, SoundSource.NEUTRAL, 0.8F, 1.2F);
            m_146870_();
            FalsityPersistenceManager.save(player.m_284548_());
        } else {
            captureInProgress = false;
            state.absent = false;
            player.m_213846_(Component.m_237113_(CompanionIdentity.displayName(state) + " needs a free inventory slot."));
        }
    }

    @Override
    public boolean m_6469_(DamageSource damageSource, float amount) {
        // Only player-caused damage on the server is recorded, as a personality attack and a
        // relationship attack stamped with game time, and then saved.
        if (!m_9236_().f_46443_ && damageSource.m_7639_() instanceof ServerPlayer player && m_9236_() instanceof ServerLevel level) {
            FalsityWorldState state = FalsityPersistenceManager.get(level);
            state.personality.applyAttack();
            state.relationshipFor(player.m_20148_().toString(), player.m_36316_().getName()).attacked(level.m_46467_());
            FalsityPersistenceManager.save(level);
        }
        // Returns false for every source without calling the superclass, so no damage handling
        // from the base class runs.
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Emotion", getEmotionalState().name());
        tag.m_128359_("CompanionVariant", getCompanionVariant());
        tag.m_128405_("CompanionTint", getCompanionTintColor());
        if (ownerUuid != null) tag.m_128362_("Owner", ownerUuid);
        tag.m_128379_("LavaBoredState", lavaBoredState);
        tag.m_128359_("LavaReturnEmotion", lavaReturnEmotion.name());
        tag.m_128405_("AnomalyLockTicks", anomalyLockTicks);
        tag.m_128405_("FalsityBounceTicks", falsityBounceTicks);
        tag.m_128405_("FalsityBounceImpacts", falsityBounceImpacts);
        tag.m_128405_("FalsityMusicLockTicks", falsityMusicLockTicks);
        tag.m_128379_("IntroBouncing", f_19804_.m_135370_(INTRO_BOUNCING));
        tag.m_128405_("FalsityChestTicks", falsityChestTicks);
        if (falsityChestPos != null) tag.m_128356_("FalsityChestPos", falsityChestPos.m_121878_());
        if (falsityChestPlayer != null) tag.m_128362_("FalsityChestPlayer", falsityChestPlayer);
        // On the server the whole shared world state is also written into the entity's tag through
        // FalsityStateCodec.
        if (m_9236_() instanceof ServerLevel level) FalsityStateCodec.writeToTag(tag, FalsityPersistenceManager.get(level));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The saved emotion is passed through stable() on load, and a missing key falls to
        // whatever fromName gives for an empty string.
        setEmotionalState(EmotionalState.fromName(tag.m_128461_("Emotion")).stable());
        if (tag.m_128441_("CompanionVariant")) f_19804_.m_135381_(COMPANION_VARIANT, CompanionIdentity.normalizeVariant(tag.m_128461_("CompanionVariant")));
        // Tint is read after the variant because it is resolved against the variant already stored
        // in synched data.
        if (tag.m_128441_("CompanionTint")) f_19804_.m_135381_(COMPANION_TINT, CompanionIdentity.tint(f_19804_.m_135370_(COMPANION_VARIANT), tag.m_128451_("CompanionTint")));
        if (tag.m_128403_("Owner")) ownerUuid = tag.m_128342_("Owner");
        lavaBoredState = tag.m_128471_("LavaBoredState");
        lavaReturnEmotion = EmotionalState.fromName(tag.m_128461_("LavaReturnEmotion")).stable();
        anomalyLockTicks = tag.m_128451_("AnomalyLockTicks");
        falsityBounceTicks = tag.m_128451_("FalsityBounceTicks");
        falsityBounceImpacts = tag.m_128451_("FalsityBounceImpacts");
        falsityMusicLockTicks = tag.m_128451_("FalsityMusicLockTicks");
        f_19804_.m_135381_(INTRO_BOUNCING, tag.m_128471_("IntroBouncing"));
        falsityChestTicks = tag.m_128451_("FalsityChestTicks");
        if (tag.m_128441_("FalsityChestPos")) falsityChestPos = BlockPos.m_122022_(tag.m_128454_("FalsityChestPos"));
        if (tag.m_128403_("FalsityChestPlayer")) falsityChestPlayer = tag.m_128342_("FalsityChestPlayer");
        // Inside-chest is rebuilt from the loaded counter and position, so a tag with a counter
        // but no position does not leave the entity marked as inside.
        f_19804_.m_135381_(INSIDE_CHEST, falsityChestTicks > 0 && falsityChestPos != null);
        f_19804_.m_135381_(CHEST_POSITION, falsityChestPos == null ? Optional.empty() : Optional.of(falsityChestPos));
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    /**
     * Picks the clip on each evaluation: intro bounce first, then talking for either talking
     * emotion, then walk from the locally sampled rollingForAnimation, and otherwise watching. The
     * controller is named "main" and created with 4 as its transition argument.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) { controllers.add(new AnimationController<>(this, "main", 4, state -> { getCompanionVariant(); if (1 != 0 && f_19804_.m_135370_(INTRO_BOUNCING)) return state.setAndContinue(BOUNCE); if (getEmotionalState() == EmotionalState.SPEAKING || getEmotionalState() == EmotionalState.SUSPICIOUS_TALKING) return state.setAndContinue(TALK); if (rollingForAnimation) return state.setAndContinue(WALK); return state.setAndContinue(WATCHING); })); }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
