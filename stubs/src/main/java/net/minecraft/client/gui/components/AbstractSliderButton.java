// Stand-in for the host class net.minecraft.client.gui.components.AbstractSliderButton: only the members the mod uses, with plain working bodies.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    public double value() {
        return this.f_93577_;
    }

    // The knob is 8 pixels wide, so the value runs over the width less 8.
    private void setValueFromMouse(double mouseX) {
        double old = this.f_93577_;
        this.f_93577_ = Math.max(0.0D, Math.min(1.0D, (mouseX - (this.x + 4)) / (this.width - 8)));
        if (old != this.f_93577_) {
            m_5697_();
        }
        m_5695_();
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        }
        setValueFromMouse(mouseX);
        return true;
    }
}
