// Stand-in for the host class net.minecraft.client.resources.language.LanguageManager: only the members the mod uses, with plain working bodies.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String m_264236_() {
        return this.selected;
    }

    public void setSelected(String code) {
        this.selected = code;
    }
}
