// Stand-in for the host class net.minecraft.server.packs.resources.Resource: only the members the mod uses, with plain working bodies.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Resource {
    private final URL url;

    public Resource(URL url) {
        this.url = url;
    }

    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    // Host-internal: the raw bytes.
    public InputStream open() throws IOException {
        return url.openStream();
    }
}
