/*
 * Builds a tabbed setup panel for the companion: world behaviour, identity and colour, and the
 * LLM, TTS and speech-to-text provider settings. The constructor copies a FalsityConfigOpenPacket
 * into plain fields, filling defaults for anything blank. Each tab's buttons and edit boxes write
 * back into those fields. Switching tabs or cycling a provider rebuilds the widgets from the
 * fields, so the fields, not the widgets, hold the state between rebuilds. Saving gathers the
 * fields and key boxes into one FalsityConfigUpdatePacket and hands the same values to the local
 * TTS and voice managers, while the colour picker keeps HSV, RGB and the HEX box in step.
 */
package com.selnotor.falsity.client;

import com.selnotor.falsity.client.renderer.FalsityRenderState;
import com.selnotor.falsity.client.voice.ClientTtsPlaybackManager;
import com.selnotor.falsity.client.voice.VoiceInputManager;
import com.selnotor.falsity.network.FalsityConfigOpenPacket;
import com.selnotor.falsity.network.FalsityConfigUpdatePacket;
import com.selnotor.falsity.network.ModNetwork;
import com.selnotor.falsity.world.CompanionIdentity;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * The panel is drawn as a fixed 480x256 block, and every widget and hit box is placed as an offset
 * from panelLeft and panelTop, so moving one element means changing matching numbers in the init,
 * draw and mouse code.
 */
public class FalsityConfigScreen extends Screen {
    private static final ResourceLocation PANEL = new ResourceLocation("falsity", "textures/gui/ai_config_panel.png");
    /**
     * The array order is the tab index used by the tab field, m_7856_ and drawBody; any index past
     * 4 falls through to the Setup tab in both places.
     */
    private static final String[] TABS = {"World", "Identity", "Brain", "Voice", "Micro", "Setup"};
    private static final String[] LLM_PROVIDERS = {"local", "openai", "gemini", "groq", "openrouter", "ollama", "custom_openai"};
    private static final String[] TTS_PROVIDERS = {"packaged", "fishaudio", "groq", "openai", "piper", "xtts", "custom"};
    private static final String[] STT_PROVIDERS = {"local", "openai", "groq", "custom"};

    /**
     * Starts on index 1, so the Identity tab is shown first.
     */
    private int tab = 1;
    private boolean anomalyBreaksDoorsAndWindows;
    private boolean externalBrainEnabled;
    private boolean externalTtsEnabled;
    private boolean externalSttEnabled;
    private String llmProvider;
    private String llmModel;
    private String llmEndpoint;
    private boolean llmKeyConfigured;
    private String ttsProvider;
    private String ttsModel;
    private String ttsEndpoint;
    private boolean ttsKeyConfigured;
    private String sttProvider;
    private String sttModel;
    private String sttEndpoint;
    private boolean sttKeyConfigured;
    private String companionVariant;
    private String companionDisplayName;
    private String companionCustomPersonality;
    /**
     * Holds only the low 24 bits as 0xRRGGBB; the constructor and acceptHex mask off anything
     * higher.
     */
    private int falsityColorRgb;
    private String setupStatus = "Use Check Setup after saving provider values.";
    private EditBox displayNameBox;
    private EditBox personalityBox;
    private EditBox hexColorBox;
    private EditBox llmModelBox;
    private EditBox llmEndpointBox;
    private EditBox llmKeyBox;
    private EditBox ttsModelBox;
    private EditBox ttsEndpointBox;
    private EditBox ttsKeyBox;
    private EditBox sttModelBox;
    private EditBox sttEndpointBox;
    private EditBox sttKeyBox;
    /**
     * All three lie in 0..1; hue wraps, so 0 and 1 both mean red in hsvToRgb.
     */
    private float colorHue;
    private float colorSaturation;
    private float colorValue;
    /**
     * Set on a press inside the square or hue bar and cleared on any release, so a drag keeps
     * updating even after the pointer leaves the control.
     */
    private boolean draggingColorSquare;
    private boolean draggingHueBar;
    /**
     * True only while updateHexBox writes into the HEX box, so acceptHex can ignore that write.
     */
    private boolean internalHexUpdate;

