// Part of the stand-in host: loads the mod as Forge would (finds @Mod and @Mod.EventBusSubscriber classes on the classpath).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Mods are found by searching each class file's bytes for the annotation descriptors rather than
 * by reading mod metadata, and every mod and every MOD-bus subscriber shares this one bus, where
 * Forge gives each mod its own bus.
 */
public final class ModLoading {
    /** Default attributes per entity type, filled by EntityAttributeCreationEvent. */
    public static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> ATTRIBUTES = new LinkedHashMap<>();

    private static final byte[] MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);
    private static final String[] VANILLA_HOLDERS = {
        "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
        "net.minecraft.sounds.SoundEvents", "net.minecraft.world.entity.EntityType",
    };

    private static IEventBus modBus;

    private ModLoading() {
    }

    /** Loads the mod once and returns its mod bus. */
    public static synchronized IEventBus load() {
        if (modBus != null) {
            return modBus;
        }
        ClassLoader loader = ModLoading.class.getClassLoader();
        for (String holder : VANILLA_HOLDERS) {
            try {
                Class.forName(holder, true, loader);
            } catch (ClassNotFoundException e) {
                // not part of this stand-in
            }
        }
        List<String> modClasses = new ArrayList<>();
        List<String> subscriberClasses = new ArrayList<>();
        scan(modClasses, subscriberClasses);

        IEventBus bus = new EventBus();
        modBus = bus;
        for (String name : subscriberClasses) {
            Class<?> type = load(name, loader);
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !Arrays.asList(subscriber.value()).contains(DistExecutor.DIST)) {
                continue;
            }
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? bus : MinecraftForge.EVENT_BUS).register(type);
        }
        FMLJavaModLoadingContext.setCurrent(bus);
        try {
            for (String name : modClasses) {
                Class<?> type = load(name, loader);
                if (type.isAnnotationPresent(Mod.class)) {
                    construct(type);
                }
            }
        } finally {
            FMLJavaModLoadingContext.setCurrent(null);
        }
        // Only RegisterEvent, once per registry, and EntityAttributeCreationEvent are posted, so
        // handlers for lifecycle events such as FMLCommonSetupEvent never run here.
        for (ForgeRegistry<?> registry : ForgeRegistries.all()) {
            bus.post(new RegisterEvent(registry));
        }
        // The attributes land in ATTRIBUTES instead of the game's default-attribute registry.
        bus.post(new EntityAttributeCreationEvent(ATTRIBUTES));
        return bus;
    }

    private static Class<?> load(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot load " + name, e);
        }
    }

    private static void construct(Class<?> type) {
        try {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + type.getName() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + type.getName() + " has no usable no-argument constructor", e);
        }
    }

    /** Reads every class file on the class path and keeps those whose bytes name the annotations. */
    private static void scan(List<String> modClasses, List<String> subscriberClasses) {
        TreeSet<String> mods = new TreeSet<>();
        TreeSet<String> subscribers = new TreeSet<>();
        // The class path, and where the host itself was loaded from (a launcher such as Maven's exec plugin
        // loads the game through a class loader of its own).
        Set<String> classPath = new LinkedHashSet<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        try {
            classPath.add(Path.of(ModLoading.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
        } catch (Exception ignored) {
        }
        for (String entry : classPath) {
            if (entry.isEmpty()) {
                continue;
            }
            Path path = Path.of(entry);
            try {
                if (Files.isDirectory(path)) {
                    try (Stream<Path> files = Files.walk(path)) {
                        for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                            String name = path.relativize(file).toString().replace(File.separatorChar, '/');
                            check(name, Files.readAllBytes(file), mods, subscribers);
                        }
                    }
                } else if (Files.isRegularFile(path) && entry.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(path.toFile())) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry jarEntry = entries.nextElement();
                            if (jarEntry.getName().endsWith(".class") && !jarEntry.getName().startsWith("META-INF/")) {
                                try (InputStream in = jar.getInputStream(jarEntry)) {
                                    check(jarEntry.getName(), in.readAllBytes(), mods, subscribers);
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot scan class path entry " + entry, e);
            }
        }
        modClasses.addAll(mods);
        subscriberClasses.addAll(subscribers);
    }

    private static void check(String fileName, byte[] bytes, TreeSet<String> mods, TreeSet<String> subscribers) {
        String className = fileName.substring(0, fileName.length() - ".class".length()).replace('/', '.');
        if (className.endsWith("module-info") || className.endsWith("package-info")) {
            return;
        }
        if (contains(bytes, MOD_DESC)) {
            mods.add(className);
        }
        if (contains(bytes, SUBSCRIBER_DESC)) {
            subscribers.add(className);
        }
    }

    private static boolean contains(byte[] bytes, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= bytes.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (bytes[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
