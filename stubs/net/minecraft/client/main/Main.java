// Stand-in for Minecraft 1.20.1's client entry point: loads the mods, starts the integrated server and runs a text console for the window.
package net.minecraft.client.main;

import cn.evtaro.deadworldeconomy.ComputerScreen;
import cn.evtaro.deadworldeconomy.CorporateLedgerApi;
import cn.evtaro.deadworldeconomy.EconomyStandIn;
import cn.evtaro.deadworldeconomy.PhoneScreen;
import cn.evtaro.quarantinelogin.QuarantineLogin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.LocalNetwork;
import net.minecraftforge.registries.ForgeRegistries;

public final class Main {
    private static boolean modsLoaded;
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("ENTER", 257), Map.entry("ESCAPE", 256),
            Map.entry("BACKSPACE", 259), Map.entry("TAB", 258), Map.entry("LEFT", 263), Map.entry("RIGHT", 262),
            Map.entry("UP", 265), Map.entry("DOWN", 264), Map.entry("PAGE_UP", 266), Map.entry("PAGE_DOWN", 267),
            Map.entry("HOME", 268), Map.entry("END", 269), Map.entry("DELETE", 261), Map.entry("SPACE", 32));

    private final MinecraftServer server;
    private final Minecraft minecraft;
    private GuiGraphics frame;
    private final java.util.Set<String> ops = new java.util.HashSet<>();
    private double mouseX = 480, mouseY = 270;
    private boolean stopped, closed;

    private Main(Path runDir) {
        minecraft = Minecraft.m_91087_();
        server = new MinecraftServer(runDir.resolve("world"));
        CorporateLedgerApi.reset();
        ModLoader.serverStarting(server);
        // The host's services start with the server, as a real host would install them.
        host.AiPromotionReviewer.install(runDir.resolve("world"));
        settle();
    }

    /**
     * Unlike the game's entry point, which parses its launch options and runs the window's render
     * loop, this reads only --gameDir, using run when it is absent. It then runs each non-empty
     * line of standard input that does not start with # as a console command, until input ends or
     * quit is given.
     */
    public static void main(String[] args) throws Exception {
        int dir = java.util.Arrays.asList(args).indexOf("--gameDir");
        Main main = start(Path.of(dir >= 0 && dir + 1 < args.length ? args[dir + 1] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String out = main.run(line);
            if (!out.isEmpty()) System.out.print(out);
            System.out.flush();
            if (main.stopped) break;
        }
        main.stop();
        System.out.flush();
        System.exit(0);
    }

    /** Loads the mods once per JVM, then starts a fresh integrated server whose world is runDir/world. */
    public static synchronized Main start(Path runDir) {
        if (!modsLoaded) {
            Console.configureLogging();
            EconomyStandIn.install();
            Minecraft.m_91087_();
            ModLoader.loadMods();
            modsLoaded = true;
        }
        return new Main(runDir);
    }

    public MinecraftServer server() { return server; }

    /** Runs one console command and returns what it printed. */
    public String run(String command) {
        StringBuilder out = new StringBuilder();
        if (closed) return "error: java.lang.IllegalStateException: the game has quit\n";
        try {
            execute(command.strip(), out);
        } catch (Throwable error) {
            Console.error(out, error);
        }
        try {
            if (!closed) settle();
        } catch (Throwable error) {
            Console.error(out, error);
        }
        return out.toString();
    }

    /** quit: players log out, the client logs out, the server stops. Safe to call twice. */
    public void stop() {
        if (closed) return;
        stopped = closed = true;
        minecraft.m_91152_(null);
        for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            server.m_6846_().leave(player);
        }
        if (minecraft.f_91074_ != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        LocalNetwork.clientPlayer = null;
        minecraft.setPlayer(null);
        ModLoader.serverStopped(server);
        drain();
        CorporateLedgerApi.reset();
    }

    private void execute(String line, StringBuilder out) {
        String[] a = line.split("\\s+");
        String rest = line.length() > a[0].length() ? line.substring(a[0].length() + 1) : "";
        Screen before = minecraft.f_91080_;
        switch (a[0]) {
            case "login" -> login(need(a, 1), out);
            case "op" -> {
                ops.add(need(a, 1).toLowerCase(java.util.Locale.ROOT));
                ServerPlayer player = server.m_6846_().byName(a[1]);
                if (player != null) player.permissionLevel = 2;
                out.append("op ").append(a[1]).append('\n');
            }
            case "give" -> give(need(a, 1), need(a, 2), a.length > 3 ? Integer.parseInt(a[3]) : 1, out);
            case "hand" -> {
                int slot = Integer.parseInt(need(a, 1));
                if (slot < 0 || slot > 8) throw new IllegalArgumentException("slot must be 0-8");
                ServerPlayer player = client();
                player.m_150109_().f_35977_ = slot;
                out.append("hand ").append(slot).append(' ').append(stack(player.m_21120_(InteractionHand.MAIN_HAND))).append('\n');
            }
            case "use" -> use(out);
            case "pay" -> {
                CorporateLedgerApi.Result result = CorporateLedgerApi.credit(need(a, 1), Long.parseLong(need(a, 2)));
                out.append(result.ok() ? "pay " : "pay refused: ").append(result.message()).append('\n');
            }
            case "phone" -> minecraft.m_91152_(new PhoneScreen());
            case "computer" -> minecraft.m_91152_(new ComputerScreen());
            case "screen" -> Console.screen(render(), minecraft.f_91080_, out);
            case "click" -> {
                double[] at = a.length > 2 ? new double[] {Double.parseDouble(a[1]), Double.parseDouble(a[2])}
                        : Console.centre(render(), screen(), Integer.parseInt(need(a, 1)));
                mouseX = at[0];
                mouseY = at[1];
                boolean handled = screen().m_6375_(mouseX, mouseY, 0);
                Screen now = minecraft.f_91080_;
                if (now != null) now.m_6348_(mouseX, mouseY, 0);
                out.append("click ").append(Console.num(mouseX)).append(',').append(Console.num(mouseY))
                        .append(handled ? "" : " (not handled)").append('\n');
            }
            case "type" -> {
                Screen screen = screen();
                rest.codePoints().forEach(cp -> { for (char c : Character.toChars(cp)) screen.m_5534_(c, 0); });
            }
            case "key" -> key(keyCode(need(a, 1)), out);
            case "back" -> key(256, out);
            case "scroll" -> {
                double amount = Double.parseDouble(need(a, 1));
                if (a.length > 3) { mouseX = Double.parseDouble(a[2]); mouseY = Double.parseDouble(a[3]); }
                boolean handled = screen().m_6050_(mouseX, mouseY, amount);
                out.append("scroll ").append(Console.num(amount)).append(handled ? "" : " (not handled)").append('\n');
            }
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) { tick(); drain(); }
                out.append("tick ").append(server.m_129921_()).append('\n');
            }
            case "wait" -> {
                long ms = Long.parseLong(need(a, 1)), start = System.nanoTime();
                for (long i = 1; i <= ms / 50; i++) {
                    tick();
                    drain();
                    long sleep = (start + i * 50_000_000L - System.nanoTime()) / 1_000_000L;
                    if (sleep > 0) try { Thread.sleep(sleep); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                }
                out.append("tick ").append(server.m_129921_()).append('\n');
            }
            case "quit", "exit" -> { stop(); out.append("bye\n"); }
            default -> throw new IllegalArgumentException("unknown command " + a[0]);
        }
        Screen after = minecraft.f_91080_;
        if (after != before && !a[0].equals("screen") && !a[0].equals("quit"))
            out.append("screen -> ").append(after == null ? "none" : Console.title(after)).append('\n');
    }

    private void login(String name, StringBuilder out) {
        ServerPlayer player = server.m_6846_().byName(name);
        boolean joined = player == null;
        if (joined) {
            player = server.m_6846_().join(name);
            if (ops.contains(name.toLowerCase(java.util.Locale.ROOT))) player.permissionLevel = 2;
        }
        ServerPlayer previous = LocalNetwork.clientPlayer;
        // Packets to a player the client does not play as are dropped, so the client taking over an
        // online player is that player's client connecting: the server sees it log in.
        if (joined || previous != player) MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        if (previous != null && previous != player) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        minecraft.m_91152_(null);
        LocalNetwork.clientPlayer = player;
        minecraft.setPlayer(new LocalPlayer(minecraft.f_91073_, player.m_36316_(), player.m_150109_()));
        // Joining takes the game a second: the server ticks on while the player signs in.
        for (int i = 0; i < 20; i++) { tick(); drain(); }
        out.append("login ").append(name).append(joined ? " joined" : " online").append(" uuid=").append(player.m_20148_())
                .append(" account=").append(QuarantineLogin.authenticatedStableAccountId(player)).append('\n');
    }

    private void give(String name, String id, int count, StringBuilder out) {
        ServerPlayer player = player(name);
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id.contains(":") ? id : "minecraft:" + id));
        if (item == null) {
            out.append("error: unknown item ").append(id).append('\n');
            return;
        }
        ItemStack stack = new ItemStack(item, count);
        String shown = stack(stack);
        boolean added = player.m_150109_().m_36054_(stack);
        out.append("give ").append(name).append(' ').append(count).append(' ').append(shown)
                .append(added ? "" : " (inventory full)").append('\n');
    }

    private void use(StringBuilder out) {
        ServerPlayer player = client();
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        out.append("use ").append(stack(held)).append('\n');
        if (held.m_41619_()) return;
        held.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        settle();
        LocalPlayer local = minecraft.f_91074_;
        ItemStack clientHeld = local.m_21120_(InteractionHand.MAIN_HAND);
        if (!clientHeld.m_41619_()) clientHeld.m_41720_().m_7203_(minecraft.f_91073_, local, InteractionHand.MAIN_HAND);
    }

    private void key(int code, StringBuilder out) {
        boolean handled = screen().m_7933_(code, 0, 0);
        if (!handled) out.append("key ").append(code).append(" (not handled)\n");
    }

    private static int keyCode(String name) {
        Integer code = KEYS.get(name.toUpperCase());
        if (code != null) return code;
        if (name.length() == 1 && Character.isLetterOrDigit(name.charAt(0))) return Character.toUpperCase(name.charAt(0));
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("unknown key " + name + " (names: " + String.join(" ", new java.util.TreeSet<>(KEYS.keySet())) + ", a letter, a digit or a key code)");
        }
    }

    private Screen screen() {
        Screen screen = minecraft.f_91080_;
        if (screen == null) throw new IllegalStateException("no screen");
        return screen;
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.m_6846_().byName(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private ServerPlayer client() {
        ServerPlayer player = LocalNetwork.clientPlayer;
        if (player == null || minecraft.f_91074_ == null) throw new IllegalStateException("nobody is logged in");
        return player;
    }

    private static String stack(ItemStack stack) {
        return stack.m_41619_() ? "empty" : stack.m_41613_() + " [item " + stack.m_41786_().getString() + "]";
    }

    private static String need(String[] a, int i) {
        if (a.length <= i) throw new IllegalArgumentException("missing argument " + i + " of " + a[0]);
        return a[i];
    }

    /** One game tick: server tick, client tick, one rendered frame. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        minecraft.tickScreen();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        render();
    }

    private GuiGraphics render() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0f));
        if (minecraft.f_91074_ != null && !minecraft.f_91066_.f_92062_)
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(new GuiGraphics(minecraft), 0f));
        frame = minecraft.renderScreen((int) mouseX, (int) mouseY, 0f);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 0f));
        return frame;
    }

    /** Runs queued packets and tasks until nothing is left (bounded). */
    private boolean drain() {
        boolean any = false;
        for (int i = 0; i < 1000; i++) {
            boolean did = LocalNetwork.pump();
            did |= server.runTasks();
            did |= minecraft.runTasks();
            if (!did) break;
            any = true;
        }
        return any;
    }

    /** Ends every command: drains, and ticks while network work is still pending (bounded). */
    private void settle() {
        for (int i = 0; i < 200; i++) {
            drain();
            if (!LocalNetwork.pending()) return;
            tick();
        }
    }
}