    public FalsityConfigScreen(boolean anomalyBreakEnabled) { this(new FalsityConfigOpenPacket(anomalyBreakEnabled)); }
    /**
     * Blank providers fall back to "local" for LLM and STT and "packaged" for TTS, and a blank
     * name or personality uses the CompanionIdentity default for the normalized variant. A colour
     * of 0 counts as unset, so stored black reopens as DEFAULT_FALSITY_COLOR.
     */
    public FalsityConfigScreen(FalsityConfigOpenPacket data) {
        super(Component.m_237113_("Falsity Core Setup"));
        this.anomalyBreaksDoorsAndWindows = data.anomalyBreaksDoorsAndWindows;
        this.externalBrainEnabled = data.externalBrainEnabled;
        this.llmProvider = blank(data.llmProvider) ? "local" : data.llmProvider;
        this.llmModel = data.llmModel;
        this.llmEndpoint = data.llmEndpoint;
        this.llmKeyConfigured = data.llmApiKeyConfigured;
        this.externalTtsEnabled = data.externalTtsEnabled;
        this.ttsProvider = blank(data.ttsProvider) ? "packaged" : data.ttsProvider;
        this.ttsModel = data.ttsModel;
        this.ttsEndpoint = data.ttsEndpoint;
        this.ttsKeyConfigured = data.ttsApiKeyConfigured;
        this.externalSttEnabled = data.externalSttEnabled;
        this.sttProvider = blank(data.sttProvider) ? "local" : data.sttProvider;
        this.sttModel = data.sttModel;
        this.sttEndpoint = data.sttEndpoint;
        this.sttKeyConfigured = data.sttApiKeyConfigured;
        this.companionVariant = CompanionIdentity.normalizeVariant(data.companionVariant);
        this.companionDisplayName = blank(data.companionDisplayName) ? CompanionIdentity.defaultName(this.companionVariant) : CompanionIdentity.trimName(data.companionDisplayName);
        this.companionCustomPersonality = blank(data.companionCustomPersonality) ? CompanionIdentity.defaultPersonality(this.companionVariant) : data.companionCustomPersonality;
        this.falsityColorRgb = data.falsityColorRgb == 0 ? CompanionIdentity.DEFAULT_FALSITY_COLOR : (data.falsityColorRgb & 0xFFFFFF);
        // The picker's HSV has to be derived here, because drawColorPicker places its cursor and
        // hue marker from HSV, not from the RGB value.
        syncHsvFromRgb();
        FalsityRenderState.updateColor(this.falsityColorRgb);
    }

