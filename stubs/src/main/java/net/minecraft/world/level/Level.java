// Stand-in for the host class net.minecraft.world.level.Level: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.registries.ForgeRegistries;
import standin.Terminal;

// The world: a flat default (grass at y=63, dirt 60..62, stone below, air from 64) with the
// changed blocks kept in a map, block entities, entities, time and the sounds played.
public abstract class Level implements BlockGetter {
    // OVERWORLD
    public static final ResourceKey<Level> f_46428_ = ResourceKey.create(Registries.DIMENSION.m_135782_(), new ResourceLocation("minecraft", "overworld"));
    private static final Holder.Reference<Biome> PLAINS = new Holder.Reference<>(
            ResourceKey.create(Registries.BIOME.m_135782_(), new ResourceLocation("minecraft", "plains")), new Biome());

    // random
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    // isClientSide
    public final boolean f_46443_;

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    protected final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<PlayedSound> sounds = Collections.synchronizedList(new ArrayList<>());
    private final DamageSources damageSources = new DamageSources();
    protected volatile long gameTime;
    protected volatile long dayTime;
    private volatile boolean raining;
    private volatile boolean thundering;

    public record PlayedSound(ResourceLocation id, double x, double y, double z, SoundSource source, float volume, float pitch) {
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    // dimension
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    // getServer
    public MinecraftServer m_7654_() {
        return null;
    }

    // players
    public abstract List<? extends Player> m_6907_();

    // ---- blocks ----

    // getMinBuildHeight
    public int m_141937_() {
        // Fixed at -64 to 320 for every dimension, unlike Minecraft, where the build limits come
        // from the dimension type.
        return -64;
    }

    // getMaxBuildHeight
    public int m_151558_() {
        return 320;
    }

