/*
 * Declares two items in a deferred register, and ModCreativeTabs looks up both of them through
 * these RegistryObjects.
 */
package com.selnotor.falsity.registry;

import com.selnotor.falsity.item.FalsityBallItem;
import com.selnotor.falsity.item.FlashlightItem;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "falsity");

    /**
     * Each supplier builds a fresh Item.Properties, so the item is created only when the item
     * registry fires.
     */
    public static final RegistryObject<Item> FALSITY_BALL = ITEMS.register("falsity_ball",
            () -> new FalsityBallItem(new Item.Properties().m_41487_(1).m_41486_()));

    public static final RegistryObject<Item> FLASHLIGHT = ITEMS.register("flashlight",
            () -> new FlashlightItem(new Item.Properties().m_41487_(1).m_41503_(512)));

    private ModItems() {}
}
