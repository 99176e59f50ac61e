/*
 * Shows a read-only, paged list of one company's cash journal entries fetched from the server.
 * Each request carries a fresh random id, and receive accepts only a reply whose token, company
 * and id all match, so stale replies are ignored. Paging keeps a stack of earlier cursors, with 0
 * standing for the newest page. Widgets are rebuilt after every state change, so button enablement
 * follows the busy flag. A tick timeout releases a request that gets no reply within 8 seconds.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.TerminalPanelExtensions;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Read-only view of a company's cash journal, fetched page by page from the server. */
public final class CorporateCashJournalScreen extends Screen implements TerminalPanelExtensions.Carrier {
    private static final int TEXT = -1511952;
    private static final int MUTED = -5785918;
    private static final int GREEN = -7942227;
    private static final int RED = -1794667;
    /**
     * The zone is fixed, so row times read the same whatever the client's own zone is.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("MM-dd HH:mm:ss").withZone(ZoneId.of("Asia/Shanghai"));
    private final CorporateScreen parent;
    private final String token;
    private final String company;
    /**
     * One of "all", "income" or "expense", sent unchanged as a field of every request.
     */
    private String filter = "all";
    /**
     * Id of the outstanding request, or empty when none is outstanding; clearing it makes receive
     * drop any late reply.
     */
    private String pending = "";
    private String status = "";
    /**
     * The value sent as the page cursor; 0 requests the newest page.
     */
    private long cursor;
    private long sentAt;
    private boolean busy;
    private JsonObject data = new JsonObject();
    /**
     * Cursors of newer pages, most recent on top; its size plus one is the page number shown.
     */
    private final Deque<Long> previous = new ArrayDeque<>();
    private int left;
    private int top;
    private int width;
    private int height;
    private int bodyY;
    private int bodyHeight;
    private int scroll;
    private int visible;

    CorporateCashJournalScreen(CorporateScreen parent, String token, String company) {
        super(Component.m_237113_("集团公账流水"));
        this.parent = parent;
        this.token = token;
        this.company = company;
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive()
                ? object.get(key).getAsString() : "";
    }

    private static long number(JsonObject object, String key) {
        // A missing key gives 0, which later reads as no direction, no coverage start or the epoch
        // time.
        return object.has(key) ? object.get(key).getAsLong() : 0L;
    }

    private static boolean flag(JsonObject object, String key) {
        // Unlike the client-side check, this does not test for a primitive first.
        return object.has(key) && object.get(key).getAsBoolean();
    }

    private JsonArray rows() {
        return data.has("rows") ? data.getAsJsonArray("rows") : new JsonArray();
    }

    void refresh() { request(cursor); }

    /**
     * Ignored while busy, so only one request is ever outstanding. Data and scroll are cleared
     * first, so old rows never show beside a new status.
     */
    private void request(long cursor) {
        if (busy) return;
        this.cursor = cursor;
        busy = true;
        pending = UUID.randomUUID().toString();
        sentAt = System.currentTimeMillis();
        data = new JsonObject();
        scroll = 0;
        status = "正在读取真实流水…";
        CorporateMod.CHANNEL.sendToServer(new CorporatePackets.Action(token, false,
                company, 0L, new CorporateService.Request("finance_journal", filter,
                "", this.cursor, 0, 0, 0, 0L, "", pending)));
        m_232761_();
    }

    /**
     * A reply fails the match when it answers a request that was superseded or timed out, or when
     * it belongs to another company. On failure the page history is dropped and the cursor reset,
     * so the next refresh starts at the newest page.
     */
    void receive(CorporatePackets.View view, JsonObject object) {
        if (!view.token().equals(token) || !company.equals(text(object, "company"))
                || !pending.equals(text(object, "requestId"))) return;
        busy = false;
        pending = "";
        scroll = 0;
        if (flag(object, "ok")) {
            data = object.getAsJsonObject("data");
            status = "仅查询，不改变集团余额";
        } else {
            data = new JsonObject();
            status = text(object, "error");
            previous.clear();
            cursor = 0L;
        }
        m_232761_();
    }

    /**
     * Stored cursors belong to the old filter, so the history is cleared and paging restarts at
     * the newest page.
     */
    private void changeFilter(String filter) {
        if (busy) return;
        this.filter = filter;
        previous.clear();
        data = new JsonObject();
        scroll = 0;
        request(0L);
    }

