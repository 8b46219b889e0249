// Part of the stand-in host: the start's game loop (mod loading, title screen, integrated server, player, ticks, terminal lines).
package standin;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import org.lwjgl.glfw.GLFW;

public final class Host {
    public static final int PERMISSION_LEVEL = 4;
    private static final long TICK_MILLIS = 50;
    private static final long INTRO_TIMEOUT_MILLIS = 60_000;
    private static IEventBus modBus;
    private static boolean speakerSetByHost;

    private final Object lock = new Object();
    private final Path gameDir;
    private final String username;
    private final Map<KeyMapping, Integer> heldKeys = new LinkedHashMap<>();
    private final Set<String> reportedErrors = new HashSet<>();
    private Minecraft minecraft;
    private MinecraftServer server;
    private ServerLevel overworld;
    private ServerPlayer player;
    private boolean background;
    private volatile boolean running;
    private volatile boolean stopped;
    private Thread serverThread;
    private Thread clientThread;

    private Host(Path gameDir, String username) {
        this.gameDir = gameDir;
        this.username = username;
    }

    /** Starts without background threads: only tick(n) advances the game (for tests). */
    public static Host start(Path gameDir) {
        return start(gameDir, "Player");
    }

    public static Host start(Path gameDir, String username) {
        return start(gameDir, username, false);
    }

    /** With background true, the server and the client each tick 20 times a second on their own thread. */
    public static Host start(Path gameDir, String username, boolean background) {
        Host host = new Host(gameDir, username);
        host.boot();
        if (background) {
            host.startThreads();
        }
        return host;
    }

