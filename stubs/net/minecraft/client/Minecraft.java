// Stand-in for Minecraft 1.20.1's Minecraft client: the singleton holding the screen, player, level, options, keyboard, font, textures, resources, connection, main render target and window, plus launcher hooks for tasks, rendering and ticking.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen f_91080_;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public final Options f_91066_ = new Options();
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public final Font f_91062_ = new Font();
    private final TextureManager textureManager = new TextureManager();
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final Window window = new Window();
    private final RenderTarget mainRenderTarget = new RenderTarget(window.m_85445_(), window.m_85446_());
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;

    private Minecraft() {}

    public static Minecraft m_91087_() { return INSTANCE; }

    /** setScreen: the old screen is removed, then the new one (if any) is initialised at the window's GUI size. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    public TextureManager m_91097_() { return textureManager; }
    public ReloadableResourceManager m_91098_() { return resourceManager; }
    public ClientPacketListener m_91403_() { return connection; }
    public RenderTarget m_91385_() { return mainRenderTarget; }
    public Window m_91268_() { return window; }

    /** Launcher hook: queues a task for the client thread. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Launcher hook: runs the queued tasks (including ones they queue); true if any ran. */
    public boolean runTasks() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) task.run();
        return ran;
    }

    /** Launcher hook: renders the current screen into a fresh recording GuiGraphics. */
    public GuiGraphics renderScreen(int mouseX, int mouseY, float partialTick) {
        GuiGraphics graphics = new GuiGraphics(this);
        if (f_91080_ != null) f_91080_.m_88315_(graphics, mouseX, mouseY, partialTick);
        return graphics;
    }

    /** Launcher hook: one client tick of the current screen. */
    public void tickScreen() { if (f_91080_ != null) f_91080_.m_86600_(); }

    /** Launcher hook: the client now plays as this player (null: left the world); a new connection per player. */
    public void setPlayer(LocalPlayer player) {
        f_91074_ = player;
        f_91073_ = player == null ? null : (ClientLevel) player.m_9236_();
        connection = player == null ? null : new ClientPacketListener();
    }
}
