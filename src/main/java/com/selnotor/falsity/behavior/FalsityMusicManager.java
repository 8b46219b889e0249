/*
 * Plays companion music in a level, with behaviour split by companion variant. tick, meant to be
 * called repeatedly, triggers play for non-assistant variants in one dimension once
 * MUSIC_INTERVAL_TICKS have passed since lastMusicGameTime. play either places FALSITY_MUSIC1 at
 * the companion or the first player, or, for the helpful-assistant variant, plays FALSITY_MUSIC at
 * the companion once and records that in the world state. The anomaly warning and stop methods
 * work on FALSITY_MUSIC without touching the state.
 */
package com.selnotor.falsity.behavior;

import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.registry.ModSounds;
import com.selnotor.falsity.world.CompanionIdentity;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.Optional;

import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class FalsityMusicManager {
    /** Minimum game ticks between automatic music plays. */
    public static final long MUSIC_INTERVAL_TICKS = 40_000L;
    /**
     * Handed to startFalsityMusicLock each time FALSITY_MUSIC starts playing.
     */
    public static final int FALSITY_MUSIC_DURATION_TICKS = 2700;

    private FalsityMusicManager() {
    }

    public static void tick(ServerLevel level, FalsityWorldState state) {
        // Only the level equal to Level.f_46428_ with at least one player is considered.
        if (level.m_46472_() != Level.f_46428_ || level.m_6907_().isEmpty()) return;
        if (CompanionIdentity.isHelpfulAssistant(state.companionVariant)) return;
        // Example: with lastMusicGameTime 10000, nothing plays at 49999 (39999 elapsed) and play
        // runs at 50000.
        if (level.m_46467_() - state.lastMusicGameTime < MUSIC_INTERVAL_TICKS) return;
        play(level, state);
    }

    /**
     * Returns false when no music was started; both branches update lastMusicGameTime and save the
     * world state on success.
     */
    public static boolean play(ServerLevel level, FalsityWorldState state) {
        if (level.m_6907_().isEmpty()) return false;
        if (CompanionIdentity.isHelpfulAssistant(state.companionVariant)) {
            // The manual track plays at most once per world state, and only when a companion
            // entity exists to play it from.
            if (state.falsityManualMusicPlayed) return false;
            Optional<FalsityBallEntity> existing = FalsitySpawnManager.findExisting(level);
            if (existing.isEmpty()) return false;
            playFalsityTrack(level, existing.get());
            state.falsityManualMusicPlayed = true;
            state.lastMusicGameTime = level.m_46467_();
            FalsityPersistenceManager.save(level);
            return true;
        }
        // Prefers the companion's position; otherwise uses the first player, which the empty check
        // above guarantees exists.
        Vec3 at = FalsitySpawnManager.findExisting(level).map(f -> f.m_20182_()).orElseGet(() -> firstPlayer(level).m_20182_());
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.FALSITY_MUSIC1.get(), SoundSource.RECORDS, 1.0F, 1.0F);
        state.lastMusicGameTime = level.m_46467_();
        FalsityPersistenceManager.save(level);
        return true;
    }

    public static boolean playFalsityAnomalyWarning(ServerLevel level) {
        Optional<FalsityBallEntity> existing = FalsitySpawnManager.findExisting(level);
        // Reads the variant from the entity rather than the world state, and neither records a
        // play time nor sets the once-only flag.
        if (existing.isEmpty() || !CompanionIdentity.isHelpfulAssistant(existing.get().getCompanionVariant())) return false;
        playFalsityTrack(level, existing.get());
        return true;
    }

    public static void stopFalsityTrack(ServerLevel level) {
        // Stops only FALSITY_MUSIC in the RECORDS source for every player in this level;
        // FALSITY_MUSIC1 is not affected.
        ClientboundStopSoundPacket packet = new ClientboundStopSoundPacket(ModSounds.FALSITY_MUSIC.get().m_11660_(), SoundSource.RECORDS);
        for (ServerPlayer player : level.m_6907_()) player.f_8906_.m_9829_(packet);
    }

    private static void playFalsityTrack(ServerLevel level, FalsityBallEntity falsity) {
        level.m_6263_(null, falsity.m_20185_(), falsity.m_20186_(), falsity.m_20189_(), ModSounds.FALSITY_MUSIC.get(), SoundSource.RECORDS, 1.0F, 1.0F);
        // The lock duration is fixed regardless of how the sound itself is played on the client.
        falsity.startFalsityMusicLock(FALSITY_MUSIC_DURATION_TICKS);
    }

    /**
     * Requires a non-empty player list, since get(0) throws otherwise.
     */
    private static ServerPlayer firstPlayer(ServerLevel level) {
        // Uses the first player in the level as the sound origin.
        return level.m_6907_().get(0);
    }
}