    /**
     * Example: on the newest page (cursor 0) with nextBefore 5000, 0 is pushed and 5000 requested;
     * backPage later pops 0 to return.
     */
    private void next() {
        if (busy || !flag(data, "hasMore")) return;
        previous.push(cursor);
        request(number(data, "nextBefore"));
    }

    private void backPage() {
        if (busy || previous.isEmpty()) return;
        request(previous.pop());
    }

    private void button(String label, int x, int y, int buttonWidth,
            Runnable runnable, boolean active) {
        Button button = TerminalButton.from(Button.m_253074_(Component.m_237113_(label),
                (Button ignored) -> runnable.run()).m_252987_(x, y, buttonWidth, 20));
        // The active flag only greys the button; the handlers below still check busy themselves.
        button.f_93623_ = active;
        m_142416_(button);
    }

    @Override
    protected void m_7856_() {
        // Example: a 300 by 250 window gives a 280 by 230 panel at left 10, top 10. Since 280 is
        // under 380 the inset is 24, so bodyHeight is max(36, 230 - 146 - 24) = 60 and visible is
        // 1.
        width = Math.min(720, Math.max(220, f_96543_ - 20));
        height = Math.min(440, Math.max(150, f_96544_ - 20));
        left = (f_96543_ - width) / 2;
        top = (f_96544_ - height) / 2;
        // On narrow panels the refresh and back buttons and the body move down 24 pixels to stay
        // clear of the filter buttons, which span left+12 to left+188.
        int inset = width < 380 ? 24 : 0;
        bodyY = top + 89 + inset;
        bodyHeight = Math.max(36, height - 146 - inset);
        visible = Math.max(1, bodyHeight / 48);
        // Scroll is clamped again because a resize can change visible while the row count stays
        // the same.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows().size() - visible)));
        String[] keys = {"all", "income", "expense"};
        String[] labels = {"全部", "收入", "支出"};
        for (int index = 0; index < 3; index++) {
            String key = keys[index];
            button((filter.equals(key) ? "• " : "") + labels[index],
                    left + 12 + index * 60, top + 31, 56,
                    () -> changeFilter(key), !busy);
        }
        button("刷新", left + width - 116, top + 31 + inset, 48, () -> {
            previous.clear();
            request(0L);
        }, !busy);
        button("返回", left + width - 62, top + 31 + inset, 48,
                this::m_7379_, true);
        // Each detail button captures its own row; scrolling rebuilds the widgets, so the buttons
        // stay aligned with the rows drawn at 48-pixel steps.
        for (int index = 0; index < visible && scroll + index < rows().size(); index++) {
            JsonObject row = rows().get(scroll + index).getAsJsonObject();
            button("详情", left + width - 61, bodyY + index * 48 + 3, 47,
                    () -> detail(row), !busy);
        }
        button("较新页", left + 12, top + height - 45, 68,
                this::backPage, !busy && !previous.isEmpty());
        button("更早页", left + 86, top + height - 45, 68,
                this::next, !busy && flag(data, "hasMore"));
    }

    /**
     * The full record opens in a report screen that has this screen as its parent; the earlier
     * balance is shown only when balanceBeforeKnown is true.
     */
    private void detail(JsonObject object) {
        String time = Instant.ofEpochMilli(number(object, "time"))
                .atZone(ZoneId.of("Asia/Shanghai"))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String report = "流水 #" + number(object, "id") + "\n时间：" + time
                + "（上海）\n类型：" + text(object, "type") + "\n金额："
                + text(object, "amount") + " CR\n来源：" + text(object, "from")
                + "\n去向：" + text(object, "to") + "\n余额："
                + (flag(object, "balanceBeforeKnown") ? text(object, "balanceBefore")
                : "无可靠前值") + " → " + text(object, "balanceAfter") + " CR\n\n"
                + "业务摘要（原文）：\n" + text(object, "reason")
                + "\n\n对方未记录时不按时间邻近猜测交易对手。";
        f_96541_.m_91152_(new TextReportScreen(this, "公账流水详情", report));
    }

