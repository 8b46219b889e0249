// Stand-in for the host class net.minecraftforge.common.util.LazyOptional: a capability that may be absent, made on first use.
package net.minecraftforge.common.util;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);
    private final Supplier<T> supplier;
    private T value;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    private synchronized T resolve() {
        // A null from the supplier counts as absent and is retried, whereas Forge throws instead.
        if (value == null && supplier != null) {
            value = supplier.get();
        }
        return value;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T current = resolve();
        if (current != null) {
            consumer.accept(current);
        }
    }
}
