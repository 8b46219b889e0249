// Stand-in for the host class net.minecraft.server.MinecraftServer: only the members the mod uses, with plain working bodies.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class MinecraftServer {
    private final Path gameDir;
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList(this);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer(Path gameDir, Path worldDir) {
        this.gameDir = gameDir;
        this.worldDir = worldDir;
    }

    public void execute(Runnable task) {
        // Every task waits here until runTasks, even one given on the server's own thread, which
        // the game's server can run at once.
        tasks.add(task);
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Iterable<ServerLevel> m_129785_() {
        // This returns a copy of the levels, where the game's server gives a live view of its
        // level map.
        return new ArrayList<>(levels.values());
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    // Host-internal members used by the start.

    // A level's game and day time come back from <world>/level.json, where stop() keeps them (the game's level.dat), and its entities.
    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
        Path file = worldDir.resolve("level.json");
        try {
            if (Files.exists(file)) {
                JsonObject times = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject(level.m_46472_().m_135782_().toString());
                if (times != null) {
                    level.setGameTime(times.get("gameTime").getAsLong());
                    level.setDayTime(times.get("dayTime").getAsLong());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        standin.WorldSave.loadEntities(level, worldDir);
    }

    public ServerLevel overworld() {
        return levels.get(Level.f_46428_);
    }

    public CommandDispatcher<CommandSourceStack> commands() {
        return commands;
    }

    public Path gameDir() {
        return gameDir;
    }

    public int tickCount() {
        return tickCount;
    }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void tick() {
        runTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : m_129785_()) {
            level.tickLevel();
        }
        for (ServerPlayer player : playerList.players()) {
            // Both phases are posted back to back after the levels have ticked, while in Forge
            // they come from the player's own tick, before and after its work.
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        tickCount++;
    }

    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : playerList.players()) {
            standin.WorldSave.savePlayer(player, worldDir);
        }
        JsonObject all = new JsonObject();
        for (ServerLevel level : levels.values()) {
            standin.WorldSave.saveEntities(level, worldDir);
            JsonObject times = new JsonObject();
            times.addProperty("gameTime", level.m_46467_());
            times.addProperty("dayTime", level.m_46468_());
            all.add(level.m_46472_().m_135782_().toString(), times);
        }
        try {
            Files.writeString(worldDir.resolve("level.json"), all.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