    private static BlockState flatDefault(int y) {
        if (y >= 64 || y < -64) return Blocks.AIR.m_49966_();
        if (y == 63) return Blocks.GRASS_BLOCK.m_49966_();
        if (y >= 60) return Blocks.DIRT.m_49966_();
        return Blocks.STONE.m_49966_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : flatDefault(pos.m_123342_());
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    // setBlock: replaces the block, and its block entity when the block changes
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags argument is ignored, so no neighbour updates, client sync or block callbacks
        // run. In Minecraft the flags choose which of these happen.
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) return false;
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old.equals(state)) return false;
        blocks.put(pos, state);
        // The player sees a change of the light a block gives there.
        if (state.getLightEmission(this, pos) != old.getLightEmission(this, pos)) {
            Terminal.print("[light] " + state.getLightEmission(this, pos) + " at " + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_());
        }
        if (old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(pos);
            // Only chest blocks get a block entity here. In Minecraft every block that has a block
            // entity, such as a barrel or furnace, gets one when placed.
            if (state.m_60734_() instanceof ChestBlock) {
                ChestBlockEntity chest = new ChestBlockEntity(pos, state);
                chest.setLevel(this);
                blockEntities.put(pos, chest);
            }
        } else {
            BlockEntity be = blockEntities.get(pos);
            if (be != null) be.setBlockState(state);
        }
        return true;
    }

    // removeBlock
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        // isMoving is ignored and the block always becomes air. Minecraft leaves the fluid that
        // was there and passes isMoving on in the flags.
        return m_7731_(pos, Blocks.AIR.m_49966_(), 3);
    }

    // destroyBlock: air in its place; with drops, its item and a container's contents are dropped
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        Terminal.print("[block] " + ForgeRegistries.BLOCKS.getKey(state.m_60734_()) + " at " + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_() + " broken");
        // breaker is unused. The drops are the block's item plus the container's contents, and
        // only when drop is true. Minecraft rolls the block's loot table, drops container contents
        // when the block is removed even without drop, and plays the break effect.
        if (drop) {
            List<ItemStack> drops = new ArrayList<>();
            Item item = state.m_60734_().asItem();
            if (item != Items.f_41852_) drops.add(new ItemStack(item));
            if (m_7702_(pos) instanceof Container container) {
                for (int i = 0; i < container.m_6643_(); i++) {
                    ItemStack stack = container.m_8020_(i);
                    if (!stack.m_41619_()) drops.add(stack);
                    container.m_6836_(i, ItemStack.f_41583_);
                }
            }
            for (ItemStack stack : drops) {
                m_7967_(new ItemEntity(this, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, stack));
            }
        }
        return m_7731_(pos, Blocks.AIR.m_49966_(), 3);
    }

    // blockEvent: delivered to the block entity there (chest lids)
    public void m_7696_(BlockPos pos, Block block, int type, int data) {
        BlockEntity be = m_7702_(pos);
        // Runs at once, whereas Minecraft's server queues block events and runs them later in the
        // tick.
        if (be != null && m_8055_(pos).m_60713_(block)) be.triggerEvent(type, data);
    }

    // getBrightness: no lighting engine, full light
    public int m_45517_(LightLayer layer, BlockPos pos) {
        // Always 15 for both layers, unlike Minecraft, which reads the light engine.
        return 15;
    }

    // getBiome: the flat world is all plains
    public Holder<Biome> m_204166_(BlockPos pos) {
        // Always plains, unlike Minecraft, which looks the biome up at the position.
        return PLAINS;
    }

    // ---- time and weather ----

    // getGameTime
    public long m_46467_() {
        return gameTime;
    }

    // getDayTime
    public long m_46468_() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    // isThundering
    public boolean m_46470_() {
        return thundering;
    }

    // isRaining
    public boolean m_46471_() {
        return raining;
    }

    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    // damageSources
    public DamageSources m_269111_() {
        return damageSources;
    }

    // ---- sounds ----

    // playSound at a block
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // except is ignored and nothing is sent to players; the sound is only logged and kept for
        // playedSounds. Minecraft sends it to nearby players other than except.
        record(sound, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, source, volume, pitch,
                pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_());
    }

    // playSound at a point
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        record(sound, x, y, z, source, volume, pitch, coords(x, y, z));
    }

    private void record(SoundEvent sound, double x, double y, double z, SoundSource source, float volume, float pitch, String at) {
        sounds.add(new PlayedSound(sound.m_11660_(), x, y, z, source, volume, pitch));
        Terminal.print("[sound] " + sound.m_11660_() + " at " + at);
    }

    public List<PlayedSound> playedSounds() {
        synchronized (sounds) {
            return new ArrayList<>(sounds);
        }
    }

    // ---- entities ----

    protected static String coords(double x, double y, double z) {
        return String.format(Locale.ROOT, "%.1f,%.1f,%.1f", x, y, z);
    }

    protected static String describe(Entity e) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return (id != null ? id.toString() : e.getClass().getSimpleName()) + " #" + e.m_19879_();
    }

    // Every entity in the level, players included.
    public List<Entity> allEntities() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(m_6907_());
        return all;
    }

    // addFreshEntity: EntityJoinLevelEvent may refuse it
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.isRemoved() || entities.contains(entity)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.add(entity);
        Terminal.print("[entity+] " + describe(entity) + " at " + coords(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()));
        return true;
    }

    // getPlayerByUUID
    public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) {
            if (p.m_20148_().equals(id)) return p;
        }
        return null;
    }

    private static boolean spectator(Entity e) {
        return e instanceof Player p && p.m_5833_();
    }

    // getEntities(except, box, predicate)
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (e != except && !e.isRemoved() && e.m_20191_().m_82381_(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    // getEntitiesOfClass(class, box, predicate)
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (type.isInstance(e) && !e.isRemoved() && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    // getEntitiesOfClass(class, box): spectators left out
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> !spectator(e));
    }

    // getEntities(type, box, predicate)
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> m_142425_(EntityType<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (e.m_6095_() == type && !e.isRemoved() && e.m_20191_().m_82381_(box) && predicate.test((T) e)) out.add((T) e);
        }
        return out;
    }
}
