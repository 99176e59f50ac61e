/*
 * Drives a computer-terminal page with two sections, the player's own record (profile) and the
 * public chronicle, plus a local rules text view. open, switchTo, paging and the action buttons
 * all go through send, which tags each request with the current section, page and last known
 * revision. update adopts a reply only when its okay flag is set. build, backdrop and draw all
 * read the shared data, section, page, selected and rules state. A local change therefore shows
 * only after c.rebuild or a fresh request.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;
import cn.evtaro.deadworldeconomy.ComputerUi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class CivicComputerPage implements ComputerScreen.Page {
    final ComputerScreen c;
    /**
     * Starts as an empty object so build and draw can run before the first reply arrives.
     */
    JsonObject data = new JsonObject();
    String section = "profile";
    /**
     * Id of the event shown in the detail panel; an empty string matches no row, so row() yields
     * an empty object.
     */
    String selected = "";
    int page;
    int scroll;
    boolean rules;
    CivicComputerPage(ComputerScreen c, boolean chronicle) {
        this.c = c;
        if (chronicle) {
            section = "chronicle";
        }
    }
    public String title() {
        return "幸存者履历 / 世界纪事";
    }
    /**
     * Adds its fields to the caller's payload object; the revision echoes the one from the last
     * accepted reply.
     */
    void send(String action, JsonObject payload) {
        payload.addProperty("section", section);
        payload.addProperty("page", page);
        payload.addProperty("revision", ComputerScreen.n(data, "revision"));
        c.request("civic", action, payload);
    }
    public void open() {
        send("view", new JsonObject());
    }
    public void update() {
        // A reply without okay is ignored, keeping the previous data, page and selection.
        if (ComputerScreen.flag(c.data, "okay")) {
            data = c.data;
            // The page comes back from the reply rather than staying as requested, so the server's
            // page number wins.
            page = (int) ComputerScreen.n(data, "page");
            // When the selection matches no listed event, for example after paging or switching
            // section, the first event becomes selected.
            if (row().size() == 0 && ComputerScreen.array(data, "events").size() > 0) {
                selected = ComputerScreen.s(
                        ComputerScreen.array(data, "events").get(0).getAsJsonObject(),
                        "id");
            }
        }
    }
    /**
     * Linear scan by id; never returns null, so callers can read fields from the result directly.
     */
    JsonObject row() {
        for (JsonElement element : ComputerScreen.array(data, "events")) {
            if (ComputerScreen.s(element.getAsJsonObject(), "id").equals(selected)) {
                return element.getAsJsonObject();
            }
        }
        return new JsonObject();
    }
    /**
     * Clears the rules view, selection, scroll and page before requesting, so the new section
     * starts on page 0 with a fresh selection.
     */
    void switchTo(String value) {
        section = value;
        rules = false;
        selected = "";
        scroll = 0;
        page = 0;
        open();
    }
    public void build() {
        c.choice(126, 68, 118, "个人履历", section.equals("profile") && !rules, () -> switchTo("profile"));
        c.choice(250, 68, 118, "世界纪事", section.equals("chronicle") && !rules, () -> switchTo("chronicle"));
        // Toggling rules only rebuilds locally and sends no request.
        c.button(376, 68, 118, rules ? "返回档案" : "规则与隐私", true, () -> {
            rules = !rules;
            scroll = 0;
            c.rebuild();
        });
        c.button(506, 68, 118, "刷新真实记录", true, this::open);
        // The rules view keeps only the four top buttons.
        if (rules) {
            return;
        }
        if (section.equals("profile")) {
            c.button(424, 112, 192, "称号 · " + CivicPresentation.title(ComputerScreen.s(data, "title")), true, () -> equip(true));
            c.button(424, 144, 192, "档案配色 · " + CivicPresentation.style(ComputerScreen.s(data, "style")), true, () -> equip(false));
            c.button(
                    424,
                    176,
                    192,
                    ComputerScreen.flag(data, "visible") ? "公开卡片 · 点击隐藏" : "私人卡片 · 自愿公开",
                    true,
                    () -> {
                        // Sends only when c.confirm returns true; the key includes the current
                        // visibility, and the payload asks for the opposite (0 hides, 1 shows).
                        if (c.confirm(
                                "civicPrivacy:" + ComputerScreen.flag(data, "visible"),
                                "只有主动选中的允许公开成果才会刊登，随时可隐藏")) {
                            JsonObject payload = new JsonObject();
                            payload.addProperty(
                                    "visible",
                                    ComputerScreen.flag(data, "visible") ? 0 : 1);
                            send("privacy", payload);
                        }
                    });
        }
        JsonArray rows = ComputerScreen.array(data, "events");
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            c.row(
                    126,
                    (section.equals("profile") ? 218 : 104) + i * 25,
                    226,
                    (section.equals("chronicle")
                                    ? ComputerScreen.s(row, "player") + " · "
                                    : "")
                            + CivicPresentation.kind(ComputerScreen.s(row, "kind")),
                    ComputerScreen.s(row, "id").equals(selected),
                    () -> {
                        selected = ComputerScreen.s(row, "id");
                        c.rebuild();
                    });
            // The profile lists at most three rows so they fit inside its lower-left panel, which
            // spans y 210 to 309.
            if (section.equals("profile") && i == 2) {
                break;
            }
        }
        c.button(126, 315, 76, "上一页", page > 0, () -> {
            page--;
            // Clearing the selection lets update pick the first event of the new page.
            selected = "";
            open();
        });
        c.button(
                276,
                315,
                76,
                "下一页",
                page + 1 < ComputerScreen.n(data, "pages"),
                () -> {
                    page++;
                    selected = "";
                    open();
                });
        JsonObject current = row();
        // current is captured when build runs, so the publish toggle acts on the row selected at
        // that build.
        if (section.equals("profile") && ComputerScreen.flag(current, "publicAllowed")) {
            c.button(
                    368,
                    315,
                    248,
                    ComputerScreen.flag(current, "published")
                            ? "撤下此条纪事"
                            : "自愿刊登此条成果摘要",
                    true,
                    () -> {
                        if (c.confirm(
                                "civicPublish:"
                                        + selected
                                        + ComputerScreen.flag(current, "published"),
                                "只展示本人、类别与日期，不公布合同正文或其他参与者")) {
                            JsonObject payload = new JsonObject();
                            payload.addProperty("id", selected);
                            payload.addProperty(
                                    "visible",
                                    ComputerScreen.flag(current, "published") ? 0 : 1);
                            send("publish", payload);
                        }
                    });
        }
    }
    /**
     * Cycles one attribute and resends the other unchanged: true advances the title and keeps the
     * style, false keeps the title and advances the style.
     */
    void equip(boolean title) {
        JsonObject payload = new JsonObject();
        payload.addProperty(
                "title",
                title ? CivicPresentation.next(data, true) : ComputerScreen.s(data, "title"));
        payload.addProperty(
                "style",
                title ? ComputerScreen.s(data, "style") : CivicPresentation.next(data, false));
        send("equip", payload);
    }
    /**
     * Panel rectangles match the layout used by build and draw for each view.
     */
    public void backdrop(GuiGraphics graphics) {
        if (rules) {
            c.panel(graphics, 122, 98, 506, 242);
        } else if (section.equals("profile")) {
            c.panel(graphics, 122, 98, 292, 107);
            c.panel(graphics, 417, 98, 211, 107);
            c.panel(graphics, 122, 210, 232, 99);
            c.panel(graphics, 361, 210, 267, 99);
        } else {
            c.panel(graphics, 122, 98, 232, 211);
            c.panel(graphics, 361, 98, 267, 211);
        }
    }
    public void scroll(double amount) {
        if (rules) {
            // Each wheel step moves three lines; a positive amount scrolls back and stops at 0,
            // and draw applies the upper bound.
            scroll = Math.max(0, scroll + (amount > 0 ? -3 : 3));
        }
    }
    public void draw(GuiGraphics graphics) {
        if (rules) {
            List<FormattedCharSequence> lines = c.font()
                    .m_92923_(Component.m_237113_(
                            "真实结案才产生履历；不采集移动、击杀或在线打卡。"
                                    + "集团任务、实际物资交付、政府委托和私人协作各自记录。\n\n"
                                    + "同类、同合作方72小时内只计一次装饰进度，重复结算不重复记录。"
                                    + "未满一分钟的私人协作保留结果但不计装饰进度；私人协作双向互换同样限频。"
                                    + "无可信困境识别，因此私人记录不计入稀有称号的五次公共贡献要求。\n\n"
                                    + "一次有效贡献：初见者 / 余烬配色；三次：同行者 / 翡翠配色；"
                                    + "八次且至少五次非私人协作：秩序守望 / 冰蓝配色。无需连续签到，不清档、不改变生命、伤害、工资、资产或权限。\n\n"
                                    + "称号和档案配色在本页实际装备与展示。个人卡片默认隐藏；只有允许公开的单条成果经本人主动选中，"
                                    + "才可进入世界纪事。关闭公开卡片会隐藏全部纪事，撤下单条也会即时生效。"
                                    + "公开仅含本人、成果类别与日期，不含合同标题、金额、精确时刻、坐标或他人身份。"
                                    + "私人救援不可刊登。\n\n"
                                    + "从这版开始可靠记录新结案，不猜测缺少证据的旧成果；原任务、货物及奖励记录保持。"),
                            475);
            // Clamps so the last page of the text fills all 12 visible lines; 20 wrapped lines
            // allow scroll 0 to 8.
            scroll = Math.min(scroll, Math.max(0, lines.size() - 12));
            // The min covers texts shorter than 12 lines, which then draw without reading past the
            // end.
            for (int i = 0; i < Math.min(12, lines.size() - scroll); i++) {
                graphics.m_280648_(
                        c.font(),
                        lines.get(i + scroll),
                        134,
                        108 + i * 17,
                        ComputerScreen.TEXT);
            }
            // Shows the first visible line as a one-based position out of the total wrapped lines.
            c.text(
                    graphics,
                    "滚轮阅读 · " + (scroll + 1) + " / " + lines.size(),
                    134,
                    321,
                    475,
                    ComputerScreen.MUTED);
            return;
        }
        if (section.equals("profile")) {
            int style = CivicPresentation.color(ComputerScreen.s(data, "style"));
            graphics.m_280509_(134, 110, 138, 191, style);
            ComputerUi.heading(c, graphics, ComputerScreen.s(data, "self"), 151, 113, 245, style);
            c.text(
                    graphics,
                    CivicPresentation.title(ComputerScreen.s(data, "title")),
                    151,
                    140,
                    245,
                    ComputerScreen.TEXT);
            JsonObject counts = ComputerScreen.obj(data, "counts");
            c.text(
                    graphics,
                    "项目 "
                            + ComputerScreen.n(counts, "PROJECT")
                            + "   交付 "
                            + ComputerScreen.n(counts, "LOGISTICS")
                            + "   委托 "
                            + ComputerScreen.n(counts, "COMMISSION")
                            + "   协作 "
                            + ComputerScreen.n(counts, "RESCUE"),
                    151,
                    164,
                    249,
                    ComputerScreen.MUTED);
            c.text(
                    graphics,
                    ComputerScreen.flag(data, "visible")
                            ? "公开卡片 · 逐条选择刊登"
                            : "私人档案 · 尚未公开",
                    151,
                    183,
                    245,
                    ComputerScreen.MUTED);
        }
        // Detail for the selected row; with no selection it gets an empty object.
        c.wrap(
                graphics,
                CivicPresentation.detail(row(), section.equals("chronicle")),
                371,
                section.equals("profile") ? 219 : 113,
                249,
                section.equals("profile") ? 5 : 10,
                ComputerScreen.TEXT);
        // Math.max keeps an empty result reading 1 / 1 instead of 1 / 0.
        c.text(
                graphics,
                (page + 1)
                        + " / "
                        + Math.max(1, ComputerScreen.n(data, "pages")),
                206,
                321,
                64,
                ComputerScreen.MUTED);
        // Placeholder drawn over the list area when the reply carries no events.
        if (ComputerScreen.array(data, "events").isEmpty()) {
            c.empty(
                    graphics,
                    131,
                    section.equals("profile") ? 222 : 113,
                    215,
                    section.equals("profile") ? 78 : 160,
                    "archive",
                    "记录由真实行动开始",
                    section.equals("profile")
                            ? "完成业务后保留凭证"
                            : "这里仅展示本人主动公开的成果");
        }
    }
}
