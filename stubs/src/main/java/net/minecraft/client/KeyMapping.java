// Stand-in for the host class net.minecraft.client.KeyMapping: only the members the mod uses, with plain working bodies.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;

/**
 * Registers each mapping by name; unlike Forge's KeyMapping, m_90857_ returns the flag set by
 * setDown without checking the stored conflict context or key modifier.
 */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final KeyConflictContext conflictContext;
    private final InputConstants.Type type;
    private final int keyCode;
    private final String category;
    private boolean isDown;

    public KeyMapping(String name, KeyConflictContext conflictContext, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    public boolean m_90857_() {
        return this.isDown;
    }

    public String getName() {
        return this.name;
    }

    public String getCategory() {
        return this.category;
    }

    public int keyCode() {
        return this.keyCode;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public static KeyMapping forKey(int keyCode) {
        for (KeyMapping mapping : all()) {
            if (mapping.keyCode == keyCode) {
                return mapping;
            }
        }
        return null;
    }

    public static List<KeyMapping> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL.values());
        }
    }
}
