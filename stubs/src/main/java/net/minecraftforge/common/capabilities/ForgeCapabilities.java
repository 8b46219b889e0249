// Stand-in for the host class net.minecraftforge.common.capabilities.ForgeCapabilities: only the members the mod uses, with plain working bodies.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

public class ForgeCapabilities {
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>("IItemHandler");
}
