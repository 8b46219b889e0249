// Stand-in for the host class net.minecraftforge.client.settings.KeyConflictContext: only the members the mod uses, with plain working bodies.
package net.minecraftforge.client.settings;

public enum KeyConflictContext {
    UNIVERSAL,
    GUI,
    IN_GAME
}
