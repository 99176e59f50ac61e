// Stand-in for the economy mod's computer screen: a desktop of registered pages (plus the civic "news"/"settings" entries and 集团管理, which asks the corporate server for its desktop workspace), a page stack, requests to server apps over the economy's channel, widgets and drawing helpers.
package cn.evtaro.deadworldeconomy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ComputerScreen extends Screen {
    public static final int TEXT = 0xFFE6EDF3, MUTED = 0xFF8B98A5, ACCENT = 0xFF4FC3F7, GOLD = 0xFFE0B050;
    static final long TIMEOUT_MS = 12_000, CONFIRM_MS = 10_000;

    /** One page of a computer app, drawn in the body (x 122..628, y 60..340). */
    public interface Page {
        String title();
        void open();
        void build();
        void backdrop(GuiGraphics graphics);
        void draw(GuiGraphics graphics);
        /** A reply arrived in {@link ComputerScreen#data}. */
        default void update() {}
        /** Keep typed text before the widgets are rebuilt. */
        default void remember() {}
        default void scroll(double amount) {}
        default void tick() {}
        /** The page leaves the stack. */
        default void close() {}
    }

    /** The album that picks and shows images for other apps. */
    public interface Images {
        void select(ComputerScreen screen, Consumer<String> chosen);
        void view(ComputerScreen screen, String id);
    }

    private record Entry(String key, String title, String subtitle, String icon, Function<ComputerScreen, Page> factory) {}
    private record Opened(String key, Page page) {}

    private static final Map<String, Entry> PAGES = new LinkedHashMap<>();
    private static Images images;
    /** Opens the civic record: true the public chronicle ("news"), false the own profile ("settings"). */
    public static BiConsumer<ComputerScreen, Boolean> civic;

    /** The last reply of an app. */
    public JsonObject data = new JsonObject();
    private final Deque<Opened> stack = new ArrayDeque<>();
    private final Map<Button, String[]> extra = new IdentityHashMap<>();
    private String status = "", confirmKey = "";
    private boolean waiting;
    private long sentAt, confirmAt;

    public ComputerScreen() { super(Component.m_237113_("电脑")); }

    public static synchronized void register(String key, String title, String subtitle, String icon, Function<ComputerScreen, Page> factory) {
        PAGES.put(key, new Entry(key, title, subtitle, icon, factory));
    }

    public static void images(Images value) { images = value; }

    // ---- readers that tolerate missing keys and null objects ----
    public static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    public static JsonArray array(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    public static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    public static long n(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return 0;
        var p = e.getAsJsonPrimitive();
        try {
            return p.isNumber() ? p.getAsNumber().longValue() : p.isString() ? Long.parseLong(p.getAsString().trim()) : 0;
        } catch (NumberFormatException ex) { return 0; }
    }

    public static boolean flag(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return false;
        var p = e.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsDouble() != 0 : p.getAsString().equalsIgnoreCase("true");
    }

    // ---- pages ----
    private Page page() { return stack.isEmpty() ? null : stack.peek().page(); }

    /** The key of the page shown, "" on the desktop. */
    public String app() { return stack.isEmpty() ? "" : stack.peek().key(); }

    public boolean isPage(Page page) { return page != null && page() == page && Minecraft.m_91087_().f_91080_ == this; }

    public void push(String key, Page page) {
        Page current = page();
        if (current != null) current.remember();
        stack.push(new Opened(key, page));
        page.open();
        rebuild();
    }

    /** Back to the page below (or the desktop); false when already on the desktop. */
    public boolean returnPage() {
        if (stack.isEmpty()) return false;
        stack.pop().page().close();
        rebuild();
        return true;
    }

    /** Back to the open page of this key, or starts that app afresh. */
    public boolean navigate(String key) {
        if (stack.stream().anyMatch(o -> o.key().equals(key))) {
            while (!stack.peek().key().equals(key)) stack.pop().page().close();
            rebuild();
            return true;
        }
        return launch(key);
    }

    private boolean launch(String key) {
        boolean story = key.equals("news");
        if (story || key.equals("settings")) {
            if (civic == null) { status("此功能尚未安装"); return false; }
            closeAll();
            civic.accept(this, story);
            return true;
        }
        Entry entry = PAGES.get(key);
        if (entry == null) { status("没有此应用：" + key); return false; }
        closeAll();
        push(key, entry.factory().apply(this));
        return true;
    }

    private void closeAll() { while (!stack.isEmpty()) stack.pop().page().close(); }

    private void desktop() { closeAll(); rebuild(); }

    public void rebuild() {
        Page current = page();
        if (current != null) current.remember();
        m_232761_();
    }

    // ---- requests ----
    public void request(String app, String action, JsonObject body) {
        String json = (body == null ? new JsonObject() : body).toString();
        if (EconomyStandIn.CHANNEL == null) { status("电脑网络未连接"); return; }
        if (json.length() > EconomyStandIn.REQUEST_MAX || app.length() > 64 || action.length() > 64) { status("请求过长，未发送"); return; }
        waiting = true;
        sentAt = System.currentTimeMillis();
        EconomyStandIn.CHANNEL.sendToServer(new EconomyStandIn.ComputerRequest(app, action, json));
    }

    public boolean pending() { return waiting; }

    public void status(String text) { status = text == null ? "" : text; }

    /** A reply from the server reaches the computer screen shown; blank JSON keeps {@link #data}. */
    static void receive(String app, String json, String status) {
        if (Minecraft.m_91087_().f_91080_ instanceof ComputerScreen screen) screen.accept(json, status);
    }

    /** A request was answered by opening another screen. */
    static void settle() {
        if (Minecraft.m_91087_().f_91080_ instanceof ComputerScreen screen) screen.waiting = false;
    }

    private void accept(String json, String status) {
        waiting = false;
        if (!json.isBlank()) {
            try {
                JsonElement parsed = JsonParser.parseString(json);
                data = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) { data = new JsonObject(); }
        }
        status(status);
        Page current = page();
        if (current != null) current.update();
        rebuild();
    }

    /** First call shows the warning and returns false; the same key again within 10 s returns true. */
    public boolean confirm(String key, String warning) {
        long now = System.currentTimeMillis();
        if (key.equals(confirmKey) && now - confirmAt <= CONFIRM_MS) { confirmKey = ""; return true; }
        confirmKey = key;
        confirmAt = now;
        status(warning + " · 再次点击确认");
        return false;
    }

    public boolean hasImages() { return images != null; }

    public void selectImage(Consumer<String> chosen) { if (images != null) images.select(this, chosen); }

    public void viewImage(String id) { if (images != null) images.view(this, id); }

    // ---- widgets ----
    public Button button(int x, int y, int w, String label, boolean enabled, Runnable action) {
        return key(x, y, w, 22, label, enabled, action, 0, false);
    }

    public Button choice(int x, int y, int w, String label, boolean selected, Runnable action) {
        return key(x, y, w, 22, label, true, action, 1, selected);
    }

    public Button row(int x, int y, int w, String label, boolean selected, Runnable action) {
        return key(x, y, w, 22, label, true, action, 2, selected);
    }

    public Button control(int x, int y, int w, int h, String label, String detail, String value, ComputerUi.Kind kind,
                          boolean selected, boolean enabled, Runnable action) {
        Button b = key(x, y, w, h, label, enabled, action, 2, selected);
        if (!detail.isEmpty() || !value.isEmpty()) extra.put(b, new String[]{detail, value});
        return b;
    }

    private Button key(int x, int y, int w, int h, String label, boolean enabled, Runnable action, int style, boolean selected) {
        Button b = new TerminalButtonBase(x, y, w, h, Component.m_237113_(label), p -> { if (p.f_93623_) action.run(); }, TerminalButtonBase.NARRATION) {
            @Override protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                int bx = m_252754_(), by = m_252907_(), bw = m_5711_(), bh = m_93694_();
                boolean hover = f_93622_ || m_93696_();
                String text = (selected ? "● " : "") + m_6035_().getString();
                if (style == 0) { TerminalUi.button(g, f_96547_, bx, by, bw, bh, text, f_93623_, hover, false); return; }
                if (style == 1) TerminalUi.tab(g, f_96547_, bx, by, bw, bh, text, f_93623_, hover, selected, ACCENT);
                else {
                    TerminalUi.row(g, bx, by, bw, bh, selected, hover);
                    TerminalUi.text(g, f_96547_, text, bx + 6, by + (bh - 8) / 2, bw - 12, f_93623_ ? TEXT : MUTED);
                }
                String[] more = extra.get(this);
                if (more != null) {
                    if (!more[0].isEmpty()) TerminalUi.text(g, f_96547_, more[0], bx + 6, by + bh - 10, bw - 12, MUTED);
                    if (!more[1].isEmpty()) TerminalUi.text(g, f_96547_, more[1], bx + bw - 6 - f_96547_.m_92895_(more[1]), by + (bh - 8) / 2, bw, ACCENT);
                }
            }
        };
        b.f_93623_ = enabled;
        return m_142416_(b);
    }

    public EditBox input(int x, int y, int w, String hint, String value, int maxLength) {
        EditBox box = TerminalUi.input(f_96547_, x, y, w, 20, hint);
        box.m_94199_(maxLength);
        box.m_94144_(value == null ? "" : value);
        return m_142416_(box);
    }

    // ---- drawing ----
    public Font font() { return f_96547_; }

    public void panel(GuiGraphics g, int x, int y, int w, int h) { TerminalUi.panel(g, x, y, w, h); }

    public void text(GuiGraphics g, String text, int x, int y, int w, int color) { TerminalUi.text(g, f_96547_, text, x, y, w, color); }

    public void wrap(GuiGraphics g, String text, int x, int y, int w, int maxLines, int color) {
        TerminalUi.wrap(g, f_96547_, text, x, y, w, maxLines, 13, color);
    }

    public void empty(GuiGraphics g, int x, int y, int w, int h, String icon, String title, String body) {
        TerminalUi.empty(g, f_96547_, x, y, w, h, icon, title, body);
    }

    // ---- screen ----
    @Override protected void m_7856_() {
        extra.clear();
        m_142416_(TerminalButtonBase.key(8, 14, 50, 20, "返回", this::returnPage)).f_93623_ = !stack.isEmpty();
        m_142416_(TerminalButtonBase.key(62, 14, 50, 20, "桌面", this::desktop));
        String root = stack.isEmpty() ? "" : stack.peekLast().key();
        List<String[]> entries = new ArrayList<>();
        PAGES.values().forEach(e -> entries.add(new String[]{e.key(), e.title()}));
        entries.add(new String[]{"news", "世界纪事"});
        entries.add(new String[]{"settings", "个人履历"});
        for (int i = 0; i < entries.size(); i++) {
            String key = entries.get(i)[0];
            Button b = key(8, 68 + i * 24, 104, 20, entries.get(i)[1], true, () -> launch(key), 1, key.equals(root));
            b.f_93623_ = !(key.equals("news") || key.equals("settings")) || civic != null;
        }
        // 集团管理: the corporate mod answers "manage" by opening its desktop workspace in place of the computer.
        m_142416_(TerminalButtonBase.key(8, 68 + entries.size() * 24, 104, 20, "集团管理", () -> request("corporate", "manage", new JsonObject()))).f_93623_ = !waiting;
        Page current = page();
        if (current != null) current.build();
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF0B1016);
        g.m_280509_(0, 0, 116, f_96544_, 0xFF131E28);
        Page current = page();
        text(g, current == null ? "电脑桌面" : current.title(), 126, 18, 500, TEXT);
        text(g, waiting ? "正在处理…" : status, 126, 40, 500, waiting ? MUTED : GOLD);
        if (current != null) {
            current.backdrop(g);
            current.draw(g);
        } else {
            int y = 72;
            for (Entry e : PAGES.values()) { text(g, e.title() + " · " + e.subtitle(), 126, y, 500, TEXT); y += 18; }
            text(g, "世界纪事 · 自愿公开的成果", 126, y, 500, TEXT);
            text(g, "个人履历 · 称号与档案", 126, y + 18, 500, TEXT);
            text(g, "集团管理 · 集团工作区", 126, y + 36, 500, TEXT);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override public void m_86600_() {
        if (waiting && System.currentTimeMillis() - sentAt > TIMEOUT_MS) { waiting = false; status("服务器未响应，请重试"); rebuild(); }
        Page current = page();
        if (current != null) current.tick();
    }

    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        Page current = page();
        if (current == null) return super.m_6050_(mouseX, mouseY, delta);
        current.scroll(delta);
        return true;
    }

    @Override public void m_7379_() {
        closeAll();
        super.m_7379_();
    }
}
