/*
 * A read-only screen that wraps a heading and body text into lines and shows them one page at a
 * time, with phone and desktop layouts. build re-wraps the body and clamps the page, and draw
 * renders the current slice. Buttons, the mouse wheel and the paging keys all change page and then
 * call m_232761_ to rebuild. While the screen is open it keeps its parent screen fresh: m_86600_
 * refreshes a mailbox, chat, task or jobs parent every five seconds, and receive passes matching
 * view packets to that parent. If the packet changes what the parent is showing, receive reopens
 * the parent.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.TerminalUi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class TextReportScreen extends PanelScreen {
    /**
     * Null arguments become a default heading and an empty body, so later code never checks for
     * null.
     */
    private final String heading, body;
    /**
     * Wrapped display lines, rebuilt from body on every build.
     */
    private final List<String> lines = new ArrayList<>();
    private int page;

    public TextReportScreen(Screen parent, String heading, String body) {
        super(heading, 500, 504, parent, true);
        this.heading = Objects.toString(heading, "详情");
        this.body = Objects.toString(body, "");
    }

    private int pageSize() {
        // At least 1 so the page divisions in build, draw and m_6050_ never divide by zero.
        return Math.max(1, (isPhone() ? 266 : logicalHeight - 162) / lineHeight());
    }

    @Override
    void build() {
        lines.clear();
        // The -1 limit keeps trailing empty lines, and \R matches any line break. An empty body
        // therefore still yields one blank line.
        for (String source : body.split("\\R", -1)) {
            String remaining = source;
            if (remaining.isEmpty()) { lines.add(""); continue; }
            while (!remaining.isEmpty()) {
                String wrapped = f_96547_.m_92834_(remaining, isPhone() ? 196 : logicalWidth - 56);
                // Stops when m_92834_ returns nothing that fits, which would otherwise loop
                // forever without consuming text.
                if (wrapped.isEmpty()) break;
                lines.add(wrapped);
                remaining = remaining.substring(wrapped.length());
            }
        }
        // Keeps page valid after re-wrapping. For example, 25 lines with 10 per page allows pages
        // 0 to 2, so a stored page of 5 becomes 2.
        page = Math.max(0, Math.min(page, Math.max(0, (lines.size() - 1) / pageSize())));
        if (isPhone()) {
            phoneNav();
            // Each button changes page and rebuilds. The enable flags stop page from going below 0
            // or past the last line.
            button(18, 348, 60, 22, "上一页", () -> { page--; m_232761_(); },
                    page > 0);
            button(162, 348, 60, 22, "下一页", () -> { page++; m_232761_(); },
                    (page + 1) * pageSize() < lines.size());
            return;
        }
        button(16, logicalHeight - 68, 76, 25, "上一页", () -> { page--; m_232761_(); }, page > 0);
        button(logicalWidth - 92, logicalHeight - 68, 76, 25, "下一页",
                () -> { page++; m_232761_(); }, (page + 1) * pageSize() < lines.size());
    }

    @Override
    void draw(GuiGraphics graphics) {
        if (isPhone()) {
            phoneHeader(graphics, heading, "阅读详情 / READER");
            // A blank body shows an empty-state panel, and the single blank line drawn over it
            // adds nothing visible.
            if (body.isBlank()) empty(graphics, 18, 105, 204, 160, "mail", "暂无正文",
                    "这条记录没有附加文字内容。");
            for (int row = 0; row < pageSize() && page * pageSize() + row < lines.size(); row++)
                text(graphics, lines.get(page * pageSize() + row), 22,
                        70 + row * lineHeight(), 196, INK);
            TerminalUi.scroll(graphics, 219, 70, 266, page * pageSize(),
                    pageSize(), lines.size());
            // The page count is rounded up, so 25 lines at 10 per page shows 3, and an empty list
            // still shows 1.
            text(graphics, (page + 1) + " / " + Math.max(1, (lines.size() + pageSize() - 1) / pageSize()),
                    100, 355, 55, MUTED);
            return;
        }
        heading(graphics, heading, "只读档案 · 完整正文", contextCompany());
        TerminalUi.line(graphics, 16, 66, logicalWidth - 32);
        TerminalUi.scroll(graphics, logicalWidth - 24, 81, pageSize() * lineHeight(),
                page * pageSize(), pageSize(), lines.size());
        if (body.isBlank()) empty(graphics, 26, 82, logicalWidth - 56,
                Math.min(220, pageSize() * lineHeight()), "mail", "暂无正文", "这条记录没有附加文字内容。");
        for (int row = 0; row < pageSize() && page * pageSize() + row < lines.size(); row++)
            text(graphics, lines.get(page * pageSize() + row), 28, 81 + row * lineHeight(),
                    logicalWidth - 56, INK);
        text(graphics, "第 " + (page + 1) + " / "
                        + Math.max(1, (lines.size() + pageSize() - 1) / pageSize()) + " 页",
                logicalWidth / 2 - 65, logicalHeight - 60, 130, MUTED);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scroll) {
        // A positive scroll goes back one page and any other value goes forward, clamped to the
        // valid range.
        int next = Math.max(0, Math.min(Math.max(0, (lines.size() - 1) / pageSize()),
                page + (scroll > 0 ? -1 : 1)));
        // The event is consumed only when the page actually changes; otherwise it passes to the
        // superclass.
        if (scroll != 0 && next != page) { page = next; m_232761_(); return true; }
        return super.m_6050_(mouseX, mouseY, scroll);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Page Up / Page Down turn pages like the mouse wheel
        if (key == 266 || key == 267) {
            // Key 266 is sent as a positive scroll, which means the previous page.
            m_6050_(0, 0, key == 266 ? 1 : -1);
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    /**
     * Returns true when the packet belonged to the parent and was applied. It returns false for
     * another session's token, or when the JSON lacks the key marking that parent's view, so the
     * caller can handle it elsewhere.
     */
    boolean receive(CorporatePackets.View packet) {
        if (parent instanceof CorporateChatScreen chat
                && packet.mobile() && chat.token.equals(packet.token())) {
            if (!JsonParser.parseString(packet.json()).getAsJsonObject().has("chatView")) return false;
            // The sender and recipient are captured before update, so a change of conversation can
            // be detected afterwards.
            String sender = CorporateChatScreen.str(chat.data, "actor"),
                    recipient = chat.recipient;
            chat.update(packet);
            // If the chat became locked or now shows a different sender or recipient, this report
            // no longer matches it, so control returns to the chat.
            if (chat.locked() || !sender.equals(CorporateChatScreen.str(chat.data, "actor"))
                    || !recipient.equals(chat.recipient)) f_96541_.m_91152_(chat);
            return true;
        }
        if (parent instanceof TaskScreen task
                && task.mobile == packet.mobile() && task.token.equals(packet.token())) {
            if (!JsonParser.parseString(packet.json()).getAsJsonObject().has("taskLocked")) return false;
            // Captures the selection and access scope before update. If either changes, the task
            // screen is reopened in place of this report.
            long selected = task.selected;
            String scope = scope(task.data);
            task.update(packet);
            if (selected != task.selected || !scope.equals(scope(task.data))) f_96541_.m_91152_(task);
            return true;
        }
        if (parent instanceof CorporateJobsScreen jobs
                && jobs.mobile == packet.mobile() && jobs.token.equals(packet.token())) {
            if (!JsonParser.parseString(packet.json()).getAsJsonObject().has("jobApplications")) return false;
            long selected = jobs.selected;
            String scope = scope(jobs.data);
            jobs.update(packet);
            if (selected != jobs.selected || !scope.equals(scope(jobs.data))) f_96541_.m_91152_(jobs);
            return true;
        }
        return false;
    }

    /**
     * Builds a fingerprint of fixed access and identity keys separated by '|'. A missing key
     * appends "null", so its appearing or disappearing also counts as a change.
     */
    private String scope(JsonObject data) {
        StringBuilder result = new StringBuilder();
        for (String key : List.of("actor", "symbol", "accessCompany", "accessLocked", "taskCompany",
                "taskLocked", "rank", "governmentAccess", "canReviewJobs"))
            result.append(data.get(key)).append('|');
        return result.toString();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        long now = System.currentTimeMillis();
        // Only one branch can match the parent type. Each refreshes at most once per five seconds
        // measured from the parent's own refreshed time.
        if (parent instanceof CorporateMailboxScreen mailbox && now - mailbox.refreshed >= 5_000) {
            mailbox.refresh(false);
        } else if (parent instanceof CorporateChatScreen chat && now - chat.refreshed >= 5_000) {
            chat.refresh();
        } else if (parent instanceof TaskScreen task && now - task.refreshed >= 5_000) {
            task.refresh();
        } else if (parent instanceof CorporateJobsScreen jobs && now - jobs.refreshed >= 5_000) {
            jobs.refresh();
        }
    }
}
