/*
 * Snapshots a server player's situation into the public fields of an LLMRequest. The fill method
 * writes position, held items, health, light, weather, the block underfoot and the biome directly.
 * It then passes the same request to helpers that scan nearby entities, a small block box for
 * chests, beds and workstations, and a larger box for ores. Finally it queries the
 * point-of-interest index for a village. Every helper measures distances from the player and uses
 * the shared direction and humanize helpers to turn offsets and ids into readable text.
 */
package com.selnotor.falsity.ai.conversation;

import com.selnotor.falsity.ai.llm.LLMRequest;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Fills a model request with the player's own state and their local surroundings.
 */
public final class WorldContextReader {
    /**
     * Radius, in blocks, passed to the village point-of-interest search in fill.
     */
    private static final int VILLAGE_SEARCH_RADIUS = 768;

    private WorldContextReader() {}

    public static void fill(LLMRequest request, ServerPlayer player) {
        // Does nothing unless both arguments are present and the player is in a server level;
        // otherwise every request field is left as it was.
        if (request == null || player == null || !(player.m_9236_() instanceof ServerLevel level)) return;

        BlockPos pos = player.m_20183_();
        request.dimension = level.m_46472_().m_135782_().toString();
        request.playerX = pos.m_123341_(); request.playerY = pos.m_123342_(); request.playerZ = pos.m_123343_();
        request.mainHandItem = itemName(player.m_21205_());
        request.offHandItem = itemName(player.m_21206_());
        request.playerHealth = player.m_21223_();
        // Uses the brighter of the block-light and sky-light readings, so a torch-lit cave and an
        // open field both report high light.
        request.lightLevel = Math.max(level.m_45517_(LightLayer.BLOCK, pos),
                level.m_45517_(LightLayer.SKY, pos));
        // Thunder is tested before rain, so a thunderstorm is reported as "thunder" rather than
        // "rain".
        request.weather = level.m_46470_() ? "thunder" : level.m_46471_() ? "rain" : "clear";
        // Reads the block one below the player's position and keeps only the path of its id, so no
        // namespace prefix reaches the humanized name.
        request.standingOnBlock = humanize(level.m_8055_(pos.m_7495_()).m_60734_().m_204297_()
                .m_205785_().m_135782_().m_135815_());
        request.lookedAtBlock = lookedAtBlock(level, player);
        fillNearbyScene(request, level, player, pos);
        request.nearbyMinerals = nearbyMinerals(level, pos);

        // Falls back to minecraft:unknown when the biome has no key, which humanize then turns
        // into "Unknown".
        ResourceLocation biome = level.m_204166_(pos).m_203543_()
                .map(key -> key.m_135782_()).orElse(new ResourceLocation("minecraft", "unknown"));
        request.currentBiomeId = biome.toString();
        request.currentBiomeName = humanize(biome.m_135815_());

        // Look up the nearest village meeting point in the POI index.
        Optional<BlockPos> village = level.m_8904_().m_27192_(
                poi -> poi.m_203565_(PoiTypes.f_218060_), pos, VILLAGE_SEARCH_RADIUS, PoiManager.Occupancy.ANY);
        // The five village fields are written only when a meeting point is found; otherwise they
        // keep whatever the request already held.
        village.ifPresent(found -> {
            request.nearestVillageX = found.m_123341_();
            request.nearestVillageY = found.m_123342_();
            request.nearestVillageZ = found.m_123343_();
            request.nearestVillageDistance = Mth.m_14165_(Math.sqrt(found.m_123331_(pos)));
            request.nearestVillageDirection = direction(pos, found);
        });
    }