    private void line(GuiGraphics graphics, String text, int x, int y,
            int color, int maxWidth) {
        // Text wider than maxWidth is cut to maxWidth - 12 (at least 1) plus an ellipsis, leaving
        // room for the ellipsis.
        String shown = text == null ? "" : text;
        if (f_96547_.m_92895_(shown) > maxWidth) {
            shown = f_96547_.m_92834_(shown, Math.max(1, maxWidth - 12)) + "…";
        }
        graphics.m_280056_(f_96547_, shown, x, y, color, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, -1206378457);
        graphics.m_280509_(left, top, left + width, top + height, -15325648);
        line(graphics, company + " · 公账收入与支出", left + 12, top + 12,
                TEXT, width - 24);
        line(graphics, "现存记录起点："
                + (number(data, "coverageFirstTime") > 0L
                ? DATE.format(Instant.ofEpochMilli(number(data, "coverageFirstTime")))
                + "（上海）" : "暂无记录") + " · 更早缺失明细不补造",
                left + 12, bodyY - 30, MUTED, width - 24);
        line(graphics, "来源/去向以原记录为准；未知对方标为“未记录”",
                left + 12, bodyY - 16, MUTED, width - 24);
        for (int index = 0; index < visible && scroll + index < rows().size(); index++) {
            JsonObject row = rows().get(scroll + index).getAsJsonObject();
            int rowY = bodyY + index * 48;
            graphics.m_280509_(left + 8, rowY, left + width - 8,
                    rowY + 44, -14666688);
            // Only a positive direction draws green; zero, a negative value or a missing value
            // draws red.
            int color = number(row, "direction") > 0 ? GREEN : RED;
            line(graphics, text(row, "type") + " " + text(row, "amount")
                    + " CR · " + DATE.format(Instant.ofEpochMilli(number(row, "time"))),
                    left + 13, rowY + 5, color, width - 88);
            line(graphics, text(row, "reason"), left + 13, rowY + 18,
                    TEXT, width - 88);
            line(graphics, "余额 " + (flag(row, "balanceBeforeKnown")
                    ? text(row, "balanceBefore") : "未知") + " → "
                    + text(row, "balanceAfter") + " CR", left + 13, rowY + 31,
                    MUTED, width - 28);
        }
        if (rows().isEmpty()) {
            line(graphics, busy ? "正在读取…" : "暂无符合筛选的原始流水",
                    left + 14, bodyY + 10, MUTED, width - 28);
        }
        line(graphics, "第 " + (previous.size() + 1) + " 页 · 本页 "
                        + rows().size() + " 条" + (rows().size() > visible ? " · 滚轮查看" : ""),
                left + 165, top + height - 39, MUTED, width - 177);
        line(graphics, status, left + 12, top + height - 16, MUTED, width - 24);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Only wheel movement over the body scrolls, one row per notch, with delta < 0 moving
        // down. Example: with 5 rows and 2 visible, scroll stays within 0 to 3.
        if (mouseY >= bodyY && mouseY < bodyY + bodyHeight) {
            scroll = Math.max(0, Math.min(Math.max(0, rows().size() - visible),
                    scroll + (delta < 0 ? 1 : -1)));
            m_232761_();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_86600_() {
        // After 8 seconds the request is abandoned and pending is cleared, so a reply that arrives
        // later fails the id match in receive.
        if (busy && System.currentTimeMillis() - sentAt > 8000L) {
            busy = false;
            pending = "";
            status = "查询未返回，可刷新重试；没有执行资金操作";
            m_232761_();
        }
    }

    @Override
    public void m_7379_() {
        // Clearing pending makes any reply still in flight fail the id match.
        pending = "";
        data = new JsonObject();
        f_96541_.m_91152_(parent);
    }

    @Override public boolean m_7043_() { return false; }

    // A detail opened from here keeps the company, the workspace frame and its sidebar.
    @Override public TerminalPanelExtensions.Frame terminalFrame() { return parent.terminalFrame(); }
    @Override public String terminalCompany() { return company; }
    @Override public boolean terminalReadableBody() { return false; }
    @Override public Screen terminalParent() { return parent; }
    @Override public TerminalPanelExtensions.WorkspaceNavigation terminalNavigation() { return parent; }
    @Override public String terminalSelection() { return "财务"; }
}
