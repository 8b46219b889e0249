/*
 * A flashlight item whose on/off state is a boolean in the stack's tag under TAG_ON. isOn reads
 * that state, and using the item flips it on the server and plays a click sound. The item renders
 * through GeckoLib with a custom item renderer and a looping idle animation.
 */
package com.selnotor.falsity.item;

import com.selnotor.falsity.client.renderer.FlashlightItemRenderer;
import com.selnotor.falsity.registry.ModSounds;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class FlashlightItem extends Item implements GeoItem {
    public static final String TAG_ON = "FlashlightOn";
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public FlashlightItem(Properties properties) {
        super(properties);
    }

    public static boolean isOn(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag, or without the key, reads as off.
        return tag != null && tag.m_128471_(TAG_ON);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server flips the flag and plays the sound; the client just returns its result.
        if (!level.f_46443_) {
            stack.m_41784_().m_128379_(TAG_ON, !isOn(stack));
            // isOn is read after the toggle, so pitch 1.06 marks switching on and 0.88 marks
            // switching off.
            level.m_5594_(null, player.m_20183_(), ModSounds.FLASHLIGHT_ON_OFF.get(), SoundSource.PLAYERS, 0.8F, isOn(stack) ? 1.06F : 0.88F);
        }
        // This returns success on the client and consume on the server.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    // The renderer is created lazily on first request and then reused by this
                    // extensions instance.
                    renderer = new FlashlightItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The single "main" controller, with a 5-tick transition, always loops the idle animation.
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