    /**
     * Scans a 21 x 17 x 21 box, 10 blocks each way horizontally and 8 vertically, for ore-tagged
     * blocks and tallies them by name. Stripping "deepslate_" first merges both variants of an
     * ore, so deepslate_iron_ore and iron_ore both count as Iron Ore.
     */
    private static String nearbyMinerals(ServerLevel level, BlockPos pos) {
        Map<String, MineralReading> counts = new LinkedHashMap<>();
        for (BlockPos near : BlockPos.m_121940_(pos.m_7918_(-10, -8, -10), pos.m_7918_(10, 8, 10))) {
            BlockState state = level.m_8055_(near);
            if (!state.m_204336_(Tags.Blocks.ORES)) continue;
            String name = humanize(state.m_60734_().m_204297_().m_205785_().m_135782_()
                    .m_135815_().replace("deepslate_", ""));
            int distance = Mth.m_14165_(Math.sqrt(near.m_123331_(pos)));
            MineralReading current = counts.get(name);
            // A later block replaces the stored direction only when it is strictly closer, so on
            // equal distances the first one scanned wins.
            if (current == null) counts.put(name, new MineralReading(1, distance, direction(pos, near)));
            else counts.put(name, new MineralReading(current.count() + 1,
                    Math.min(current.nearestDistance(), distance),
                    distance < current.nearestDistance() ? direction(pos, near) : current.direction()));
        }
        if (counts.isEmpty()) return "none detected within 10 horizontal blocks";
        StringBuilder out = new StringBuilder();
        // The map keeps scan order, so the eight kinds listed are the first eight met, not the
        // eight nearest; output looks like "Iron Ore x3, nearest 4 blocks right here; Coal Ore
        // x12, nearest 11 blocks north".
        counts.entrySet().stream().limit(8).forEach(entry -> {
            if (out.length() > 0) out.append("; ");
            MineralReading reading = entry.getValue();
            out.append(entry.getKey()).append(" x").append(reading.count())
                    .append(", nearest ").append(reading.nearestDistance()).append(" blocks ")
                    .append(reading.direction());
        });
        return out.toString();
    }
    /**
     * Null and empty stacks both read as "nothing"; otherwise the plain text of the stack's name
     * is used.
     */
    private static String itemName(ItemStack stack) {
        return stack == null || stack.m_41619_() ? "nothing" : stack.m_41786_().getString();
    }
    private static String lookedAtBlock(ServerLevel level, ServerPlayer player) {
        // Casts a ray up to 18 blocks from the player; anything other than a block hit, including
        // a miss, yields "nothing clear".
        HitResult hit = player.m_19907_(18.0D, 0.0F, false);
        if (!(hit instanceof BlockHitResult block) || hit.m_6662_() != HitResult.Type.BLOCK) return "nothing clear";
        ResourceLocation id = level.m_8055_(block.m_82425_()).m_60734_().m_204297_()
                .m_205785_().m_135782_();
        return humanize(id.m_135815_());
    }
    private static void fillNearbyScene(LLMRequest request, ServerLevel level,
                                        ServerPlayer player, BlockPos pos) {
        // The player is passed as the excluded entity, so it never counts toward any of the
        // totals.
        List<Entity> entities = level.m_6249_(player, player.m_20191_().m_82400_(24.0D),
                Entity::m_6084_);
        // The hostile, animal and villager counts are separate instanceof tests over the same
        // list, so they need not add up to nearbyEntities.
        request.nearbyEntities = entities.size();
        request.nearbyHostiles = (int) entities.stream().filter(entity -> entity instanceof Monster).count();
        request.nearbyAnimals = (int) entities.stream().filter(entity -> entity instanceof Animal).count();
        request.nearbyVillagers = (int) entities.stream().filter(entity -> entity instanceof Villager).count();
        // Groups every Mob by humanized type name; when the registry has no key for the type, a
        // string taken from the type itself is used instead.
        Map<String, MobReading> mobs = new LinkedHashMap<>();
        entities.stream().filter(entity -> entity instanceof Mob).forEach(entity -> {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            String name = humanize(id == null ? entity.m_6095_().m_20675_() : id.m_135815_());
            // Mob distance is measured from the player entity, while the compass word uses the
            // player's block position.
            int distance = Mth.m_14167_(entity.m_20270_(player));
            String dir = direction(pos, entity.m_20183_());
            MobReading current = mobs.get(name);
            mobs.put(name, current == null ? new MobReading(1, distance, dir)
                    : new MobReading(current.count() + 1,
                    Math.min(distance, current.nearestDistance()),
                    distance < current.nearestDistance() ? dir : current.direction()));
        });
        // Stream min keeps the first of equal minima, so a tie goes to the type seen first; with
        // no mobs the three nearest-mob fields stay untouched.
        mobs.entrySet().stream().min(Comparator.comparingInt(
                entry -> entry.getValue().nearestDistance())).ifPresent(entry -> {
            request.nearestMobName = entry.getKey();
            request.nearestMobDistance = entry.getValue().nearestDistance();
            request.nearestMobDirection = entry.getValue().direction();
        });
        if (!mobs.isEmpty()) {
            StringBuilder summary = new StringBuilder();
            // Lists up to twelve types, closest first, in the same "name xcount, nearest N blocks
            // direction" form as the ore summary; nearbyMobSummary is written only when at least
            // one mob was found.
            mobs.entrySet().stream().sorted(Comparator.comparingInt(
                    entry -> entry.getValue().nearestDistance())).limit(12).forEach(entry -> {
                if (summary.length() > 0) summary.append("; ");
                MobReading reading = entry.getValue();
                summary.append(entry.getKey()).append(" x").append(reading.count())
                        .append(", nearest ").append(reading.nearestDistance())
                        .append(" blocks ").append(reading.direction());
            });
            request.nearbyMobSummary = summary.toString();
        }

        // Scans an 11 x 6 x 11 box, two below to three above the feet, 726 positions. The counters
        // are incremented rather than assigned, so they add to the request's starting values, and
        // the else-if chain lets each block raise at most one counter.
        for (BlockPos near : BlockPos.m_121940_(pos.m_7918_(-5, -2, -5), pos.m_7918_(5, 3, 5))) {
            BlockState state = level.m_8055_(near);
            if (state.m_60713_(Blocks.f_50087_) || state.m_60713_(Blocks.f_50618_)
                    || state.m_60713_(Blocks.f_50325_)) request.nearbyChests++;
            else if (state.m_60734_() instanceof BedBlock) request.nearbyBeds++;
            else if (state.m_60713_(Blocks.f_50091_) || state.m_60713_(Blocks.f_50094_)
                    || state.m_60713_(Blocks.f_50620_) || state.m_60713_(Blocks.f_50619_)
                    || state.m_60713_(Blocks.f_50322_) || state.m_60713_(Blocks.f_50201_)
                    || state.m_60713_(Blocks.f_50255_))
                request.nearbyWorkstations++;
        }
    }

