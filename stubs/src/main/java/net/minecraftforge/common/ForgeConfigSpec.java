// Stand-in for the host class net.minecraftforge.common.ForgeConfigSpec: only the members the mod uses, with plain working bodies.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Host-internal: loads the spec with every value at its default. */
    public void load() {
        for (ConfigValue<?> value : values) {
            value.reset();
        }
        loaded = true;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop an empty path");
            }
            path.remove(path.size() - 1);
            return this;
        }

        /** The stand-in writes no config file, so comments are not kept. */
        public Builder comment(String comment) {
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            if (defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Default " + defaultValue + " is outside " + min + ".." + max);
            }
            return add(new IntValue(key(name), defaultValue, min, max));
        }

        private String key(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return String.join(".", full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (values.containsKey(value.getPath())) {
                throw new IllegalArgumentException("Duplicate config key " + value.getPath());
            }
            values.put(value.getPath(), value);
            return value;
        }

        public ForgeConfigSpec build() {
            if (!path.isEmpty()) {
                throw new IllegalStateException("Unclosed config section " + String.join(".", path));
            }
            ForgeConfigSpec spec = new ForgeConfigSpec(new ArrayList<>(values.values()));
            for (ConfigValue<?> value : values.values()) {
                value.spec = spec;
            }
            return spec;
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private ForgeConfigSpec spec;
        private volatile T value;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public T get() {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            return value;
        }

        public void set(T value) {
            // Works before load and rejects null or out-of-range values, whereas Forge's set
            // throws until the config is loaded and does no range check.
            check(value);
            this.value = value;
        }

        public String getPath() {
            return path;
        }

        void check(T value) {
            if (value == null) {
                throw new IllegalArgumentException("Null value for " + path);
            }
        }

        void reset() {
            value = defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        void check(Integer value) {
            super.check(value);
            if (value < min || value > max) {
                throw new IllegalArgumentException(getPath() + " must be in " + min + ".." + max + ", was " + value);
            }
        }
    }
}
