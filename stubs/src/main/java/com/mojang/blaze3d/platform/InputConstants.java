// Stand-in for the host class com.mojang.blaze3d.platform.InputConstants: only the members the mod uses, with plain working bodies.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}
