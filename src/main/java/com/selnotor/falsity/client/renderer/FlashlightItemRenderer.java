/*
 * Draws the flashlight item through GeckoLib's item renderer using a dedicated model.
 */
package com.selnotor.falsity.client.renderer;

import com.selnotor.falsity.client.model.FlashlightItemModel;
import com.selnotor.falsity.item.FlashlightItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class FlashlightItemRenderer extends GeoItemRenderer<FlashlightItem> {

    public FlashlightItemRenderer() {
        // Each renderer creates its own model instance and hands it to the GeckoLib base renderer.
        super(new FlashlightItemModel());
    }
}
