// Stand-in for the host class net.minecraft.server.level.ServerLevel: only the members the mod uses, with plain working bodies.
package net.minecraft.server.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import standin.Terminal;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final PoiManager poiManager = new PoiManager();
    private final Map<String, Integer> particlesThisTick = new ConcurrentHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        return players;
    }

    // getPoiManager
    public PoiManager m_8904_() {
        return poiManager;
    }

    // sendParticles: nothing is drawn; gives the number of players within 32 blocks, who would see them
    // (the tick's particles are counted and printed once at its end)
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        particlesThisTick.merge(particle.toString(), count, Integer::sum);
        int seen = 0;
        for (ServerPlayer p : players) {
            double ox = p.m_20185_() - x, oy = p.m_20186_() - y, oz = p.m_20189_() - z;
            // The real count measures from the player's block centre and needs strictly under 32
            // blocks.
            if (ox * ox + oy * oy + oz * oz <= 32.0D * 32.0D) seen++;
        }
        return seen;
    }

    public void addPlayer(ServerPlayer player) {
        if (players.contains(player)) return;
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this));
        players.add(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    // One game tick: time advances, every entity and player still in the level ticks, then the
    // removed entities leave.
    public void tickLevel() {
        gameTime++;
        // Always advances here, unlike the real level's daylight-cycle rule.
        dayTime++;
        for (Entity e : entities) {
            if (!e.isRemoved()) e.m_8119_();
        }
        for (ServerPlayer p : players) {
            if (!p.isRemoved()) p.m_8119_();
        }
        particlesThisTick.forEach((id, n) -> Terminal.print("[particles] " + id + " x" + n));
        particlesThisTick.clear();
        for (Entity e : entities) {
            if (e.isRemoved()) {
                entities.remove(e);
                Terminal.print("[entity-] " + describe(e) + " at " + coords(e.m_20185_(), e.m_20186_(), e.m_20189_()));
            }
        }
    }
}
