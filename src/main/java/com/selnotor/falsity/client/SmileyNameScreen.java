/*
 * Shows a panel where the player keeps the default companion name or types a custom one, then
 * sends the choice to the server as the "smiley" version selection and closes. Both buttons go
 * through finish, which cleans the text via CompanionIdentity. The widget setup and the drawing
 * code compute the same panel origin from the screen size, so widgets and drawn panel line up.
 * Escape reopens the screen this one was created from.
 */
package com.selnotor.falsity.client;

import com.selnotor.falsity.network.FalsityVersionSelectPacket;
import com.selnotor.falsity.network.ModNetwork;
import com.selnotor.falsity.world.CompanionIdentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class SmileyNameScreen extends Screen {
   private static final String GREETING = "Helloo, I'm Smiley and I'm here to assist!. Give me a custom name, and let's get started!";
   /**
    * Restored when Escape is pressed; set once at construction.
    */
   private final Screen previous;
   private EditBox nameBox;

   public SmileyNameScreen(Screen previous) {
      super(Component.m_237113_("Name Smiley"));
      this.previous = previous;
   }

   protected void m_7856_() {
      // The panel is 340 wide, so subtracting 170 centers it; a width of 854 gives 257, spanning
      // 257 to 597.
      int panelLeft = this.f_96543_ / 2 - 170;
      int panelTop = this.f_96544_ / 2 - 58;
      this.nameBox = new EditBox(this.f_96547_, panelLeft + 24, panelTop + 70, 292, 20, Component.m_237113_("Smiley name"));
      this.nameBox.m_94199_(24);
      this.nameBox.m_94144_("Smiley");
      this.m_142416_(this.nameBox);
      // Buttons are 138 wide at offsets 24 and 178, leaving a 16 pixel gap and ending at 316, the
      // box's right edge (24 + 292).
      this.m_142416_(Button.m_253074_(Component.m_237113_("KEEP SMILEY"), button -> this.finish("Smiley")).m_252987_(panelLeft + 24, panelTop + 104, 138, 24).m_253136_());
      // Reads the box text when clicked, so the latest edits are sent.
      this.m_142416_(Button.m_253074_(Component.m_237113_("START"), button -> this.finish(this.nameBox.m_94155_())).m_252987_(panelLeft + 178, panelTop + 104, 138, 24).m_253136_());
      this.m_264313_(this.nameBox);
   }

   private void finish(String chosenName) {
      String name = CompanionIdentity.sanitizeCustomName(chosenName);
      // A blank or whitespace-only result falls back to "Smiley", so a blank name is never sent.
      ModNetwork.CHANNEL.sendToServer(new FalsityVersionSelectPacket("smiley", name.isBlank() ? "Smiley" : name));
      this.m_7379_();
   }

   public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      this.m_280273_(graphics);
      // Must match the origin used in setup, or the panel would drift from the widgets.
      int panelLeft = this.f_96543_ / 2 - 170;
      int panelTop = this.f_96544_ / 2 - 58;
      graphics.m_280509_(panelLeft, panelTop, panelLeft + 340, panelTop + 144, -435746544);
      graphics.m_280509_(panelLeft, panelTop, panelLeft + 340, panelTop + 2, -10240);
      graphics.m_280137_(this.f_96547_, "SMILEY ARCHIVE EDITION", this.f_96543_ / 2, panelTop + 14, -2896);
      graphics.m_280554_(this.f_96547_, Component.m_237113_(GREETING), panelLeft + 24, panelTop + 34, 292, -1);
      graphics.m_280056_(this.f_96547_, "Custom name", panelLeft + 24, panelTop + 60, -4205825, false);
      // Called last so widgets draw over the panel and text.
      super.m_88315_(graphics, mouseX, mouseY, partialTick);
   }

   public void m_7379_() {
      // Clearing the screen leaves this menu entirely, unlike Escape, which restores the previous
      // screen.
      Minecraft.m_91087_().m_91152_(null);
   }

   // Escape returns to the version selection instead of closing.
   public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
      // Handled before super so the default close does not run.
      if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
         Minecraft.m_91087_().m_91152_(this.previous);
         return true;
      }
      // Other keys keep default handling, so the focused name box still receives them.
      return super.m_7933_(keyCode, scanCode, modifiers);
   }

   public boolean m_7043_() {
      return false;
   }
}
