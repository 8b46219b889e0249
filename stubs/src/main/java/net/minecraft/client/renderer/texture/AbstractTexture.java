// Stand-in for the host class net.minecraft.client.renderer.texture.AbstractTexture: only the members the mod uses, with plain working bodies.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private boolean closed;

    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public void close() {
        this.closed = true;
    }
}
