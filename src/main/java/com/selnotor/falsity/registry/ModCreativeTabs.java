/*
 * Declares one creative tab in the falsity namespace. Its icon and its contents both come from
 * ModItems, so they resolve only after the item registry has been filled.
 */
package com.selnotor.falsity.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "falsity");

    /**
     * The icon and display lambdas call get() only when the tab is drawn or filled, not when this
     * supplier runs. Items then appear in the listed order, and a new item in ModItems is not
     * added here by itself.
     */
    public static final RegistryObject<CreativeModeTab> FALSITY = TABS.register("falsity", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.falsity.falsity"))
            .m_257737_(() -> ModItems.FALSITY_BALL.get().m_7968_())
            .m_257501_((parameters, output) -> {
                output.m_246326_(ModItems.FALSITY_BALL.get());
                output.m_246326_(ModItems.FLASHLIGHT.get());
            })
            .m_257652_());

    private ModCreativeTabs() {}
}
