// Stand-in for the host class net.minecraft.client.model.geom.EntityModelSet: only the members the mod uses, with plain working bodies.
package net.minecraft.client.model.geom;

// Handed to item renderers by the game; this stand-in bakes no vanilla entity models.
public class EntityModelSet {
}
