package com.selnotor.falsity.client.renderer;

import com.selnotor.falsity.behavior.EmotionalState;
import com.selnotor.falsity.client.voice.ClientTtsPlaybackManager;
import com.selnotor.falsity.entity.FalsityBallEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * Client-only smoothing for procedural Falsity motion.
 *
 * <p>Eases head tracking toward the local player and turns the speaking amplitude into a smooth
 * body-length response. Only per-entity visual state is stored; no thread or scheduled work is created.</p>
 */
final class FalsityVisualDynamics {
    /** Fraction of the remaining angular error consumed per tick. */
    private static final float TARGET_RESPONSE = 0.28F;
    /**
     * Fraction of the gap between pose and target closed per tick; it is smaller than
     * TARGET_RESPONSE, so the pose trails the target.
     */
    private static final float LOOK_RESPONSE = 0.18F;
    /** Pitch limit in degrees. */
    private static final float MAX_PITCH = 45.0F;
    /**
     * Floor on horizontal distance so that pitch stays bounded when the player stands directly
     * above or below.
     */
    private static final double MIN_HORIZONTAL = 0.35D;
    /** Up to a double-length body while speaking. */
    private static final float SPEECH_STRETCH = 2.0F;
    private static final float SPRING_STIFFNESS = 0.40F;
    private static final float SPRING_DAMPING = 0.60F;
    /** Capsule-like conservation of volume: taller on the Y axis and slimmer on X/Z. */
    private static final float RADIAL_CONSERVATION = 0.50F;

    /**
     * Keyed by entity id. Ids can be reused, so each State also stores the UUID and is rebuilt on
     * a mismatch.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();

    private FalsityVisualDynamics() {
    }

    /** Samples a yaw, slight player-tracking pitch, and speech deformation at the render partial tick. */
    static VisualPose sample(FalsityBallEntity ball, float entityYaw, float partialTick) {
        State state = STATES.get(ball.m_19879_());
        UUID uuid = ball.m_20148_();
        if (state == null || !state.entityUuid.equals(uuid)) {
            // New or reused entity id: start over from the given yaw.
            state = new State(uuid, entityYaw, ball.f_19797_);
            STATES.put(ball.m_19879_(), state);
        }
        state.advance(ball, entityYaw);

        float blend = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        return new VisualPose(
                rotLerp(blend, state.previousYaw, state.yaw),
                Mth.m_14179_(blend, state.previousPitch, state.pitch),
                Mth.m_14179_(blend, state.previousDeform, state.deform));
    }

    /** Frees per-entity client state; safe to call repeatedly. */
    static void forget(int entityId) {
        STATES.remove(entityId);
    }

    private static TargetLook targetLook(FalsityBallEntity ball, float entityYaw) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return new TargetLook(entityYaw, 0.0F);
        }
        double dx = player.m_20185_() - ball.m_20185_();
        double dz = player.m_20189_() - ball.m_20189_();
        double horizontal = Math.max(Math.sqrt(dx * dx + dz * dz), MIN_HORIZONTAL);
        double ballY = ball.m_20186_() + ball.m_20206_() * 0.5D;
        double dy = player.m_20188_() - ballY;
        // atan2 result in radians converted to degrees, minus 90 to match Minecraft's yaw
        // convention, where 0 faces +Z.
        float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875D) - 90.0F;
        float pitch = (float) (Mth.m_14136_(dy, horizontal) * 57.2957763671875D);
        return new TargetLook(yaw, Mth.m_14036_(pitch, -MAX_PITCH, MAX_PITCH));
    }

    private static float rotLerp(float alpha, float start, float end) {
        // wrapDegrees makes the lerp take the short way around. Example: from 170 to -170 moves
        // through 180, not 0.
        return start + Mth.m_14177_(end - start) * alpha;
    }

    /** Smoothed renderable pose. Deformation 0 is the native GeckoLib model. */
    record VisualPose(float yaw, float pitch, float deform) {
        float verticalScale() {
            // Deform 1 gives a vertical scale of 2 and a radial scale of 0.5; the clamps keep both
            // positive.
            return Mth.m_14036_(1.0F + deform, 0.20F, 4.0F);
        }

        float radialScale() {
            return Mth.m_14036_(1.0F - deform * RADIAL_CONSERVATION, 0.20F, 2.0F);
        }
    }

    private record TargetLook(float yaw, float pitch) {
    }

    /** Tick-driven smoothed angles and speech deformation. */
    private static final class State {
        private final UUID entityUuid;
        private int lastTick;
        private float targetYaw;
        private float targetPitch;
        private float previousYaw;
        private float yaw;
        private float previousPitch;
        private float pitch;
        private float previousDeform;
        private float deform;
        private float deformVelocity;

        private State(UUID entityUuid, float initialYaw, int tick) {
            this.entityUuid = entityUuid;
            this.lastTick = tick - 1;
            this.targetYaw = initialYaw;
            this.previousYaw = initialYaw;
            this.yaw = initialYaw;
        }

        private void advance(FalsityBallEntity ball, float entityYaw) {
            // Runs at most once per game tick, no matter how many frames are rendered.
            if (lastTick >= ball.f_19797_) {
                return;
            }
            // Replay at most five missed ticks.
            int ticks = Math.min(5, ball.f_19797_ - lastTick);
            for (int i = 0; i < ticks; i++) {
                tick(ball, entityYaw);
            }
            lastTick = ball.f_19797_;
        }

        private void tick(FalsityBallEntity ball, float entityYaw) {
            // Previous values are saved before stepping so that sample() can interpolate between
            // the last two ticks.
            previousYaw = yaw;
            previousPitch = pitch;
            previousDeform = deform;

            // Ease the target toward the player, then the pose toward the target.
            TargetLook look = targetLook(ball, entityYaw);
            targetYaw = rotLerp(TARGET_RESPONSE, targetYaw, look.yaw());
            targetPitch = Mth.m_14179_(TARGET_RESPONSE, targetPitch, look.pitch());
            yaw = rotLerp(LOOK_RESPONSE, yaw, targetYaw);
            pitch = Mth.m_14179_(LOOK_RESPONSE, pitch, targetPitch);

            EmotionalState state = ball.getEmotionalState();
            boolean speaking = state == EmotionalState.SPEAKING || state == EmotionalState.SUSPICIOUS_TALKING;
            float amplitude = ClientTtsPlaybackManager.voiceAmplitude(ball.m_19879_());
            // Without a measurable voice level while speaking, fall back to a synthetic pulse.
            if (speaking && amplitude < 0.025F) {
                // The pulse oscillates between 0.55*0.30 and 0.55*1.0, roughly 0.165 to 0.55.
                amplitude = 0.55F * (0.65F + 0.35F * Mth.m_14031_(ball.f_19797_ * 0.55F));
            }
            float targetDeform = Mth.m_14036_(amplitude, 0.0F, 1.0F) * SPEECH_STRETCH;
            // Damped spring: the velocity gets 40% of the error added and then keeps 60% of
            // itself. The clamp allows a brief undershoot to -0.8.
            deformVelocity += (targetDeform - deform) * SPRING_STIFFNESS;
            deformVelocity *= SPRING_DAMPING;
            deform = Mth.m_14036_(deform + deformVelocity, -0.80F, 3.0F);
        }
    }
}
