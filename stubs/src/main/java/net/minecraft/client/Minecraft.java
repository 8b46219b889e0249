// Stand-in for the host class net.minecraft.client.Minecraft: only the members the mod uses, with plain working bodies.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The host sets the world, player and screen directly, and a tick or frame does only a small part
 * of the game's work. A frame sends nearby entities and the held item through their renderers into
 * buffers that only count vertices, posts the HUD overlay event, then renders the open screen, so
 * nothing is drawn.
 */
public class Minecraft {
    private static final int FULL_BRIGHT = 15728880;
    private static final double RENDER_DISTANCE = 64.0D;
    private static Minecraft instance;

    public final File f_91069_;
    public final Font f_91062_ = new Font();
    public Level f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;

    private final Window window = new Window(1920, 1080, 2);
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager(Minecraft.class.getClassLoader());
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final Map<EntityType<?>, EntityRenderer<?>> entityRenderers = new HashMap<>();
    private final Map<Item, Optional<IClientItemExtensions>> itemExtensions = new HashMap<>();
    private int lastFrameVertices;
    private int lastFrameEntities;

    public Minecraft(Path gameDir) {
        this.f_91069_ = gameDir.toFile();
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public TextureManager m_91097_() {
        return this.textureManager;
    }

    public ResourceManager m_91098_() {
        return this.resourceManager;
    }

    public SoundManager m_91106_() {
        return this.soundManager;
    }

    public LanguageManager m_91102_() {
        return this.languageManager;
    }

    public Window m_91268_() {
        return this.window;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return this.blockEntityRenderDispatcher;
    }

    public EntityModelSet m_167973_() {
        return this.entityModels;
    }

    /**
     * Unlike the game's setScreen, the replaced screen never gets its removed call and no closing
     * event is posted. A null screen stays null rather than giving way to a title or death screen.
     */
    public void m_91152_(Screen screen) {
        Screen old = this.f_91080_;
        if (screen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(old, screen);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                return;
            }
            screen = event.getNewScreen();
        }
        this.f_91080_ = screen;
        if (screen != null) {
            standin.Terminal.print("[screen] opened " + screen.getClass().getSimpleName());
            screen.m_6575_(this, this.window.getGuiScaledWidth(), this.window.m_85446_());
        } else if (old != null) {
            standin.Terminal.print("[screen] closed " + old.getClass().getSimpleName());
        }
    }

    // Host: the integrated server's level and player become the client's.
    public void joinWorld(Level level, ServerPlayer player) {
        this.f_91073_ = level;
        this.f_91074_ = new LocalPlayer(player);
    }

    public void leaveWorld() {
        this.f_91073_ = null;
        this.f_91074_ = null;
    }

    // Work for the client thread (the game's executor); the host runs it each client tick.
    public void execute(Runnable task) {
        standin.ClientTasks.execute(task);
    }

    // Host: the client's own part of a client tick (the host posts ClientTickEvent around it).
    public void clientTick() {
        if (this.f_91074_ != null) {
            this.f_91074_.syncFromServer();
        }
        if (this.f_91080_ != null) {
            this.f_91080_.m_86600_();
        }
    }

    private String lastHud = "";

    // Host: one frame. Entities near the player go through their renderers, then the HUD overlays,
    // then the open screen. Buffers take the vertices and draw nothing.
    public void renderFrame() {
        GuiGraphics graphics = new GuiGraphics();
        VertexSink buffers = new VertexSink();
        int entities = 0;
        if (this.f_91073_ != null && this.f_91074_ != null) {
            entities = renderEntities(buffers);
            renderHeldItem(buffers);
            GuiGraphics hud = new GuiGraphics();
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(hud));
            // The HUD's text is printed when it changes.
            String shown = String.join(" | ", hud.drawn);
            if (!shown.equals(this.lastHud) && !shown.isEmpty()) {
                standin.Terminal.print("[hud] " + shown);
            }
            this.lastHud = shown;
        }
        if (this.f_91080_ != null) {
            this.f_91080_.m_88315_(graphics, -1, -1, 1.0F);
        }
        this.lastFrameVertices = buffers.vertices;
        this.lastFrameEntities = entities;
    }

    public int lastFrameVertices() {
        return this.lastFrameVertices;
    }

    public int lastFrameEntities() {
        return this.lastFrameEntities;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private int renderEntities(VertexSink buffers) {
        LocalPlayer player = this.f_91074_;
        double px = player.m_20185_();
        double py = player.m_20186_();
        double pz = player.m_20189_();
        AABB box = new AABB(px - RENDER_DISTANCE, py - RENDER_DISTANCE, pz - RENDER_DISTANCE,
                px + RENDER_DISTANCE, py + RENDER_DISTANCE, pz + RENDER_DISTANCE);
        List<Entity> entities = this.f_91073_.m_6443_(Entity.class, box, entity -> true);
        int rendered = 0;
        for (Entity entity : entities) {
            EntityRenderer renderer = rendererFor(entity.m_6095_());
            if (renderer == null) {
                continue;
            }
            PoseStack poseStack = new PoseStack();
            poseStack.m_252880_((float) (entity.m_20185_() - px), (float) (entity.m_20186_() - py), (float) (entity.m_20189_() - pz));
            // Every entity gets the same fixed packed light and a partial tick of 1, where the
            // game computes light per entity and passes the frame's partial tick.
            renderer.m_7392_(entity, entity.m_146908_(), 1.0F, poseStack, buffers, FULL_BRIGHT);
            rendered++;
        }
        return rendered;
    }

    /**
     * Renderers are made on first use from the registered providers and cached per type, while the
     * game builds them all on resource reload. A type with no provider gets null and is skipped.
     */
    private EntityRenderer<?> rendererFor(EntityType<?> type) {
        EntityRenderer<?> renderer = this.entityRenderers.get(type);
        if (renderer == null) {
            EntityRendererProvider<?> provider = EntityRenderersEvent.RegisterRenderers.providers().get(type);
            if (provider == null) {
                return null;
            }
            renderer = provider.create(new EntityRendererProvider.Context());
            this.entityRenderers.put(type, renderer);
        }
        return renderer;
    }

    private void renderHeldItem(VertexSink buffers) {
        ItemStack stack = this.f_91074_.m_21205_();
        if (stack.m_41619_()) {
            return;
        }
        Optional<IClientItemExtensions> extensions = this.itemExtensions.computeIfAbsent(stack.m_41720_(), item -> {
            IClientItemExtensions[] found = new IClientItemExtensions[1];
            item.initializeClient(extension -> found[0] = extension);
            return Optional.ofNullable(found[0]);
        });
        if (extensions.isPresent()) {
            BlockEntityWithoutLevelRenderer renderer = extensions.get().getCustomRenderer();
            renderer.m_108829_(stack, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new PoseStack(), buffers, FULL_BRIGHT, OverlayTexture.f_118083_);
        }
    }

    // A buffer source whose buffers count the vertices they are given.
    private static final class VertexSink implements MultiBufferSource, VertexConsumer {
        private int vertices;

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            return this;
        }

        @Override
        public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_86008_(int packedOverlay) {
            return this;
        }

        @Override
        public VertexConsumer m_85969_(int packedLight) {
            return this;
        }

        @Override
        public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5752_() {
            this.vertices++;
        }
    }
}