    private void boot() {
        try {
            Files.createDirectories(gameDir);
            // Played audio goes to <gameDir>/audio unless the speaker folder was given on the command line.
            if (System.getProperty("standin.speaker") == null || speakerSetByHost) {
                Path audio = gameDir.resolve("audio");
                Files.createDirectories(audio);
                System.setProperty("standin.speaker", audio.toString());
                speakerSetByHost = true;
            }
            // Lines come from the sound device stand-in, even where a sound card is present.
            System.setProperty("javax.sound.sampled.SourceDataLine", SoundDevice.class.getName());
            System.setProperty("javax.sound.sampled.TargetDataLine", SoundDevice.class.getName());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        minecraft = new Minecraft(gameDir);
        loadMod();
        minecraft.m_91152_(new TitleScreen());
        // The mod's intro replaces the first title screen and opens it itself when it ends (by wall-clock time).
        long deadline = System.currentTimeMillis() + INTRO_TIMEOUT_MILLIS;
        while (!(minecraft.f_91080_ instanceof TitleScreen)) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the title screen did not open; open screen: " + minecraft.f_91080_);
            }
            clientTick();
            sleep(TICK_MILLIS);
        }
        // The game waits on the title screen for a world to be picked; here the host opens
        // saves/world as soon as the title screen is up.
        startWorld();
    }

    private static synchronized void loadMod() {
        if (modBus != null) {
            return;
        }
        modBus = ModLoading.load();
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
    }

    private void startWorld() {
        Path worldDir = gameDir.resolve("saves").resolve("world");
        try {
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = new MinecraftServer(gameDir, worldDir);
        overworld = new ServerLevel(server, Level.f_46428_);
        server.addLevel(overworld);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.commands()));
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        player = new ServerPlayer(server, overworld, new GameProfile(id, username));
        // The player always starts at 0.5, 64.0, 0.5 rather than the level's spawn point, set
        // before the saved player data is loaded.
        player.m_6034_(0.5, 64.0, 0.5);
        WorldSave.loadPlayer(player, worldDir);
        server.m_6846_().add(player);
        overworld.addPlayer(player);
        Terminal.print("[host] world " + worldDir + " started, " + username + " at 0.5, 64.0, 0.5");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        server.m_6846_().m_240416_(Component.m_237113_(username + " joined the game"), false);
        minecraft.joinWorld(overworld, player);
        minecraft.m_91152_(null);
    }

    private void startThreads() {
        background = true;
        running = true;
        serverThread = loop("Server thread", this::serverTick);
        clientThread = loop("Render thread", this::clientTick);
    }

    private Thread loop(String name, Runnable tick) {
        Thread thread = new Thread(() -> {
            long next = System.currentTimeMillis();
            while (running) {
                // Both threads hold the same lock for a whole tick, so server and client ticks
                // never overlap, unlike the game, whose server and render threads run side by
                // side.
                synchronized (lock) {
                    if (!running) {
                        break;
                    }
                    // A tick that throws is reported and the loop goes on, where the game stops
                    // with a crash report; report prints each distinct thread and exception text
                    // once.
                    try {
                        tick.run();
                    } catch (Throwable t) {
                        report(name, t);
                    }
                }
                next += TICK_MILLIS;
                long wait = next - System.currentTimeMillis();
                // Unlike the game's server, which runs late ticks back to back to catch up, a late
                // tick here restarts the schedule from now, so ticks it overran are not made up.
                if (wait > 0) {
                    sleep(wait);
                } else {
                    next = System.currentTimeMillis();
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void report(String where, Throwable t) {
        String key = where + ": " + t;
        if (reportedErrors.add(key)) {
            System.err.println("[host] exception on " + key);
            t.printStackTrace();
        }
    }

    private void serverTick() {
        server.tick();
        respawnIfDead();
    }

    /** A dead player respawns at spawn at once, as if Respawn were pressed on the death screen. */
    private void respawnIfDead() {
        if (!player.isDead()) {
            return;
        }
        ServerPlayer old = player;
        server.m_6846_().remove(old);
        overworld.removePlayer(old);
        // Only the game mode is copied before Clone is posted, and unlike Forge's respawn no
        // PlayerRespawnEvent follows.
        ServerPlayer fresh = new ServerPlayer(server, overworld, old.m_36316_());
        fresh.setGameMode(old.getGameMode());
        fresh.m_6034_(0.5, 64.0, 0.5);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, true));
        server.m_6846_().add(fresh);
        overworld.addPlayer(fresh);
        player = fresh;
        minecraft.joinWorld(overworld, fresh);
        Terminal.print("[host] " + username + " respawned at 0.5, 64.0, 0.5");
    }

    private void clientTick() {
        ClientTasks.runAll();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        minecraft.clientTick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        minecraft.renderFrame();
        // Keys pressed with :key count down once per client tick and are released at zero, so
        // ":key w 5" keeps W down for five client ticks.
        heldKeys.replaceAll((key, left) -> left - 1);
        heldKeys.entrySet().removeIf(entry -> {
            if (entry.getValue() <= 0) {
                entry.getKey().setDown(false);
                return true;
            }
            return false;
        });
    }

    /** Runs n server ticks and n client ticks now, on the caller; background ticking waits meanwhile. */
    public void tick(int n) {
        synchronized (lock) {
            for (int i = 0; i < n; i++) {
                serverTick();
                clientTick();
            }
        }
    }

    /** Work for the server thread: queued to it when it runs, else run now on the caller. Waits for it. */
    private void onServer(Runnable work) {
        on(server::execute, work);
    }

    private void onClient(Runnable work) {
        on(ClientTasks::execute, work);
    }

    private void on(Consumer<Runnable> executor, Runnable work) {
        // Without background threads the work runs at once on the caller; with them the caller
        // blocks up to 30 seconds, a timeout surfacing as IllegalStateException while a
        // RuntimeException from the work is rethrown as is.
        if (!background) {
            synchronized (lock) {
                work.run();
            }
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        executor.accept(() -> {
            try {
                work.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(cause);
        }
    }

    public void handle(String line) {
        if (stopped || line == null) {
            return;
        }
        String text = line.strip();
        if (text.isEmpty()) {
            return;
        }
        if (text.startsWith("/")) {
            onServer(() -> runCommand(text.substring(1)));
        } else if (text.startsWith(":")) {
            hostCommand(text.substring(1).split("\\s+", 3));
        } else {
            onServer(() -> chat(text));
        }
    }

    private void runCommand(String command) {
        try {
            Commands.run(server.commands(), command, new CommandSourceStack(player, overworld, server, PERMISSION_LEVEL));
        } catch (RuntimeException e) {
            report("command /" + command, e);
            Terminal.print("[system] An unexpected error occurred trying to execute that command");
        }
    }

    private void chat(String text) {
        if (!MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, text))) {
            Terminal.print("[chat] <" + username + "> " + text);
        }
    }

    private void hostCommand(String[] args) {
        switch (args[0]) {
            case "tick" -> tick(args.length > 1 ? Integer.parseInt(args[1]) : 1);
            case "quit" -> stop();
            case "screen" -> onClient(this::describeScreen);
            case "click" -> onClient(() -> {
                Screen screen = minecraft.f_91080_;
                String label = args.length > 1 ? String.join(" ", List.of(args).subList(1, args.length)) : "";
                if (screen == null || !screen.clickButton(label)) {
                    Terminal.print("[host] no button \"" + label + "\"");
                }
            });
            case "type" -> onClient(() -> {
                Screen screen = minecraft.f_91080_;
                String value = args.length > 2 ? args[2] : "";
                if (screen == null || args.length < 2 || !screen.typeInto(Integer.parseInt(args[1]), value)) {
                    Terminal.print("[host] no text box " + (args.length > 1 ? args[1] : ""));
                }
            });
            case "esc" -> onClient(() -> {
                if (minecraft.f_91080_ != null) {
                    minecraft.f_91080_.pressEscape();
                }
            });
            case "key" -> onClient(() -> holdKey(args));
            case "tp" -> onServer(() -> {
                double[] p = numbers(args);
                player.m_6034_(p[0], p[1], p[2]);
            });
            case "look" -> onServer(() -> {
                double[] p = numbers(args);
                var eye = player.m_146892_();
                double dx = p[0] - eye.f_82479_;
                double dy = p[1] - eye.f_82480_;
                double dz = p[2] - eye.f_82481_;
                player.m_146922_(wrapDegrees((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0)));
                player.m_146926_(wrapDegrees((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)))));
            });
            case "use" -> onServer(this::useItem);
            case "useon" -> onServer(() -> useOn(numbers(args)));
            case "interact" -> onServer(() -> interact(args.length > 1 ? args[1] : ""));
            case "drop" -> onServer(() -> player.drop(false));
            case "slot" -> onServer(() -> {
                int slot = Integer.parseInt(args[1]);
                if (slot < 1 || slot > 9) {
                    throw new IllegalArgumentException("slot is 1 to 9");
                }
                player.m_150109_().f_35977_ = slot - 1;
            });
            case "swap" -> onServer(() -> {
                ItemStack main = player.m_21205_();
                player.setItemInHand(InteractionHand.MAIN_HAND, player.m_21206_());
                player.setItemInHand(InteractionHand.OFF_HAND, main);
            });
            case "setblock" -> onServer(() -> setBlock(args));
            case "summon" -> onServer(() -> summon(args));
            case "die" -> onServer(() -> {
                player.die(overworld.m_269111_().m_269425_());
                respawnIfDead();
            });
            default -> Terminal.print("[host] unknown line :" + args[0]);
        }
    }

    private void useItem() {
        ItemStack held = player.m_21205_();
        if (held.m_41619_()) {
            return;
        }
        // The game posts PlayerInteractEvent.RightClickItem before an item is used in the air;
        // here none is posted, so its handlers never see :use.
        InteractionResultHolder<ItemStack> result = held.m_41720_().m_7203_(overworld, player, InteractionHand.MAIN_HAND);
        if (result.getObject() != held) {
            player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        }
        Terminal.print("[host] use " + held + ": " + result.getResult());
    }

    private void useOn(double[] p) {
        BlockPos pos = new BlockPos((int) Math.floor(p[0]), (int) Math.floor(p[1]), (int) Math.floor(p[2]));
        // The hit is always on the top face, and when the event is not cancelled only the held
        // item handles it; the game lets the clicked block act before the item.
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit);
        InteractionResult result;
        if (MinecraftForge.EVENT_BUS.post(event)) {
            result = event.getCancellationResult();
        } else if (player.m_21205_().m_41619_()) {
            result = InteractionResult.PASS;
        } else {
            result = player.m_21205_().m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        }
        Terminal.print("[host] use on " + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_() + ": " + result);
    }

    private void interact(String type) {
        Entity nearest = null;
        // The target is the nearest live entity of that type anywhere in the level, without the
        // reach or aim the game requires.
        for (Entity entity : overworld.allEntities()) {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            if (entity != player && !entity.isRemoved() && id != null && id.toString().equals(type)
                    && (nearest == null || entity.m_20280_(player) < nearest.m_20280_(player))) {
                nearest = entity;
            }
        }
        if (nearest == null) {
            Terminal.print("[host] no " + type + " here");
            return;
        }
        Terminal.print("[host] interact " + type + " #" + nearest.m_19879_() + ": " + player.interactOn(nearest, InteractionHand.MAIN_HAND));
    }

    private void setBlock(String[] args) {
        // The split into three keeps Y, Z and the id in args[2]: ":setblock 1 2 3 minecraft:stone"
        // gives X 1 and parts 2, 3, minecraft:stone.
        String[] parts = args.length > 2 ? args[2].split("\\s+") : new String[0];
        if (args.length < 2 || parts.length < 3) {
            throw new IllegalArgumentException("usage: :setblock X Y Z ID");
        }
        Block block = Block.byId(new ResourceLocation(parts[2]));
        if (block == null) {
            Terminal.print("[host] unknown block " + parts[2]);
            return;
        }
        BlockPos pos = new BlockPos(Integer.parseInt(args[1]), Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        overworld.m_7731_(pos, block.m_49966_(), 3);
    }

    /** The game's /summon: adds an entity of that type there (e.g. minecraft:item_frame). */
    private void summon(String[] args) {
        double[] p = numbers(new String[] {"summon", args.length > 2 ? args[2] : ""});
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(args[1]));
        Entity entity = type == null ? null : type.m_20615_(overworld);
        if (entity == null) {
            Terminal.print("[host] cannot summon " + args[1]);
            return;
        }
        entity.m_6034_(p[0], p[1], p[2]);
        overworld.m_7967_(entity);
    }

    private static double[] numbers(String[] args) {
        String[] parts = String.join(" ", List.of(args).subList(1, args.length)).split("\\s+");
        if (parts.length < 3) {
            throw new IllegalArgumentException("expected X Y Z");
        }
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2])};
    }

    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    private void describeScreen() {
        Screen screen = minecraft.f_91080_;
        if (screen == null) {
            Terminal.print("[screen] none");
            return;
        }
        Terminal.print("[screen] " + screen.getClass().getSimpleName());
        for (String entry : screen.describe()) {
            Terminal.print("[screen]   " + entry);
        }
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, -1, -1, 1.0F);
        for (String text : graphics.drawn) {
            Terminal.print("[screen]   text \"" + text + "\"");
        }
    }

    private void holdKey(String[] args) {
        if (args.length < 2 || args[1].length() != 1) {
            Terminal.print("[host] usage: :key LETTER TICKS");
            return;
        }
        char c = Character.toUpperCase(args[1].charAt(0));
        // GLFW codes for letters and digits run in order, so W gives GLFW_KEY_A + 22, which is
        // GLFW_KEY_W.
        int code = Character.isDigit(c) ? GLFW.GLFW_KEY_0 + (c - '0') : GLFW.GLFW_KEY_A + (c - 'A');
        KeyMapping key = KeyMapping.forKey(code);
        if (key == null) {
            Terminal.print("[host] no key mapping bound to " + c);
            return;
        }
        key.setDown(true);
        heldKeys.put(key, args.length > 2 ? Integer.parseInt(args[2]) : 1);
    }

    /** Stops ticking, logs the player out, fires ServerStoppingEvent and leaves the world. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        running = false;
        join(serverThread);
        join(clientThread);
        background = false;
        synchronized (lock) {
            // Quitting a single-player world logs the player out before its server stops.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            server.stop();
            server.m_6846_().remove(player);
            overworld.removePlayer(player);
            minecraft.leaveWorld();
            Terminal.print("[host] stopped");
        }
    }

    private static void join(Thread thread) {
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level() {
        return overworld;
    }

    public ServerPlayer player() {
        return player;
    }
}