    @Override protected void m_7856_() {
        int left = panelLeft(); int top = panelTop();
        for (int i = 0; i < TABS.length; i++) {
            final int tabIndex = i;
            // Each tab button captures the text boxes before changing tab, so typed values survive
            // the rebuild. Buttons sit 78 apart and are 72 wide, so the sixth ends at
            // left+14+5*78+72 = left+476, inside the 480-wide panel.
            m_142416_(Button.m_253074_(Component.m_237113_((tab == i ? "> " : "") + TABS[i]), b -> { captureTextBoxes(); tab = tabIndex; rebuildScreen(); }).m_252987_(left + 14 + i * 78, top + 28, 72, 20).m_253136_());
        }
        // Only the current tab's widgets are created, so edit boxes of other tabs hold whatever
        // was built for them last or are still null; captureTextBoxes and secret both allow for
        // null.
        if (tab == 0) initWorld(left, top); else if (tab == 1) initIdentity(left, top); else if (tab == 2) initBrain(left, top); else if (tab == 3) initVoice(left, top); else if (tab == 4) initMicro(left, top); else initSetup(left, top);
        m_142416_(Button.m_253074_(Component.m_237113_("Save"), b -> save()).m_252987_(left + 262, top + 222, 74, 20).m_253136_());
        // Done saves first and then calls m_7379_, so a change is sent even when the user leaves
        // without pressing Save.
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> { save(); m_7379_(); }).m_252987_(left + 342, top + 222, 74, 20).m_253136_());
    }

    private void initWorld(int left, int top) {
        m_142416_(Button.m_253074_(Component.m_237113_("Break doors/windows: " + onOff(anomalyBreaksDoorsAndWindows)), b -> { anomalyBreaksDoorsAndWindows = !anomalyBreaksDoorsAndWindows; b.m_93666_(Component.m_237113_("Break doors/windows: " + onOff(anomalyBreaksDoorsAndWindows))); }).m_252987_(left + 26, top + 92, 220, 22).m_253136_());
    }

    private void initIdentity(int left, int top) {
        // Toggling the mode also replaces the personality with the new variant's default,
        // discarding any custom personality text, and then rebuilds so the button label reflects
        // the new mode.
        m_142416_(Button.m_253074_(Component.m_237113_("Assistant mode: " + modeLabel()), b -> { companionVariant = CompanionIdentity.isHelpfulAssistant(companionVariant) ? "falsity" : "helpful"; companionCustomPersonality = CompanionIdentity.defaultPersonality(companionVariant); rebuildScreen(); }).m_252987_(left + 24, top + 56, 204, 20).m_253136_());
        displayNameBox = box(left + 240, top + 56, 224, "Custom name", companionDisplayName, v -> companionDisplayName=v); displayNameBox.m_94199_(24);
        // The limit of 7 characters fits "#RRGGBB"; acceptHex parses the text as it changes and
        // ignores anything that is not six hex digits.
        hexColorBox = box(left + 326, top + 84, 138, "HEX color", hexColor(), this::acceptHex); hexColorBox.m_94199_(7);
    }

    private void initBrain(int left, int top) {
        m_142416_(Button.m_253074_(Component.m_237113_("External LLM: " + onOff(externalBrainEnabled)), b -> { externalBrainEnabled = !externalBrainEnabled; b.m_93666_(Component.m_237113_("External LLM: " + onOff(externalBrainEnabled))); }).m_252987_(left + 24, top + 70, 132, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Provider: " + label(llmProvider)), b -> { llmProvider = next(LLM_PROVIDERS, llmProvider); applyProviderDefaults(); rebuildScreen(); }).m_252987_(left + 164, top + 70, 176, 20).m_253136_());
        llmModelBox = box(left + 24, top + 108, 192, "Model", llmModel, v -> llmModel=v);
        llmEndpointBox = box(left + 224, top + 108, 240, "Endpoint optional", llmEndpoint, v -> llmEndpoint=v);
        // The key box always starts empty and its responder does nothing; its text is read only
        // through secret at save or check time, so a blank box means "keep the stored key".
        llmKeyBox = box(left + 24, top + 146, 440, llmKeyConfigured ? "API key configured - leave blank to keep" : "API key", "", v -> {});
    }

    private void initVoice(int left, int top) {
        m_142416_(Button.m_253074_(Component.m_237113_("External TTS: " + onOff(externalTtsEnabled)), b -> { externalTtsEnabled = !externalTtsEnabled; b.m_93666_(Component.m_237113_("External TTS: " + onOff(externalTtsEnabled))); }).m_252987_(left + 24, top + 70, 132, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Provider: " + label(ttsProvider)), b -> { ttsProvider = next(TTS_PROVIDERS, ttsProvider); applyProviderDefaults(); rebuildScreen(); }).m_252987_(left + 164, top + 70, 176, 20).m_253136_());
        ttsModelBox = box(left + 24, top + 108, 192, "Voice reference ID / model", ttsModel, v -> ttsModel=v);
        ttsEndpointBox = box(left + 224, top + 108, 240, "TTS endpoint optional", ttsEndpoint, v -> ttsEndpoint=v);
        ttsKeyBox = box(left + 24, top + 146, 440, ttsKeyConfigured ? "TTS key configured - leave blank to keep" : "TTS API key", "", v -> {});
    }

    private void initMicro(int left, int top) {
        m_142416_(Button.m_253074_(Component.m_237113_("Speech-to-text: " + onOff(externalSttEnabled)), b -> { externalSttEnabled = !externalSttEnabled; b.m_93666_(Component.m_237113_("Speech-to-text: " + onOff(externalSttEnabled))); }).m_252987_(left + 24, top + 70, 142, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Provider: " + label(sttProvider)), b -> { sttProvider = next(STT_PROVIDERS, sttProvider); applyProviderDefaults(); rebuildScreen(); }).m_252987_(left + 174, top + 70, 166, 20).m_253136_());
        sttModelBox = box(left + 24, top + 108, 192, "STT model", sttModel, v -> sttModel=v);
        sttEndpointBox = box(left + 224, top + 108, 240, "STT endpoint optional", sttEndpoint, v -> sttEndpoint=v);
        sttKeyBox = box(left + 24, top + 146, 440, sttKeyConfigured ? "STT key configured - leave blank to keep" : "STT API key", "", v -> {});
    }

    private void initSetup(int left, int top) {
        m_142416_(Button.m_253074_(Component.m_237113_("Check Setup"), b -> runSetupCheck()).m_252987_(left + 24, top + 158, 132, 20).m_253136_());
        // The boxes that exist are set to CLEAR, then saveWithClearKeys sends the clear sentinel
        // for all three keys whatever the box text is.
        m_142416_(Button.m_253074_(Component.m_237113_("Clear API keys"), b -> { if (llmKeyBox != null) llmKeyBox.m_94144_("CLEAR"); if (ttsKeyBox != null) ttsKeyBox.m_94144_("CLEAR"); if (sttKeyBox != null) sttKeyBox.m_94144_("CLEAR"); saveWithClearKeys(); }).m_252987_(left + 24, top + 188, 132, 20).m_253136_());
    }

    private EditBox box(int x, int y, int w, String label, String value, Consumer<String> responder) {
        EditBox box = new EditBox(this.f_96547_, x, y, w, 20, Component.m_237113_(label));
        // The length limit of 512 is set before the text, and callers such as the name and HEX
        // boxes then lower it. Null values become empty text, and the label is used both as the
        // message and as the hint.
        box.m_94199_(512); box.m_94144_(value == null ? "" : value); box.m_257771_(Component.m_237113_(label)); box.m_94151_(responder); m_142416_(box); return box;
    }

    /**
     * Text is captured before the name is trimmed, so the trimmed name is what gets sent and shown
     * on the next rebuild. The same secret values go to the packet and to the three local
     * managers, so both receive the same keep, replace or clear request.
     */
    private void save() {
        captureTextBoxes();
        companionDisplayName = CompanionIdentity.trimName(companionDisplayName);
        FalsityRenderState.updateColor(falsityColorRgb);
        ModNetwork.CHANNEL.sendToServer(new FalsityConfigUpdatePacket(anomalyBreaksDoorsAndWindows, externalBrainEnabled, llmProvider, llmModel, llmEndpoint, secret(llmKeyBox), externalTtsEnabled, ttsProvider, ttsModel, ttsEndpoint, secret(ttsKeyBox), externalSttEnabled, sttProvider, sttModel, sttEndpoint, secret(sttKeyBox), companionVariant, companionDisplayName, companionCustomPersonality, falsityColorRgb));
        ClientTtsPlaybackManager.saveTtsSettings(externalTtsEnabled, ttsProvider, ttsModel, ttsEndpoint, secret(ttsKeyBox));
        VoiceInputManager.saveBrainSettings(externalBrainEnabled, llmProvider, llmModel, llmEndpoint, secret(llmKeyBox));
        VoiceInputManager.saveSttSettings(externalSttEnabled, sttProvider, sttModel, sttEndpoint, secret(sttKeyBox));
    }

    /**
     * The packet carries the current non-key fields with CLEAR_SECRET for every key. The local
     * managers are reset outright to disabled with default providers and empty model and endpoint,
     * so after this the local side differs from the values shown until the next save.
     */
    private void saveWithClearKeys() {
        ModNetwork.CHANNEL.sendToServer(new FalsityConfigUpdatePacket(anomalyBreaksDoorsAndWindows, externalBrainEnabled, llmProvider, llmModel, llmEndpoint, FalsityConfigUpdatePacket.CLEAR_SECRET, externalTtsEnabled, ttsProvider, ttsModel, ttsEndpoint, FalsityConfigUpdatePacket.CLEAR_SECRET, externalSttEnabled, sttProvider, sttModel, sttEndpoint, FalsityConfigUpdatePacket.CLEAR_SECRET, companionVariant, companionDisplayName, companionCustomPersonality, falsityColorRgb));
        VoiceInputManager.saveSttSettings(false, "local", "", "", FalsityConfigUpdatePacket.CLEAR_SECRET);
        VoiceInputManager.saveBrainSettings(false, "local", "", "", FalsityConfigUpdatePacket.CLEAR_SECRET);
        ClientTtsPlaybackManager.saveTtsSettings(false, "packaged", "", "", FalsityConfigUpdatePacket.CLEAR_SECRET);
        // The "configured" flags are dropped so the rebuilt key boxes show the plain "API key"
        // hint instead of "leave blank to keep".
        llmKeyConfigured = false; ttsKeyConfigured = false; sttKeyConfigured = false; rebuildScreen();
    }

    // Typing CLEAR into a key box maps to the sentinel that removes the stored key.
    private String secret(EditBox box) { if (box == null) return ""; String v = box.m_94155_().trim(); return "CLEAR".equalsIgnoreCase(v) ? FalsityConfigUpdatePacket.CLEAR_SECRET : v; }
    /**
     * Only model, endpoint and name boxes are read here; personality has no box, and the HEX box
     * feeds falsityColorRgb through acceptHex as it changes.
     */
    private void captureTextBoxes() {
        if (llmModelBox != null) llmModel = llmModelBox.m_94155_();
        if (llmEndpointBox != null) llmEndpoint = llmEndpointBox.m_94155_();
        if (ttsModelBox != null) ttsModel = ttsModelBox.m_94155_();
        if (ttsEndpointBox != null) ttsEndpoint = ttsEndpointBox.m_94155_();
        if (sttModelBox != null) sttModel = sttModelBox.m_94155_();
        if (sttEndpointBox != null) sttEndpoint = sttEndpointBox.m_94155_();
        if (displayNameBox != null) companionDisplayName = displayNameBox.m_94155_();
    }
    /**
     * Clears the current widgets and runs the same construction as first display, which is how
     * button labels and the tab marker are refreshed after a change.
     */
    private void rebuildScreen() { this.m_169413_(); this.m_7856_(); }

    /**
     * Runs for all three providers whenever any provider button is pressed, and only fills values
     * that are blank, so a model or endpoint the user typed is never replaced. For example,
     * cycling the LLM to "ollama" with empty fields sets the model "llama3.1" and a localhost chat
     * endpoint.
     */
    private void applyProviderDefaults() {
        if ("openai".equals(llmProvider) && blank(llmModel)) llmModel = "gpt-4o-mini";
        else if ("gemini".equals(llmProvider) && blank(llmModel)) llmModel = "gemini-1.5-flash";
        else if ("groq".equals(llmProvider) && blank(llmModel)) llmModel = "llama-3.1-8b-instant";
        else if ("openrouter".equals(llmProvider) && blank(llmModel)) llmModel = "openrouter/auto";
        else if ("ollama".equals(llmProvider) && blank(llmModel)) llmModel = "llama3.1";
        if ("ollama".equals(llmProvider) && blank(llmEndpoint)) llmEndpoint = "http://localhost:11434/api/chat";
        // Both spellings are accepted here, though only "fishaudio" is reachable through the cycle
        // button; "fish_audio" can only arrive from the open packet.
        if (("fishaudio".equals(ttsProvider) || "fish_audio".equals(ttsProvider)) && blank(ttsModel)) ttsModel = "dd99d267880940ec89d778490e490911";
        if (("fishaudio".equals(ttsProvider) || "fish_audio".equals(ttsProvider)) && blank(ttsEndpoint)) ttsEndpoint = "https://api.fish.audio/v1/tts";
        if ("groq".equals(ttsProvider) && blank(ttsModel)) ttsModel = "playai-tts|Fritz-PlayAI";
        if ("groq".equals(ttsProvider) && blank(ttsEndpoint)) ttsEndpoint = "https://api.groq.com/openai/v1/audio/speech";
        if ("openai".equals(ttsProvider) && blank(ttsModel)) ttsModel = "tts-1";
        if ("openai".equals(ttsProvider) && blank(ttsEndpoint)) ttsEndpoint = "https://api.openai.com/v1/audio/speech";
        if ("openai".equals(sttProvider) && blank(sttModel)) sttModel = "whisper-1";
        else if ("groq".equals(sttProvider) && blank(sttModel)) sttModel = "whisper-large-v3-turbo";
    }

    /**
     * Text is captured first so the check sees what is typed, and a key counts as ready if one is
     * already stored or the key box is non-blank. For example, Brain off, TTS on "groq" with key
     * and model, STT on "openai" with no key gives "Brain: packaged/local. TTS: fields ready for
     * groq. Micro STT: missing key."
     */
    private void runSetupCheck() {
        captureTextBoxes();
        StringBuilder out = new StringBuilder();
        out.append(checkProvider("Brain", externalBrainEnabled, llmProvider, llmModel, llmEndpoint, llmKeyConfigured || !secret(llmKeyBox).isBlank())).append(" ");
        out.append(checkProvider("TTS", externalTtsEnabled, ttsProvider, ttsModel, ttsEndpoint, ttsKeyConfigured || !secret(ttsKeyBox).isBlank())).append(" ");
        out.append(checkProvider("Micro STT", externalSttEnabled, sttProvider, sttModel, sttEndpoint, sttKeyConfigured || !secret(sttKeyBox).isBlank()));
        setupStatus = out.toString().trim();
    }

    /**
     * Checks run in a fixed order and return at the first failure: disabled, local, key, model,
     * endpoint. Only one problem is reported per provider. The provider is lower-cased and
     * trimmed, so " OpenAI" is checked as "openai".
     */
    private String checkProvider(String label, boolean enabled, String provider, String model, String endpoint, boolean keyReady) {
        if (!enabled) return label + ": packaged/local.";
        String p = provider == null ? "" : provider.toLowerCase(Locale.ROOT).trim();
        boolean localOnly = p.isBlank() || "local".equals(p) || "packaged".equals(p);
        if (localOnly) return label + ": local.";
        // ollama, custom, piper and xtts pass without a key; custom_openai is not exempt and still
        // needs one.
        if (!"ollama".equals(p) && !keyReady && !"custom".equals(p) && !"piper".equals(p) && !"xtts".equals(p)) return label + ": missing key.";
        if (model == null || model.isBlank()) return label + ": missing model.";
        // Only the custom and self-hosted providers listed in requiresExplicitEndpoint fail on an
        // empty endpoint; the other providers pass with it blank.
        if (requiresExplicitEndpoint(p) && (endpoint == null || endpoint.isBlank())) return label + ": missing endpoint.";
        return label + ": fields ready for " + label(p) + ".";
    }

    private boolean requiresExplicitEndpoint(String provider) {
        return "custom".equals(provider) || "custom_openai".equals(provider) || "piper".equals(provider) || "xtts".equals(provider);
    }

    /**
     * Draws the background, the panel texture, an animated accent line, the title and the tab
     * text, and then calls super last so the widgets are painted on top of the panel.
     */
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        int left = panelLeft(); int top = panelTop();
        g.m_280163_(PANEL, left, top, 0.0F, 0.0F, 480, 256, 512, 256);
        long t = Util.m_137550_();
        // The cast binds before the shift, so the triangle value abs(40 - (t/55)%80), ranging
        // 0..40, is shifted into the red byte and ORed with the base red 0x20. For example, t/55 %
        // 80 = 20 gives 20 = 0x14, and 0x14 | 0x20 = 0x34 red.
        int accent = 0xFF2058FF | (int) Math.abs(40L - t / 55L % 80L) << 16;
        g.m_280509_(left + 14, top + 18, left + 466, top + 20, accent);
        g.m_280137_(this.f_96547_, "FALSITY CORE CONFIG", this.f_96543_ / 2, top + 10, 0xFFFFFFFF);
        drawBody(g, left, top);
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    /**
     * Text positions are chosen to fall between the widgets each init method places, for example
     * Brain text at top+94, between the buttons at top+70 and the boxes at top+108.
     */
    private void drawBody(GuiGraphics g, int left, int top) {
        if (tab == 0) {
            drawWrapped(g, "World behavior. These options are stored inside the current world, not globally.", left + 24, top + 58, 430, 0xFFDDEBFF);
            drawWrapped(g, "When enabled, the anomaly may break only doors and windows during chase logic.", left + 24, top + 126, 430, 0xFF9FC3FF);
        } else if (tab == 1) {
            drawColorPicker(g, left, top);
            drawWrapped(g, "Custom name, HEX color, and fixed facial details are shared by Falsity and the anomaly.", left + 24, top + 202, 440, 0xFF9FC3FF);
        } else if (tab == 2) {
            drawWrapped(g, "Optional LLM support. OFF keeps the built-in brain. ON lets the selected provider answer while still obeying the selected assistant mode.", left + 24, top + 94, 440, 0xFFDDEBFF);
            drawWrapped(g, "Leave API key blank to keep the saved key. Type CLEAR to remove it. Ollama usually runs on your own PC and does not need an API key.", left + 24, top + 172, 440, 0xFF9FC3FF);
        } else if (tab == 3) {
            drawWrapped(g, "Voice provider setup. The packaged voices stay as the safe fallback. External TTS fields are prepared for provider bridges and future dynamic audio.", left + 24, top + 94, 440, 0xFFDDEBFF);
            drawWrapped(g, "Recommended voice: soft, friendly and slightly unnatural. FishAudio accepts a custom reference ID.", left + 24, top + 172, 440, 0xFF9FC3FF);
        } else if (tab == 4) {
            drawWrapped(g, "Microphone input uses the Y key. It records from your PC microphone, waits for silence, transcribes through the selected STT provider, then sends your real words to Falsity.", left + 24, top + 94, 440, 0xFFDDEBFF);
            drawWrapped(g, "If no STT provider is configured, it will not invent random text. Use OpenAI, Groq, or a custom compatible endpoint for real transcription.", left + 24, top + 172, 440, 0xFF9FC3FF);
        } else {
            drawWrapped(g, "Setup guide:", left + 24, top + 58, 440, 0xFFFFFFFF);
            drawWrapped(g, "1. Choose Brain > provider. Local means no internet and no key. OpenAI, Gemini, Groq, and OpenRouter need your API key. Ollama uses your local server.", left + 24, top + 78, 440, 0xFFDDEBFF);
            drawWrapped(g, "2. Enter the model name. FishAudio also accepts your own voice reference ID.", left + 24, top + 110, 440, 0xFFDDEBFF);
            drawWrapped(g, "3. For microphone, choose Micro > STT provider and add a key. Press Y in-game, speak, wait 3 seconds of silence, and Falsity answers.", left + 24, top + 134, 440, 0xFFDDEBFF);
            drawWrapped(g, "4. Save. If a provider fails, the game keeps running and shows a short status message instead of making the companion speak an error.", left + 24, top + 166, 440, 0xFF9FC3FF);
            // The status is wrapped to 292 pixels beside the Check Setup and Clear buttons, which
            // end at left+156.
            drawWrapped(g, setupStatus, left + 168, top + 158, 292, 0xFFFFEE88);
        }
    }

    /**
     * Lines come from the font's wrapping at the given width and are placed 10 pixels apart, with
     * no limit on line count, so long text can run into widgets below it.
     */
    private void drawWrapped(GuiGraphics g, String text, int x, int y, int width, int color) {
        int yy = y;
        for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(text), width)) { g.m_280649_(this.f_96547_, line, x, yy, color, false); yy += 10; }
    }

    /**
     * The square shows saturation rising left to right and value falling top to bottom at the
     * current hue, drawn as 4x4 cells; the bar to its right shows every hue at full saturation and
     * value.
     */
    private void drawColorPicker(GuiGraphics g, int left, int top) {
        int x = left + 24, y = top + 112, w = 280, h = 78, cell = 4;
        for (int yy = 0; yy < h; yy += cell) {
            float v = 1.0F - (yy / (float)(h - 1));
            for (int xx = 0; xx < w; xx += cell) {
                float s = xx / (float)(w - 1);
                int rgb = hsvToRgb(colorHue, s, v);
                // Cells are clipped at the edge with Math.min. Width 280 divides by 4, but for
                // height 78 the last row starts at 76 and is cut to 2 pixels.
                g.m_280509_(x + xx, y + yy, x + Math.min(w, xx + cell), y + Math.min(h, yy + cell), 0xFF000000 | rgb);
            }
        }
        // Four one-pixel white strips frame the square just outside its 280x78 area.
        g.m_280509_(x - 1, y - 1, x + w + 1, y, 0xFFFFFFFF);
        g.m_280509_(x - 1, y + h, x + w + 1, y + h + 1, 0xFFFFFFFF);
        g.m_280509_(x - 1, y, x, y + h, 0xFFFFFFFF);
        g.m_280509_(x + w, y, x + w + 1, y + h, 0xFFFFFFFF);
        // This is the inverse of the drawing mapping: saturation 1 puts the cursor at x+279, and
        // value 1 puts it on the top row.
        int cursorX = x + Math.round(colorSaturation * (w - 1));
        int cursorY = y + Math.round((1.0F - colorValue) * (h - 1));
        // The four bars form a hollow 7x7 ring around the cursor, leaving a 3x3 gap in the middle
        // so the chosen colour stays visible.
        g.m_280509_(cursorX - 3, cursorY - 3, cursorX + 4, cursorY - 1, 0xFFFFFFFF);
        g.m_280509_(cursorX - 3, cursorY + 2, cursorX + 4, cursorY + 4, 0xFFFFFFFF);
        g.m_280509_(cursorX - 3, cursorY - 1, cursorX - 1, cursorY + 2, 0xFFFFFFFF);
        g.m_280509_(cursorX + 2, cursorY - 1, cursorX + 4, cursorY + 2, 0xFFFFFFFF);

        // The 138-pixel bar is drawn in 2-pixel strips, 69 in all, each coloured from its left
        // edge's hue.
        int hx = left + 326, hy = top + 118, hw = 138;
        for (int px = 0; px < hw; px += 2) {
            int rgb = hsvToRgb(px / (float)(hw - 1), 1.0F, 1.0F);
            g.m_280509_(hx + px, hy, hx + Math.min(hw, px + 2), hy + 14, 0xFF000000 | rgb);
        }
        // The marker reaches 2 pixels above and below the bar, and updateHueBar's hit box, top+116
        // to top+134, spans the same height.
        int markerX = hx + Math.round(colorHue * (hw - 1));
        g.m_280509_(markerX - 1, hy - 2, markerX + 2, hy + 16, 0xFFFFFFFF);
        // The swatch shows falsityColorRgb directly, so a colour typed as HEX appears here even
        // before the square is redrawn.
        g.m_280509_(hx, top + 142, hx + hw, top + 194, 0xFF000000 | falsityColorRgb);
        g.m_280056_(this.f_96547_, hexColor(), hx + 42, top + 161, 0xFFFFFFFF, false);
    }

    /**
     * Only the left button on the Identity tab is intercepted; the square is tested before the hue
     * bar, and a hit starts a drag and consumes the click, so widgets underneath never see it.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && tab == 1) {
            if (updateColorSquare(mouseX, mouseY)) { draggingColorSquare = true; return true; }
            if (updateHueBar(mouseX, mouseY)) { draggingHueBar = true; return true; }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * While a drag is active the clamped updates are used, so moving past the edge pins
     * saturation, value or hue at 0 or 1 instead of ending the drag.
     */
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && tab == 1) {
            if (draggingColorSquare) { updateColorSquareClamped(mouseX, mouseY); return true; }
            if (draggingHueBar) { updateHueBarClamped(mouseX); return true; }
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Both flags are cleared for any button and any tab before the normal release handling.
     */
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        draggingColorSquare = false;
        draggingHueBar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    private boolean updateColorSquare(double mouseX, double mouseY) {
        int left = panelLeft(), top = panelTop();
        // The bounds are inclusive and match the drawn square: 280 wide from left+24, 78 high from
        // top+112.
        if (mouseX < left + 24 || mouseX > left + 304 || mouseY < top + 112 || mouseY > top + 190) return false;
        updateColorSquareClamped(mouseX, mouseY);
        return true;
    }

    /**
     * Divides by the full width and height, so the right and bottom edges map to exactly 1; for
     * example, a point 140 pixels in gives saturation 0.5. Value is flipped so the top row is
     * brightest.
     */
    private void updateColorSquareClamped(double mouseX, double mouseY) {
        int left = panelLeft(), top = panelTop();
        colorSaturation = clamp01((float)((mouseX - (left + 24)) / 280.0));
        colorValue = 1.0F - clamp01((float)((mouseY - (top + 112)) / 78.0));
        commitPickerColor();
    }

    private boolean updateHueBar(double mouseX, double mouseY) {
        int left = panelLeft(), top = panelTop();
        // The x range matches the 138-pixel bar, and the y range includes the marker's 2-pixel
        // overhang.
        if (mouseX < left + 326 || mouseX > left + 464 || mouseY < top + 116 || mouseY > top + 134) return false;
        updateHueBarClamped(mouseX);
        return true;
    }

    private void updateHueBarClamped(double mouseX) {
        int left = panelLeft();
        colorHue = clamp01((float)((mouseX - (left + 326)) / 138.0));
        commitPickerColor();
    }

    /**
     * The shared colour state and the HEX box are updated on every picker move, so the preview
     * updates while dragging, before any save.
     */
    private void commitPickerColor() {
        falsityColorRgb = hsvToRgb(colorHue, colorSaturation, colorValue);
        FalsityRenderState.updateColor(falsityColorRgb);
        updateHexBox();
    }

    /**
     * Accepts an optional leading '#' and exactly six hex digits, in either case; for example
     * "#ff8000" becomes 0xFF8000 and the HSV fields are derived from it. Partial input such as
     * "#ff8" is ignored, so typing does not disturb the colour until a full value is present.
     */
    private void acceptHex(String value) {
        if (internalHexUpdate || value == null) return;
        String hex = value.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        if (!hex.matches("[0-9a-fA-F]{6}")) return;
        falsityColorRgb = Integer.parseInt(hex, 16) & 0xFFFFFF;
        syncHsvFromRgb();
        FalsityRenderState.updateColor(falsityColorRgb);
    }

    /**
     * Writes the formatted colour into the box with internalHexUpdate set, so acceptHex skips this
     * write. This keeps the picker's HSV from being re-derived from the rounded RGB, which would
     * reset the hue to 0 whenever saturation or value is 0.
     */
    private void updateHexBox() {
        if (hexColorBox == null) return;
        internalHexUpdate = true;
        hexColorBox.m_94144_(hexColor());
        internalHexUpdate = false;
    }

    /**
     * Always seven characters, uppercase and zero-padded: 0x00A0FF gives "#00A0FF".
     */
    private String hexColor() { return String.format(Locale.ROOT, "#%06X", falsityColorRgb & 0xFFFFFF); }

    /**
     * Standard RGB-to-HSV: value is the largest channel and saturation is chroma over max. Hue
     * comes from the sector of the largest channel, and grey gives hue 0. For example, 0xFF8000
     * gives r=1, g≈0.502, b=0, so hue ≈ 0.502/6 ≈ 0.084, saturation 1 and value 1.
     */
    private void syncHsvFromRgb() {
        float red = ((falsityColorRgb >> 16) & 0xFF) / 255.0F;
        float green = ((falsityColorRgb >> 8) & 0xFF) / 255.0F;
        float blue = (falsityColorRgb & 0xFF) / 255.0F;
        float max = Math.max(red, Math.max(green, blue));
        float min = Math.min(red, Math.min(green, blue));
        float chroma = max - min;
        colorValue = max;
        colorSaturation = max == 0.0F ? 0.0F : chroma / max;
        if (chroma == 0.0F) colorHue = 0.0F;
        else if (max == red) colorHue = (((green - blue) / chroma) % 6.0F) / 6.0F;
        else if (max == green) colorHue = (((blue - red) / chroma) + 2.0F) / 6.0F;
        else colorHue = (((red - green) / chroma) + 4.0F) / 6.0F;
        // Java's % keeps the sign, so when red is largest and blue exceeds green the hue is
        // negative. For example, 0xFF0080 gives -0.502/6 ≈ -0.084, which this line turns into
        // ≈0.916.
        if (colorHue < 0.0F) colorHue += 1.0F;
    }

    /**
     * The hue is first wrapped into 0..1 and then split into one of six 60-degree sectors. i is
     * the sector and f is the position within it, and p, q and t are the falling, rising and
     * minimum channel levels that each case assigns to r, g and b.
     */
    private static int hsvToRgb(float h, float s, float v) {
        float hh = (h - (float)Math.floor(h)) * 6.0F;
        int i = (int)Math.floor(hh);
        float f = hh - i;
        float p = v * (1.0F - s);
        float q = v * (1.0F - f * s);
        float t = v * (1.0F - (1.0F - f) * s);
        float r, g, b;
        // A hue of exactly 1 wraps to 0 at the start, so i stays within 0..5. Case 5 lands in
        // default, which is the magenta-to-red sector.
        switch (i) {
            case 0 -> { r=v; g=t; b=p; }
            case 1 -> { r=q; g=v; b=p; }
            case 2 -> { r=p; g=v; b=t; }
            case 3 -> { r=p; g=q; b=v; }
            case 4 -> { r=t; g=p; b=v; }
            default -> { r=v; g=p; b=q; }
        }
        // Each channel is clamped, scaled to 0..255 and rounded before packing. For example,
        // h=0.5, s=1, v=1 gives sector 3 with p=0 and q=v=1, so 0x00FFFF.
        return (Math.round(clamp01(r) * 255.0F) << 16)
                | (Math.round(clamp01(g) * 255.0F) << 8)
                | Math.round(clamp01(b) * 255.0F);
    }

    private static float clamp01(float value) { return Math.max(0.0F, Math.min(1.0F, value)); }

    private static final class RgbSlider extends AbstractSliderButton {
        private final String label;
        private final FalsityConfigScreen owner;
        private final int shift;
        private RgbSlider(int x, int y, int w, String label, FalsityConfigScreen owner, int shift) {
            super(x, y, w, 20, Component.m_237119_(), channel(owner.falsityColorRgb, shift) / 255.0D);
            this.label = label; this.owner = owner; this.shift = shift; m_5695_();
        }
        @Override protected void m_5695_() { this.m_93666_(Component.m_237113_(label + ": " + channel(owner.falsityColorRgb, shift))); }
        @Override protected void m_5697_() {
            int value = Math.max(0, Math.min(255, (int)Math.round(this.f_93577_ * 255.0D)));
            owner.falsityColorRgb = (owner.falsityColorRgb & ~(0xFF << shift)) | (value << shift);
            m_5695_();
        }
        private static int channel(int rgb, int shift) { return (rgb >> shift) & 0xFF; }
    }

    /**
     * Centres the 480-wide panel but never places it closer than 8 pixels to the edge. For
     * example, width 854 gives 187, and width 400 would give -40, which becomes 8.
     */
    private int panelLeft() { return Math.max(8, (this.f_96543_ - 480) / 2); }
    private int panelTop() { return Math.max(8, (this.f_96544_ - 256) / 2); }
    /**
     * The match is case-insensitive, and the last entry wraps to the first. A null or unknown
     * value, for example "fish_audio" in the TTS list, restarts at the first entry.
     */
    private String next(String[] values, String current) {
        String c = current == null ? "" : current.toLowerCase(Locale.ROOT);
        for (int i = 0; i < values.length; i++) if (values[i].equals(c)) return values[(i + 1) % values.length];
        return values[0];
    }
    /**
     * Used both for button labels and status text: "custom_openai" shows as "custom openai", and a
     * blank value shows as "local".
     */
    private String label(String v) { if (v == null || v.isBlank()) return "local"; return v.replace('_', ' '); }
    private String modeLabel() { return CompanionIdentity.isHelpfulAssistant(companionVariant) ? "HELPFUL ASSISTANT" : "LIES ASSISTANT"; }
    private String onOff(boolean value) { return value ? "ON" : "OFF"; }
    private static boolean blank(String s) { return s == null || s.isBlank(); }
    @Override public boolean m_7043_() { return false; }
}
