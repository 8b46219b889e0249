/*
 * Keeps the portable ball item bound to one player. Balls found loose near players, in item
 * frames, in container or item-handler slots, or in a player's open non-inventory menu go to
 * returnToOwner. That method gives one ball to the holder or owner named in the stack's tags, or
 * parks it in PENDING_DELIVERY for tickPendingDeliveries to retry. deduplicateLevelInventories
 * lets at most one ball survive across players' inventories and rewrites its embedded state.
 * syncPortableIdentity pushes identity fields from the world state into carried and queued balls.
 */
package com.selnotor.falsity.behavior;

import com.selnotor.falsity.config.FalsityConfig;
import com.selnotor.falsity.registry.ModItems;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityStateCodec;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

public final class ProtectedBallManager {
    /**
     * Queued ball stacks keyed by player UUID string, one per player; a second put for the same
     * key replaces the first. Entries leave only when tickPendingDeliveries delivers them or finds
     * the key unparseable.
     */
    private static final Map<String, ItemStack> PENDING_DELIVERY = new HashMap<>();

    private ProtectedBallManager() {
    }

    public static boolean isProtectedBall(ItemStack stack) {
        return stack.m_150930_(ModItems.FALSITY_BALL.get());
    }

    /**
     * Runs only when RECOVER_FROM_CONTAINERS is enabled. Each player in the level gets a search
     * box expanded by 96 around them. A loose or framed ball is removed only after returnToOwner
     * reports it handled, and with players present that call always does.
     */
    public static void recoverMisplaced(ServerLevel level) {
        if (!FalsityConfig.RECOVER_FROM_CONTAINERS.get()) {
            return;
        }
        for (ServerPlayer player : level.m_6907_()) {
            AABB box = new AABB(player.m_20183_()).m_82400_(96.0);
            for (ItemEntity itemEntity : level.m_6443_(ItemEntity.class, box, entity -> isProtectedBall(entity.m_32055_()))) {
                if (returnToOwner(level, itemEntity.m_32055_())) {
                    itemEntity.m_146870_();
                }
            }
            for (ItemFrame frame : level.m_6443_(ItemFrame.class, box, frame -> isProtectedBall(frame.m_31822_()))) {
                if (returnToOwner(level, frame.m_31822_().m_41777_())) {
                    frame.m_31805_(ItemStack.f_41583_);
                }
            }
        }
    }

