// Stand-in for the host class net.minecraft.core.Holder: a value with its registry key.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    // is(key)
    boolean m_203565_(ResourceKey<T> key);

    // unwrapKey
    Optional<ResourceKey<T>> m_203543_();

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Gives null for a missing value, where the game's Reference throws for an unbound one.
         */
        public T value() {
            return value;
        }

        @Override
        public boolean m_203565_(ResourceKey<T> key) {
            return this.key == key;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.ofNullable(key);
        }

        // key
        public ResourceKey<T> m_205785_() {
            return key;
        }
    }
}
