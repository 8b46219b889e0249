// Part of the stand-in host: keeps a level's entities and the players' inventories between starts, as the game's
// region and playerdata files do, as tags in JSON: <world>/entities/<dimension>.json and <world>/playerdata/<uuid>.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Turns a level's entities and a player's inventory slots into tag trees and back, with encode and
 * decode mapping every tag value to a JSON pair of type id and value, and write and read moving
 * that JSON to and from a file under the world folder. For a player only the inventory slots are
 * kept, while the game's playerdata file also holds position, health and other player state.
 */
public final class WorldSave {
    private WorldSave() {
    }

    public static void saveEntities(ServerLevel level, Path worldDir) {
        ListTag entities = new ListTag();
        for (Entity entity : level.allEntities()) {
            if (!entity.isRemoved() && !(entity instanceof net.minecraft.world.entity.player.Player)) entities.add(entity.saveData());
        }
        write(worldDir.resolve("entities").resolve(level.m_46472_().m_135782_().m_135815_() + ".json"), entities);
    }

    /** Adds the saved entities back to the level (EntityJoinLevelEvent fires for each, as on a chunk load). */
    public static void loadEntities(ServerLevel level, Path worldDir) {
        if (!(read(worldDir.resolve("entities").resolve(level.m_46472_().m_135782_().m_135815_() + ".json")) instanceof ListTag entities)) return;
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag tag = (CompoundTag) entities.get(i);
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(tag.m_128461_("id")));
            Entity entity = type == null ? null : type.m_20615_(level);
            if (entity != null) {
                entity.loadData(tag);
                level.m_7967_(entity);
            }
        }
    }

    public static void savePlayer(ServerPlayer player, Path worldDir) {
        ListTag slots = new ListTag();
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) slots.add(stackTag(inventory.m_8020_(slot)));
        write(worldDir.resolve("playerdata").resolve(player.m_20148_() + ".json"), slots);
    }

    public static void loadPlayer(ServerPlayer player, Path worldDir) {
        if (!(read(worldDir.resolve("playerdata").resolve(player.m_20148_() + ".json")) instanceof ListTag slots)) return;
        for (int slot = 0; slot < slots.size(); slot++) player.m_150109_().m_6836_(slot, stackFrom((CompoundTag) slots.get(slot)));
    }

    public static CompoundTag stackTag(ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        if (stack.m_41619_()) return tag;
        tag.m_128359_("id", ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString());
        tag.m_128405_("Count", stack.m_41613_());
        if (stack.m_41783_() != null) tag.put("tag", stack.m_41783_().copy());
        return tag;
    }

    public static ItemStack stackFrom(CompoundTag tag) {
        Item item = tag.m_128441_("id") ? ForgeRegistries.ITEMS.getValue(new ResourceLocation(tag.m_128461_("id"))) : null;
        if (item == null) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(item, tag.m_128451_("Count"));
        if (tag.get("tag") instanceof CompoundTag extra) stack.setTag(extra.copy());
        return stack;
    }

    private static void write(Path file, Tag tag) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, encode(tag).toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object read(Path file) {
        try {
            return Files.exists(file) ? decode(JsonParser.parseString(Files.readString(file))) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Each value is written as [type id, value], so it reads back as the same type.
    private static JsonElement encode(Object value) {
        JsonArray out = new JsonArray();
        out.add(CompoundTag.idOf(value));
        if (value instanceof CompoundTag compound) {
            JsonObject values = new JsonObject();
            for (Map.Entry<String, Object> e : compound.raw().entrySet()) values.add(e.getKey(), encode(e.getValue()));
            out.add(values);
        } else if (value instanceof ListTag list) {
            JsonArray items = new JsonArray();
            for (int i = 0; i < list.size(); i++) items.add(encode(list.get(i)));
            out.add(items);
        } else if (value instanceof int[] ints) {
            JsonArray items = new JsonArray();
            for (int v : ints) items.add(v);
            out.add(items);
        } else if (value instanceof Number number) {
            out.add(number);
        } else {
            out.add((String) value);
        }
        return out;
    }

    private static Object decode(JsonElement element) {
        JsonArray pair = element.getAsJsonArray();
        JsonElement v = pair.get(1);
        switch (pair.get(0).getAsByte()) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) compound.raw().put(e.getKey(), decode(e.getValue()));
                return compound;
            }
            case Tag.TAG_LIST -> {
                ListTag list = new ListTag();
                for (JsonElement item : v.getAsJsonArray()) list.add((Tag) decode(item));
                return list;
            }
            case Tag.TAG_INT_ARRAY -> {
                JsonArray items = v.getAsJsonArray();
                int[] ints = new int[items.size()];
                for (int i = 0; i < ints.length; i++) ints[i] = items.get(i).getAsInt();
                return ints;
            }
            case Tag.TAG_BYTE -> { return v.getAsByte(); }
            case Tag.TAG_SHORT -> { return v.getAsShort(); }
            case Tag.TAG_INT -> { return v.getAsInt(); }
            case Tag.TAG_LONG -> { return v.getAsLong(); }
            case Tag.TAG_FLOAT -> { return v.getAsFloat(); }
            case Tag.TAG_DOUBLE -> { return v.getAsDouble(); }
            default -> { return v.getAsString(); }
        }
    }
}