    public static void recoverFromContainer(ServerLevel level, BlockEntity blockEntity) {
        // Both the Container view and the Forge ITEM_HANDLER capability are scanned, so a block
        // entity offering either is covered; a slot is emptied only after returnToOwner accepts
        // its ball.
        if (blockEntity instanceof Container container) {
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                ItemStack stack = container.m_8020_(slot);
                if (isProtectedBall(stack) && returnToOwner(level, stack.m_41777_())) {
                    container.m_6836_(slot, ItemStack.f_41583_);
                }
            }
        }
        blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (isProtectedBall(stack) && returnToOwner(level, stack.m_41777_())) {
                    handler.extractItem(slot, stack.m_41613_(), false);
                }
            }
        });
    }

    public static void recoverFromOpenMenu(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        AbstractContainerMenu menu = player.f_36096_;
        if (menu == null || menu == player.f_36095_) {
            return;
        }
        boolean changed = false;
        for (Slot slot : menu.f_38839_) {
            // Slots backed by the player's own inventory are skipped, so a carried ball stays put
            // and only balls in the other container's slots are pulled out. m_38946_ runs once
            // after the loop, and only if some slot changed.
            if (slot.f_40218_ == player.m_150109_()) {
                continue;
            }
            ItemStack stack = slot.m_7993_();
            if (isProtectedBall(stack)) {
                ItemStack removed = stack.m_41777_();
                slot.m_5852_(ItemStack.f_41583_);
                slot.m_6654_();
                returnToOwner(level, removed);
                changed = true;
            }
        }
        if (changed) {
            menu.m_38946_();
        }
    }

    /**
     * The target is the FalsityHolder tag, or FalsityOwner when that is blank; with both blank,
     * the first player in the level is used. A matching player here either receives the ball or
     * has it queued with a chat notice, and a named player not in this level has it queued.
     * Example: holder blank and owner absent, so the loop skips everyone and the stack is queued
     * under the owner's UUID. Returns false only when no one is named and the level has no
     * players.
     */
    public static boolean returnToOwner(ServerLevel level, ItemStack stack) {
        String holderUuid = stack.m_41784_().m_128461_("FalsityHolder");
        String ownerUuid = stack.m_41784_().m_128461_("FalsityOwner");
        String preferredUuid = !holderUuid.isBlank() ? holderUuid : ownerUuid;
        for (ServerPlayer player : level.m_6907_()) {
            if (!preferredUuid.isBlank() && !player.m_20148_().toString().equals(preferredUuid)) {
                continue;
            }
            if (tryGive(player, stack.m_41777_())) {
                return true;
            }
            PENDING_DELIVERY.put(player.m_20148_().toString(), stack.m_41777_());
            player.m_213846_(Component.m_237113_("Falsity is waiting for a free inventory slot."));
            return true;
        }
        if (!preferredUuid.isBlank()) {
            PENDING_DELIVERY.put(preferredUuid, stack.m_41777_());
            return true;
        }
        return false;
    }

    /**
     * Keys that are not valid UUIDs are dropped, and entries whose lookup yields no ServerPlayer
     * stay queued for a later call. tryGive also reports success when the player already carries a
     * ball, so such entries are removed without adding a second one.
     */
    public static void tickPendingDeliveries(ServerLevel level) {
        Iterator<Map.Entry<String, ItemStack>> iterator = PENDING_DELIVERY.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ItemStack> entry = iterator.next();
            ServerPlayer player;
            try {
                player = level.m_46003_(UUID.fromString(entry.getKey())) instanceof ServerPlayer serverPlayer ? serverPlayer : null;
            } catch (IllegalArgumentException exception) {
                iterator.remove();
                continue;
            }
            if (player == null) {
                continue;
            }
            if (tryGive(player, entry.getValue().m_41777_())) {
                iterator.remove();
                player.m_213846_(Component.m_237113_("Falsity returned to your inventory."));
            }
        }
    }

    /**
     * Scans f_35974_ and f_35976_; the f_35975_ list walked by the sync and dedup methods is not
     * scanned here.
     */
    public static boolean hasProtectedBall(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (isProtectedBall(stack)) {
                return true;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (isProtectedBall(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing for a null state. Only the four copyIdentity fields are pushed, into all three
     * inventory lists of every player in the level and into queued deliveries, and each player's
     * inventory is marked changed once if any stack was rewritten.
     */
    public static void syncPortableIdentity(ServerLevel level, FalsityWorldState state) {
        if (state == null) {
            return;
        }
        for (ServerPlayer player : level.m_6907_()) {
            boolean changed = false;
            changed |= syncIdentityStacks(player.m_150109_().f_35974_, state);
            changed |= syncIdentityStacks(player.m_150109_().f_35976_, state);
            changed |= syncIdentityStacks(player.m_150109_().f_35975_, state);
            if (changed) {
                player.m_150109_().m_6596_();
            }
        }
        for (Map.Entry<String, ItemStack> entry : PENDING_DELIVERY.entrySet()) {
            ItemStack stack = entry.getValue();
            if (isProtectedBall(stack)) {
                syncIdentityStack(stack, state);
            }
        }
    }

    public static void deduplicateLevelInventories(ServerLevel level) {
        // When FalsitySpawnManager.findExisting returns empty, at most one carried ball may stay;
        // otherwise every carried ball is stripped. The recorded holder goes first so their ball
        // is the one kept. Example: the holder and one other player each carry a ball with
        // findExisting empty, so the holder keeps theirs and the other's slot is emptied.
        boolean allowOneProtectedBall = FalsitySpawnManager.findExisting(level).isEmpty();
        FalsityWorldState state = FalsityPersistenceManager.get(level);
        boolean keptFirstPortableBall = false;
        ServerPlayer primaryHolder = findPreferredHolder(level, state);
        if (primaryHolder != null) {
            keptFirstPortableBall = deduplicatePlayerInventory(level, primaryHolder, allowOneProtectedBall, keptFirstPortableBall, state);
        }
        for (ServerPlayer player : level.m_6907_()) {
            if (player == primaryHolder) {
                continue;
            }
            keptFirstPortableBall = deduplicatePlayerInventory(level, player, allowOneProtectedBall, keptFirstPortableBall, state);
        }
    }

    /**
     * Prefers currentHolderUuid and falls back to ownerUuid. Returns null for a null state, blank
     * or unparseable ids, or a lookup that yields no ServerPlayer.
     */
    private static ServerPlayer findPreferredHolder(ServerLevel level, FalsityWorldState state) {
        String holderUuid = state == null ? "" : state.currentHolderUuid;
        if (holderUuid == null || holderUuid.isBlank()) {
            holderUuid = state == null ? "" : state.ownerUuid;
        }
        if (holderUuid == null || holderUuid.isBlank()) {
            return null;
        }
        try {
            return level.m_46003_(UUID.fromString(holderUuid)) instanceof ServerPlayer player ? player : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static boolean deduplicatePlayerInventory(
            ServerLevel level,
            ServerPlayer player,
            boolean allowOneProtectedBall,
            boolean keptFirstPortableBall,
            FalsityWorldState state
    ) {
        // Passes one DedupResult through the three lists in fixed order, so a ball in f_35974_
        // beats one in a later list; the inventory is marked changed once at the end.
        DedupResult result = new DedupResult(keptFirstPortableBall, false);
        result = deduplicateStacks(level, player, player.m_150109_().f_35974_, allowOneProtectedBall, result, state);
        result = deduplicateStacks(level, player, player.m_150109_().f_35976_, allowOneProtectedBall, result, state);
        result = deduplicateStacks(level, player, player.m_150109_().f_35975_, allowOneProtectedBall, result, state);
        if (result.changed()) {
            player.m_150109_().m_6596_();
        }
        return result.kept();
    }

    private static DedupResult deduplicateStacks(
            ServerLevel level,
            ServerPlayer player,
            List<ItemStack> stacks,
            boolean allowOneProtectedBall,
            DedupResult result,
            FalsityWorldState state
    ) {
        boolean keptFirstPortableBall = result.kept();
        boolean changed = result.changed();
        for (int index = 0; index < stacks.size(); index++) {
            ItemStack stack = stacks.get(index);
            if (!isProtectedBall(stack)) {
                continue;
            }
            // The first ball met while keeping is allowed is sanitized in place and kept. Every
            // later ball, or every ball when keeping is not allowed, is replaced by
            // ItemStack.f_41583_.
            if (allowOneProtectedBall && !keptFirstPortableBall) {
                changed |= sanitizePortableStack(level, player, stack, state);
                keptFirstPortableBall = true;
            } else {
                stacks.set(index, ItemStack.f_41583_);
                changed = true;
            }
        }
        return new DedupResult(keptFirstPortableBall, changed);
    }

    private static boolean sanitizePortableStack(
            ServerLevel level,
            ServerPlayer player,
            ItemStack stack,
            FalsityWorldState state
    ) {
        boolean changed = false;
        if (stack.m_41613_() != 1) {
            stack.m_41764_(1);
            changed = true;
        }
        String holderUuid = player.m_20148_().toString();
        boolean persistLevel = false;
        CompoundTag tag = stack.m_41784_();
        // Uses the state embedded in the stack when FALSITY_STATE_TAG is present. Otherwise it
        // builds one from the world state's JSON, or from a new FalsityWorldState when the world
        // state is null.
        FalsityWorldState storedState = tag.m_128441_(FalsityStateCodec.FALSITY_STATE_TAG) ? FalsityStateCodec.readFromStack(stack) : null;
        FalsityWorldState stackState = storedState != null
                ? storedState
                : FalsityStateCodec.fromJson(FalsityStateCodec.toJson(state == null ? new FalsityWorldState() : state));
        copyIdentity(stackState, state);
        // The owner is filled only when missing, from the world state if it has one and else from
        // this player. The holder always becomes this player, and a carried ball always marks the
        // companion absent.
        if (stackState.ownerUuid == null || stackState.ownerUuid.isBlank()) {
            stackState.ownerUuid = state != null && state.ownerUuid != null && !state.ownerUuid.isBlank()
                    ? state.ownerUuid
                    : holderUuid;
        }
        if (stackState.currentHolderUuid == null || !stackState.currentHolderUuid.equals(holderUuid)) {
            stackState.currentHolderUuid = holderUuid;
        }
        if (!stackState.absent) {
            stackState.absent = true;
        }
        // The world state is brought into line the same way, and any edit there triggers a single
        // save at the end.
        if (state != null) {
            if (state.ownerUuid == null || state.ownerUuid.isBlank()) {
                state.ownerUuid = stackState.ownerUuid;
                persistLevel = true;
            }
            if (state.currentHolderUuid == null || !state.currentHolderUuid.equals(holderUuid)) {
                state.currentHolderUuid = holderUuid;
                persistLevel = true;
            }
            if (!state.absent) {
                state.absent = true;
                persistLevel = true;
            }
        }
        // Passing through the codec again makes the compared string take the codec's own form. A
        // stack whose stored JSON and holder and owner tags already match is left untouched.
        FalsityWorldState normalizedState = FalsityStateCodec.fromJson(FalsityStateCodec.toJson(stackState));
        String stackJson = FalsityStateCodec.toJson(normalizedState);
        if (!tag.m_128471_(FalsityStateCodec.PROTECTED_BALL_TAG)
                || !stackJson.equals(tag.m_128461_(FalsityStateCodec.FALSITY_STATE_TAG))
                || !holderUuid.equals(tag.m_128461_("FalsityHolder"))
                || (stackState.ownerUuid != null && !stackState.ownerUuid.isBlank()
                        && !stackState.ownerUuid.equals(tag.m_128461_("FalsityOwner")))) {
            FalsityStateCodec.writeToStack(stack, normalizedState);
            changed = true;
        }
        if (persistLevel) {
            FalsityPersistenceManager.save(level);
        }
        return changed;
    }

    private static boolean syncIdentityStacks(List<ItemStack> stacks, FalsityWorldState state) {
        boolean changed = false;
        for (ItemStack stack : stacks) {
            changed |= syncIdentityStack(stack, state);
        }
        return changed;
    }

    private static boolean syncIdentityStack(ItemStack stack, FalsityWorldState state) {
        if (!isProtectedBall(stack)) {
            return false;
        }
        // Compares JSON from before and after the copy, so the stack is rewritten only when one of
        // the identity fields differs.
        FalsityWorldState stackState = FalsityStateCodec.readFromStack(stack);
        String before = FalsityStateCodec.toJson(stackState);
        copyIdentity(stackState, state);
        boolean changed = !before.equals(FalsityStateCodec.toJson(stackState));
        if (changed) {
            FalsityStateCodec.writeToStack(stack, stackState);
        }
        return changed;
    }

    private static void copyIdentity(FalsityWorldState target, FalsityWorldState source) {
        // Copies variant, display name, custom personality and colour only; a null on either side
        // makes this a no-op.
        if (target == null || source == null) {
            return;
        }
        target.companionVariant = source.companionVariant;
        target.companionDisplayName = source.companionDisplayName;
        target.companionCustomPersonality = source.companionCustomPersonality;
        target.falsityColorRgb = source.falsityColorRgb;
    }

    private static boolean tryGive(ServerPlayer player, ItemStack stack) {
        // An empty stack counts as delivered, and the count of the stack passed in is set to one.
        // A player who already carries a ball counts as served, so no second ball is added;
        // otherwise the inventory's m_36054_ result decides.
        if (stack.m_41619_()) {
            return true;
        }
        stack.m_41764_(1);
        if (hasProtectedBall(player)) {
            return true;
        }
        return player.m_150109_().m_36054_(stack);
    }

    public static boolean isItemFrame(Entity entity) {
        return entity instanceof ItemFrame;
    }

    /**
     * Carries the kept and changed flags between list scans and between players.
     */
    private record DedupResult(boolean kept, boolean changed) {
    }
}