    /**
     * Turns a registry path into title case, so "deepslate_iron_ore" becomes "Deepslate Iron Ore".
     * Empty pieces from doubled or edge underscores are skipped, and a path made only of
     * underscores or spaces yields "Unknown".
     */
    private static String humanize(String path) {
        String[] parts = path.replace('_', ' ').split(" ");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) out.append(part.substring(1));
        }
        return out.length() == 0 ? "Unknown" : out.toString();
    }
    /**
     * Maps the horizontal offset to a compass word with an 8-block dead zone per axis and ignores
     * Y. From (0, 64, 0), a target at (20, 70, -3) gives "east", since dz is inside the dead zone;
     * (-12, 60, -15) gives "north-west"; and (5, 0, 8) gives "right here".
     */
    private static String direction(BlockPos origin, BlockPos target) {
        int dx = target.m_123341_() - origin.m_123341_();
        int dz = target.m_123343_() - origin.m_123343_();
        String ns = dz < -8 ? "north" : dz > 8 ? "south" : "";
        String ew = dx > 8 ? "east" : dx < -8 ? "west" : "";
        if (!ns.isBlank() && !ew.isBlank()) return ns + "-" + ew;
        if (!ns.isBlank()) return ns;
        if (!ew.isBlank()) return ew;
        return "right here";
    }

    /**
     * Per-name tally of ores: how many were seen, the smallest distance, and the direction of that
     * nearest one.
     */
    private record MineralReading(int count, int nearestDistance, String direction) {}
    /**
     * Same tally shape as MineralReading, kept per mob type.
     */
    private record MobReading(int count, int nearestDistance, String direction) {}
}
