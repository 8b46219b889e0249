/*
 * Turns a falsity ball item into a single live ball entity in the world and keeps the companion
 * state stored in the stack in step with that entity. Each of the four spawn paths (throwing the
 * held ball, throwing a given stack, placing the offhand ball by a chest, and using the item on a
 * block) follows the same steps. It reads the state from the stack, fills in the owner and the
 * current holder, then creates, positions and adds the entity. Only after that does it record the
 * entity's UUID and merge the state through FalsityPersistenceManager. A spawn is refused while
 * FalsitySpawnManager already finds a falsity. The item also strips anvil names, shows a name
 * taken from its stored state, and renders through GeckoLib with a looping idle animation.
 */
package com.selnotor.falsity.item;

import com.selnotor.falsity.behavior.EmotionalState;
import com.selnotor.falsity.behavior.FalsitySpawnManager;
import com.selnotor.falsity.behavior.ProtectedBallManager;
import com.selnotor.falsity.client.renderer.FalsityBallItemRenderer;
import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.registry.ModEntities;
import com.selnotor.falsity.registry.ModItems;
import com.selnotor.falsity.world.CompanionIdentity;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityStateCodec;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class FalsityBallItem extends Item implements GeoItem {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public FalsityBallItem(Properties properties) {
        super(properties);
    }

    /**
     * Looks for the ball in the main hand first, then in the offhand, and throws it with a
     * strength taken from power clamped to 1..60. It returns true only when the level accepts the
     * entity, and only then removes one item from that hand's stack.
     */
    public static boolean throwHeldFalsity(ServerPlayer player, int power) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        InteractionHand hand = null;
        if (player.m_21205_().m_150930_(ModItems.FALSITY_BALL.get())) {
            hand = InteractionHand.MAIN_HAND;
        } else if (player.m_21206_().m_150930_(ModItems.FALSITY_BALL.get())) {
            hand = InteractionHand.OFF_HAND;
        }
        if (hand == null) {
            return false;
        }

        ItemStack stack = player.m_21120_(hand);
        // A falsity already exists in the world: this ball is a duplicate and is discarded
        if (FalsitySpawnManager.findExisting(level).isPresent()) {
            stack.m_41774_(1);
            ProtectedBallManager.deduplicateLevelInventories(level);
            return false;
        }

        // The state is read from the stack's data. A missing or blank owner is claimed by the
        // thrower, while the holder is overwritten on every throw.
        FalsityWorldState state = FalsityStateCodec.readFromStack(stack);
        if (state.ownerUuid == null || state.ownerUuid.isBlank()) {
            state.ownerUuid = player.m_20148_().toString();
        }
        state.currentHolderUuid = player.m_20148_().toString();

        FalsityBallEntity entity = ModEntities.FALSITY_BALL.get().m_20615_(level);
        if (entity == null) {
            return false;
        }

        // The entity starts 0.9 blocks ahead of the eyes along the unit look vector and 0.25
        // lower, and takes the player's yaw and pitch.
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 spawnPos = player.m_146892_().m_82549_(look.m_82490_(0.9D)).m_82520_(0.0D, -0.25D, 0.0D);
        entity.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_(), player.m_146909_());
        entity.setOwner(player.m_20148_());

        // The stable form of the stored emotion goes to the entity and is written back into the
        // state, so the live entity and the saved state agree.
        EmotionalState emotion = EmotionalState.fromName(state.emotionalState).stable();
        entity.setEmotionalState(emotion);
        entity.applyVisualState(state);
        state.setEmotion(emotion);

        // Marks the entity as persistent so it is not despawned.
        entity.m_21530_();
        // Worked example at power 60: speed = 0.55 + 1.75 = 2.3. The x and z velocity are look
        // times 2.3, and the vertical velocity is 0.12 + 0.28 + look.y * 2.3 * 0.55 = 0.40 + 1.265
        // * look.y. A power of 0 or below is treated as 1.
        int clamped = Math.max(1, Math.min(60, power));
        double speed = 0.55D + (clamped / 60.0D) * 1.75D;
        entity.m_20334_(look.f_82479_ * speed, 0.12D + (clamped / 60.0D) * 0.28D + look.f_82480_ * speed * 0.55D, look.f_82481_ * speed);
        entity.f_19812_ = true;
        entity.startFalsityBounce(180);

        // The entity's UUID is recorded only after it is added, so the persisted state points at
        // the live entity and is marked present. A rejected spawn keeps the ball and the state.
        if (!level.m_7967_(entity)) {
            return false;
        }
        state.globalFalsityUuid = entity.m_20148_().toString();
        state.absent = false;
        FalsityPersistenceManager.merge(level, state);

        // The sound pitch rises with power: 0.72 + 60/90 ≈ 1.39 at full power and about 0.73 at
        // power 1.
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12473_, SoundSource.PLAYERS, 0.75F, 0.72F + clamped / 90.0F);
        stack.m_41774_(1);
        ProtectedBallManager.deduplicateLevelInventories(level);
        return true;
    }

    /**
     * Follows the same steps as throwHeldFalsity for a stack the caller supplies, with power
     * clamped to 1..18 and a closer spawn point. It never shrinks the stack. When a falsity
     * already exists, it only runs deduplication and leaves the stack as it is.
     */
    public static boolean throwStackFalsity(ServerPlayer player, ItemStack stack, int power) {
        if (!(player.m_9236_() instanceof ServerLevel level) || stack.m_41619_() || !stack.m_150930_(ModItems.FALSITY_BALL.get())) {
            return false;
        }
        if (FalsitySpawnManager.findExisting(level).isPresent()) {
            ProtectedBallManager.deduplicateLevelInventories(level);
            return false;
        }

        FalsityWorldState state = FalsityStateCodec.readFromStack(stack);
        if (state.ownerUuid == null || state.ownerUuid.isBlank()) {
            state.ownerUuid = player.m_20148_().toString();
        }
        state.currentHolderUuid = player.m_20148_().toString();

        FalsityBallEntity entity = ModEntities.FALSITY_BALL.get().m_20615_(level);
        if (entity == null) {
            return false;
        }

        Vec3 look = player.m_20154_().m_82541_();
        Vec3 spawnPos = player.m_146892_().m_82549_(look.m_82490_(0.75D)).m_82520_(0.0D, -0.22D, 0.0D);
        entity.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_(), player.m_146909_());
        entity.setOwner(player.m_20148_());
        EmotionalState emotion = EmotionalState.fromName(state.emotionalState).stable();
        entity.setEmotionalState(emotion);
        entity.applyVisualState(state);
        state.setEmotion(emotion);

        entity.m_21530_();
        // At power 9: speed = 0.38 + 0.5 * 0.72 = 0.74, and the vertical velocity is 0.08 + 0.06 +
        // look.y * 0.74 * 0.45 ≈ 0.14 + 0.333 * look.y. At power 18 the speed reaches 1.1.
        int clamped = Math.max(1, Math.min(18, power));
        double speed = 0.38D + (clamped / 18.0D) * 0.72D;
        entity.m_20334_(look.f_82479_ * speed, 0.08D + (clamped / 18.0D) * 0.12D + look.f_82480_ * speed * 0.45D, look.f_82481_ * speed);
        entity.f_19812_ = true;
        entity.startFalsityBounce(140);

        if (!level.m_7967_(entity)) {
            return false;
        }
        state.globalFalsityUuid = entity.m_20148_().toString();
        state.absent = false;
        FalsityPersistenceManager.merge(level, state);

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12473_, SoundSource.PLAYERS, 0.55F, 0.78F);
        ProtectedBallManager.deduplicateLevelInventories(level);
        return true;
    }

    /**
     * A stack qualifies only when it is non-empty, is this item, and its stored companion variant
     * passes CompanionIdentity.isHelpfulAssistant. A falsity ball with any other variant returns
     * false.
     */
    public static boolean isFalsityBall(ItemStack stack) {
        return !stack.m_41619_()
                && stack.m_150930_(ModItems.FALSITY_BALL.get())
                && CompanionIdentity.isHelpfulAssistant(FalsityStateCodec.readFromStack(stack).companionVariant);
    }

    /**
     * Spawns the offhand ball beside the player and gives it the chest position to start its chest
     * sequence. It needs a chest block entity at pos, a qualifying offhand ball and no existing
     * falsity. Those refusals return false without running deduplication.
     */
    public static boolean insertOffhandFalsityIntoChest(ServerPlayer player, BlockPos pos) {
        if (!(player.m_9236_() instanceof ServerLevel level) || !(level.m_7702_(pos) instanceof ChestBlockEntity)) {
            return false;
        }
        ItemStack stack = player.m_21206_();
        if (!isFalsityBall(stack) || FalsitySpawnManager.findExisting(level).isPresent()) {
            return false;
        }
        FalsityWorldState state = FalsityStateCodec.readFromStack(stack);
        if (state.ownerUuid == null || state.ownerUuid.isBlank()) {
            state.ownerUuid = player.m_20148_().toString();
        }
        state.currentHolderUuid = player.m_20148_().toString();
        FalsityBallEntity entity = ModEntities.FALSITY_BALL.get().m_20615_(level);
        if (entity == null) {
            return false;
        }
        Vec3 look = player.m_20154_().m_82541_();
        // Horizontal offset perpendicular to the look direction
        Vec3 side = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        // When the player looks straight up or down, this perpendicular is nearly zero length. In
        // that case normalizing and scaling to 0.24 are skipped, so the sideways offset stays
        // negligible.
        if (side.m_82556_() > 0.0001D) {
            side = side.m_82541_().m_82490_(0.24D);
        }
        // The offsets are 0.42 forward, 0.24 sideways and 0.52 below the eyes, which puts the
        // entity low and beside the player instead of in front of the face.
        Vec3 spawnPos = player.m_146892_().m_82549_(look.m_82490_(0.42D)).m_82549_(side).m_82520_(0.0D, -0.52D, 0.0D);
        entity.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_(), player.m_146909_());
        entity.setOwner(player.m_20148_());
        EmotionalState emotion = EmotionalState.fromName(state.emotionalState).stable();
        entity.setEmotionalState(emotion);
        entity.applyVisualState(state);
        entity.m_21530_();
        entity.beginFalsityChestSequence(pos, player.m_20148_());
        if (!level.m_7967_(entity)) {
            return false;
        }
        // Unlike the throw paths, the emotion is written into the state only after the level
        // accepts the entity. The offhand stack then loses one item, and the inventory is marked
        // changed.
        state.setEmotion(emotion);
        state.globalFalsityUuid = entity.m_20148_().toString();
        state.absent = false;
        FalsityPersistenceManager.merge(level, state);
        stack.m_41774_(1);
        player.m_150109_().m_6596_();
        ProtectedBallManager.deduplicateLevelInventories(level);
        return true;
    }

    /**
     * Places the ball against the clicked face. On the client it reports success and does nothing
     * else; the server does the spawn.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        ItemStack stack = context.m_43722_();

        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel serverLevel) || context.m_43723_() == null) {
            return InteractionResult.PASS;
        }
        // Here a duplicate empties the whole stack by setting its count to 0, not just one item.
        if (FalsitySpawnManager.findExisting(serverLevel).isPresent()) {
            stack.m_41764_(0);
            ProtectedBallManager.deduplicateLevelInventories(serverLevel);
            return InteractionResult.CONSUME;
        }

        FalsityWorldState state = FalsityStateCodec.readFromStack(stack);
        if (state.ownerUuid == null || state.ownerUuid.isBlank()) {
            state.ownerUuid = context.m_43723_().m_20148_().toString();
        }
        state.currentHolderUuid = context.m_43723_().m_20148_().toString();

        // The target is the block next to the clicked face, moved up one block when that space is
        // not air.
        BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
        if (!serverLevel.m_8055_(pos).m_60795_()) {
            pos = pos.m_7494_();
        }

        FalsityBallEntity entity = ModEntities.FALSITY_BALL.get().m_20615_(serverLevel);
        if (entity == null) {
            return InteractionResult.FAIL;
        }

        // The entity sits centred on the block's x and z at its bottom y, with the player's yaw
        // and zero pitch.
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, context.m_43723_().m_146908_(), 0.0F);
        entity.setOwner(context.m_43723_().m_20148_());
        EmotionalState emotion = EmotionalState.fromName(state.emotionalState).stable();
        entity.setEmotionalState(emotion);
        entity.applyVisualState(state);
        state.setEmotion(emotion);
        entity.m_21530_();
        // On FAIL the stack keeps its item and no state is merged.
        if (!serverLevel.m_7967_(entity)) {
            return InteractionResult.FAIL;
        }
        state.globalFalsityUuid = entity.m_20148_().toString();
        state.absent = false;
        FalsityPersistenceManager.merge(serverLevel, state);

        serverLevel.m_5594_(null, pos, SoundEvents.f_144243_, SoundSource.NEUTRAL, 0.9F, 1.1F);
        stack.m_41774_(1);
        ProtectedBallManager.deduplicateLevelInventories(serverLevel);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return false;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The name comes from the companion state stored in the stack, so each ball shows its own
        // companion's name.
        return Component.m_237113_(CompanionIdentity.displayName(FalsityStateCodec.readFromStack(stack)));
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean isSelected) {
        // An anvil-given name is stripped on every inventory tick, so the name from the stored
        // state is the one shown.
        super.m_6883_(stack, level, entity, slot, isSelected);
        clearAnvilName(stack);
    }

    /**
     * Tag type 10 is the NBT compound type, so a "display" entry of any other type is ignored.
     * Once Name is removed, an empty display compound is deleted too, so no empty entry is left in
     * the tag.
     */
    private static void clearAnvilName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_("display", 10)) {
            return;
        }
        CompoundTag display = tag.m_128469_("display");
        if (!display.m_128441_("Name")) {
            return;
        }
        display.m_128473_("Name");
        if (display.m_128456_()) {
            tag.m_128473_("display");
        }
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first request and reused by this extensions
                // instance after that.
                if (renderer == null) {
                    renderer = new FalsityBallItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller named "main", with a 5-tick transition, always plays the looping
        // idle animation.
        controllers.add(new AnimationController<>(this, "main", 5, state -> {
            state.setAnimation(IDLE);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
