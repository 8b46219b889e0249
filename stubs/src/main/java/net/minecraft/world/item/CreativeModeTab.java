// Stand-in for the host class net.minecraft.world.item.CreativeModeTab: only the members the mod uses, with plain working bodies.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

/**
 * A creative tab put together by its builder. Unlike Minecraft, the icon supplier and the item
 * generator run again on every call, and the generated stacks are neither checked for duplicates
 * nor limited to one item.
 */
public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Builder b) {
        this.title = b.title;
        this.icon = b.icon;
        this.generator = b.generator;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getTitle() {
        return title;
    }

    public ItemStack getIcon() {
        return icon == null ? ItemStack.f_41583_ : icon.get();
    }

    // The tab's contents, as its generator lists them.
    public List<ItemStack> displayItems() {
        List<ItemStack> out = new ArrayList<>();
        if (generator != null) generator.accept(new ItemDisplayParameters(), out::add);
        return out;
    }

    public static class Builder {
        private Component title = Component.m_237119_();
        private Supplier<ItemStack> icon;
        private DisplayItemsGenerator generator;

        // title
        public Builder m_257941_(Component title) {
            this.title = title;
            return this;
        }

        // icon
        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        // displayItems
        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        // build
        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }

    public static class ItemDisplayParameters {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);

        // accept(item)
        default void m_246326_(Item item) {
            accept(new ItemStack(item));
        }
    }
}
