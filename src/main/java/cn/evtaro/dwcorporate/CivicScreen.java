/*
 * Shows a phone-style panel for the player's own record and a shared chronicle, driven entirely by
 * JSON that the server returns. Every button goes through send, which allows only one request at a
 * time and tags it with a random id. receive accepts only the reply carrying that id and replaces
 * the whole data object on success. build and draw both read that data and branch the same way:
 * profile section, a selected event's detail, or a paged event list. The periodic override clears
 * a request that never gets a reply, so the buttons come back.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class CivicScreen extends PanelScreen {
    /**
     * Starts as an empty object, so every lookup made before the first reply reads from empty JSON
     * rather than null.
     */
    JsonObject data = new JsonObject();
    /**
     * A non-empty waiting holds the id of the one request in flight; selected holds an event id
     * from the current page; confirmation is the key that a second click must match.
     */
    String section = "profile", waiting = "", selected = "", confirmation = "";
    long sent;
    long confirmUntil;
    int page;

    CivicScreen(Screen parent) { super("履历与世界纪事", 640, 500, parent, true, false); }

    static void open(Screen parent) {
        CivicScreen screen = new CivicScreen(parent);
        Minecraft.m_91087_().m_91152_(screen);
        // The first view request goes out only after the screen has been made current.
        screen.send("view", new JsonObject());
    }

    // Walks up the panel parent chain (bounded) to find an open civic screen.
    static CivicScreen active(Screen screen) {
        for (int depth = 0; depth < 12 && screen instanceof PanelScreen panel; depth++, screen = panel.parent) {
            if (panel instanceof CivicScreen civic) return civic;
        }
        return null;
    }

    void send(String action, JsonObject payload) {
        // A second action made while a request is pending is dropped silently, not queued; the
        // buttons are also disabled in that state.
        if (!waiting.isEmpty()) return;
        payload.addProperty("section", section);
        payload.addProperty("page", page);
        payload.addProperty("revision", ComputerScreen.n(data, "revision"));
        // The fresh id is both the in-flight marker and the value receive matches against
        // requestId.
        waiting = UUID.randomUUID().toString();
        sent = System.currentTimeMillis();
        CorporateMod.CHANNEL.sendToServer(new CivicPackets.Request(waiting, action, payload.toString()));
        status = "读取真实履历…";
        m_232761_();
    }

    void receive(JsonObject response) {
        // A reply whose id does not match is ignored, including a late reply after the timeout has
        // already cleared waiting.
        if (!ComputerScreen.s(response, "requestId").equals(waiting)) return;
        waiting = "";
        status = ComputerScreen.s(response, "message");
        // On failure the old data stays in place and only the status message changes; on success
        // the page comes from the server, not from the local counter.
        if (ComputerScreen.flag(response, "okay")) {
            data = response;
            page = (int) ComputerScreen.n(data, "page");
        }
        m_232761_();
    }

    // Requires a second click with the same key within 15 seconds.
    boolean confirm(String key) {
        long now = System.currentTimeMillis();
        // The key a caller passes includes the current state, so a state change between clicks
        // yields a new key. For example, a first click with "privacy:false" at time t sets the
        // deadline to t+15000. A second click with that key before then returns true and clears
        // the pending key. Any other key restarts the wait.
        if (confirmation.equals(key) && now < confirmUntil) {
            confirmation = "";
            return true;
        }
        confirmation = key;
        confirmUntil = now + 15000L;
        status = "再次点击确认公开范围，可随时撤回";
        return false;
    }

    void equip(boolean title) {
        JsonObject payload = new JsonObject();
        // Both fields are always sent: the one being cycled takes its next value from
        // CivicPresentation.next, and the other resends its current value.
        payload.addProperty("title", title ? CivicPresentation.next(data, true) : ComputerScreen.s(data, "title"));
        payload.addProperty("style", title ? ComputerScreen.s(data, "style") : CivicPresentation.next(data, false));
        send("equip", payload);
    }

    void section(String value) {
        section = value;
        // Page and selection are reset because both belong to the previous section's list.
        page = 0;
        selected = "";
        send("view", new JsonObject());
    }

    /**
     * Searches only the events of the page currently loaded; if the id is not there, it returns a
     * new empty object, never null.
     */
    JsonObject row() {
        for (JsonElement element : ComputerScreen.array(data, "events")) {
            JsonObject value = element.getAsJsonObject();
            if (ComputerScreen.s(value, "id").equals(selected)) return value;
        }
        return new JsonObject();
    }

    @Override
    void build() {
        phoneNav();
        button(18, 70, 62, 23, "档案", () -> section("profile"), waiting.isEmpty());
        button(85, 70, 65, 23, "纪事", () -> section("chronicle"), waiting.isEmpty());
        button(156, 70, 66, 23, "规则", () -> f_96541_.m_91152_(new TextReportScreen(this, "履历规则与隐私",
                "真实结案才产生履历；不采集移动、击杀或在线打卡。集团任务、实际物资交付、政府委托和私人协作各自记录。\n\n"
                + "同类、同合作方72小时内只计一次装饰进度，重复结算不重复记录。未满一分钟的私人协作保留结果但不计装饰进度；私人协作双向互换同样限频。无可信困境识别，因此私人记录不计入稀有称号的五次公共贡献要求。\n\n"
                + "一次有效贡献：初见者 / 余烬配色；三次：同行者 / 翡翠配色；八次且至少五次非私人协作：秩序守望 / 冰蓝配色。无需连续签到，不清档、不改变生命、伤害、工资、资产或权限。\n\n"
                + "称号和档案配色在本页实际装备与展示。个人卡片默认隐藏；只有允许公开的单条成果经本人主动选中，才可进入世界纪事。关闭公开卡片会隐藏全部纪事，撤下单条也会即时生效。公开仅含本人、成果类别与日期，不含合同标题、金额、精确时刻、坐标或他人身份。私人救援不可刊登。\n\n"
                + "从这版开始可靠记录新结案，不猜测缺少证据的旧成果；原任务、货物及奖励记录保持。")));
        if (section.equals("profile")) {
            button(18, 169, 204, 24, "称号 · " + CivicPresentation.title(ComputerScreen.s(data, "title")), () -> equip(true), waiting.isEmpty());
            button(18, 199, 204, 24, "配色 · " + CivicPresentation.style(ComputerScreen.s(data, "style")), () -> equip(false), waiting.isEmpty());
            button(18, 229, 204, 24, ComputerScreen.flag(data, "visible") ? "公开卡片 · 点击隐藏" : "私人卡片 · 自愿公开", () -> {
                if (confirm("privacy:" + ComputerScreen.flag(data, "visible"))) {
                    JsonObject payload = new JsonObject();
                    // Sends the opposite of the current visibility as 0 or 1; this runs only after
                    // confirm has seen two matching clicks.
                    payload.addProperty("visible", ComputerScreen.flag(data, "visible") ? 0 : 1);
                    send("privacy", payload);
                }
            }, waiting.isEmpty());
            button(18, 274, 204, 26, "查看真实结案 / 选择刊登", () -> section("history"), waiting.isEmpty());
            button(18, 310, 204, 23, "刷新档案", () -> send("view", new JsonObject()), waiting.isEmpty());
            return;
        }
        if (!selected.isEmpty()) {
            button(18, 102, 204, 23, "返回记录列表", () -> { selected = ""; m_232761_(); });
            JsonObject event = row();
            // Publishing is offered only outside the chronicle, and only for events the server
            // marks publicAllowed.
            if (!section.equals("chronicle") && ComputerScreen.flag(event, "publicAllowed")) {
                button(18, 305, 204, 27, ComputerScreen.flag(event, "published") ? "撤下此条纪事" : "自愿刊登此条摘要", () -> {
                    // The key includes the event id and its published state, so a pending
                    // confirmation for one row cannot confirm another.
                    if (confirm("publish:" + selected + ComputerScreen.flag(event, "published"))) {
                        JsonObject payload = new JsonObject();
                        payload.addProperty("id", selected);
                        payload.addProperty("visible", ComputerScreen.flag(event, "published") ? 0 : 1);
                        send("publish", payload);
                    }
                }, waiting.isEmpty());
            }
            return;
        }
        JsonArray events = ComputerScreen.array(data, "events");
        for (int index = 0; index < events.size(); index++) {
            JsonObject event = events.get(index).getAsJsonObject();
            String prefix = section.equals("chronicle") ? ComputerScreen.s(event, "player") + " · " : "";
            // Rows are placed 26 pixels apart starting at y=103; each lambda captures its own
            // event, so the click selects that row's id.
            button(18, 103 + index * 26, 204, 23, prefix + CivicPresentation.kind(ComputerScreen.s(event, "kind")), () -> {
                selected = ComputerScreen.s(event, "id");
                m_232761_();
            });
        }
        button(18, 325, 64, 23, "上一页", () -> { page--; send("view", new JsonObject()); }, waiting.isEmpty() && page > 0);
        // Next is enabled while page+1 < pages. With pages=3, page 1 can go forward, but page 2
        // cannot.
        button(158, 325, 64, 23, "下一页", () -> { page++; send("view", new JsonObject()); }, waiting.isEmpty() && page + 1 < ComputerScreen.n(data, "pages"));
    }

    @Override
    void draw(GuiGraphics graphics) {
        phoneHeader(graphics, "履历与世界纪事", "真实贡献 · 自愿展示 · 无数值加成");
        phoneStatus(graphics);
        if (section.equals("profile")) {
            int accent = CivicPresentation.color(ComputerScreen.s(data, "style"));
            graphics.m_280509_(18, 105, 22, 157, accent);
            text(graphics, ComputerScreen.s(data, "self"), 30, 107, 190, accent);
            text(graphics, CivicPresentation.title(ComputerScreen.s(data, "title")), 30, 125, 190, INK);
            JsonObject counts = ComputerScreen.obj(data, "counts");
            text(graphics, "项目 " + ComputerScreen.n(counts, "PROJECT") + " / 交付 " + ComputerScreen.n(counts, "LOGISTICS") + " / 委托 " + ComputerScreen.n(counts, "COMMISSION") + " / 协作 " + ComputerScreen.n(counts, "RESCUE"), 30, 145, 190, MUTED);
        } else if (!selected.isEmpty()) {
            wrap(graphics, CivicPresentation.detail(row(), section.equals("chronicle")), 18, 144, 204, 10, INK);
        } else {
            if (ComputerScreen.array(data, "events").isEmpty()) {
                empty(graphics, 18, 113, 204, 184, "archive", "行动会留下记录", "这里没有虚构历史，也不自动公开私人合同。");
            }
            // page + 1 is added as numbers before the string joins, and Math.max keeps the total
            // at least 1. So page=0 with pages=0 shows "1 / 1".
            text(graphics, page + 1 + " / " + Math.max(1L, ComputerScreen.n(data, "pages")), 89, 331, 64, MUTED);
        }
    }

    @Override
    public void m_86600_() {
        // Gives up on an unanswered request after 12 seconds.
        if (!waiting.isEmpty() && System.currentTimeMillis() - sent > 12000L) {
            // Clearing waiting re-enables the buttons, and any late reply is then discarded by
            // receive.
            waiting = "";
            status = "回执未收到，请刷新核对";
            m_232761_();
        }
    }
}
