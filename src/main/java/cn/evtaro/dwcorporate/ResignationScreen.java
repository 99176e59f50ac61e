/*
 * Shows a player's resignation panel for one group in a phone or desktop layout and sends the
 * resignation to the server. The screen keeps a private copy of the server's JSON view, and
 * allowed() reads its canResign flag to decide whether the reason field and an enabled button
 * appear. resign() needs two clicks with unchanged reason text, then sends a mail_resign action
 * carrying the revision captured on the first click and sets busy. update() replaces the view when
 * the server answers and clears busy and the armed text. The overridden hook drops a stale
 * confirmation or a reply wait longer than ten seconds.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.TerminalTheme;
import cn.evtaro.deadworldeconomy.TerminalUi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class ResignationScreen extends PanelScreen {
    /**
     * Cooldown wording shown on the desktop panel when resignation is not allowed; both phone
     * texts embed the same sentence.
     */
    static final String COOLDOWN_RULE = "普通成员离职后72个现实小时内不能加入其他集团；当前OP本人可豁免冷却，仍须正常录用。";
    static final String PHONE_IMPACT = "辞职立即生效，无需批准。集团权限及免费护卫收回，未来工资停止。\n集团授予的分红凭证（含已归属）收回；欠薪、个人另购股票保留。未提交任务取消并退还预留奖励。\n普通成员离职后72个现实小时内不能加入其他集团；当前OP本人可豁免冷却，仍须正常录用。";
    static final String PHONE_DEPARTED = "已不在该集团任职，不能再次辞职。\n\n普通成员离职后72个现实小时内不能加入其他集团；当前OP本人可豁免冷却，仍须正常录用。";
    final boolean mobile;
    final String token;
    final String symbol;
    /**
     * Deep copy of the constructor body, so later writes such as forcing canResign false never
     * touch the caller's object.
     */
    JsonObject data;
    /**
     * Reason text armed by the first click; null means nothing is armed.
     */
    String confirmation;
    /**
     * Revision read from data at arming time and sent with the action, not re-read at submit.
     */
    long revision;
    long sent;
    boolean busy;

    ResignationScreen(Screen parent, boolean mobile, String token,
                      String symbol, JsonObject body) {
        super("主动辞职", 500, 400, parent, true);
        this.mobile = mobile;
        this.token = token;
        this.symbol = symbol;
        data = body.deepCopy();
    }

    /**
     * A missing canResign counts as false, so such a view shows no reason field and a disabled
     * button.
     */
    boolean allowed() { return data.has("canResign") && data.get("canResign").getAsBoolean(); }

    @Override
    void build() {
        if (isPhone()) {
            phoneNav();
            if (allowed()) {
                field("reason", 18, 110, 204,
                        "辞职说明（选填）", "", 800, false);
            }
            button(18, 321, 204, 26, confirmation == null
                    ? "办理本人辞职" : "确认辞职 · 立即生效", this::resign, allowed() && !busy);
            return;
        }
        // Clamps the column to 444 units: a logicalWidth of 400 gives 344, and 600 gives 444.
        int width = Math.min(444, logicalWidth - 56);
        if (allowed()) {
            field("reason", 28, 130, width,
                    "辞职说明（选填，最多800字）", "", 800, false);
        }
        button(28, 309, 210, 28, confirmation == null
                ? "办理本人辞职" : "确认辞职 · 立即生效", this::resign, allowed() && !busy);
    }

    void resign() {
        if (!allowed() || busy) return;
        var reason = value("reason");
        // First click arms the confirmation; a second click with the same text submits.
        if (!reason.equals(confirmation)) {
            confirmation = reason;
            revision = CorporateMailboxScreen.num(data, "revision");
            status = "辞职立即生效，无需批准。请再次点击确认。";
            m_232761_();
            return;
        }
        busy = true;
        sent = System.currentTimeMillis();
        status = "正在提交辞职，请等待回执…";
        CorporateMod.CHANNEL.sendToServer(new CorporatePackets.Action(token,
                mobile, symbol, revision, new CorporateService.Request(
                        "mail_resign", "", "", 0L, 0, 0, 0, 0L, reason, "")));
        m_232761_();
    }

    void update(CorporatePackets.View view) {
        data = JsonParser.parseString(view.json()).getAsJsonObject();
        // A view whose symbol differs from this screen's group is forced to canResign false, so a
        // reply for another group cannot re-enable resignation here.
        if (!CorporateMailboxScreen.str(data, "symbol").equals(symbol)) {
            data.addProperty("canResign", false);
        }
        // Any reply clears busy and the armed text, so the next submission again needs two clicks.
        busy = false;
        confirmation = null;
        status = view.status().isBlank() ? "任职已同步" : view.status();
        if (parent instanceof CorporateMailboxScreen mailbox) mailbox.update(view);
        if (f_96541_ != null) m_232761_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Disarms as soon as the field differs from the armed text, so the button label and status
        // stop showing a pending confirmation.
        if (confirmation != null && !value("reason").equals(confirmation)) {
            confirmation = null;
            status = "说明已修改，请重新确认。";
            m_232761_();
        }
        // Unlocks after 10,000 ms with no reply: sent at 5,000 and checked at 15,001 gives 10,001
        // and trips the timeout. The status then asks the player to refresh the mailbox rather
        // than resend.
        if (busy && System.currentTimeMillis() - sent > 10_000L) {
            busy = false;
            confirmation = null;
            status = "等待回执超时，请返回邮箱刷新核对，勿重复操作。";
            m_232761_();
        }
    }

    @Override
    void draw(GuiGraphics g) {
        if (isPhone()) {
            phoneHeader(g, "主动辞职", CorporateMailboxScreen.str(data, "name"));
            text(g, CorporateMailboxScreen.str(data, "actor") + " · "
                    + CorporateMailboxScreen.str(data, "role"), 18, 74, 204, INK);
            wrap(g, allowed() ? PHONE_IMPACT : PHONE_DEPARTED,
                    18, 156, 204, 9, MUTED);
            wrap(g, "通知自动投递原集团人事邮箱。", 18, 292, 204, 2, INK);
            phoneStatus(g);
            return;
        }
        heading(g, "办理本人离职", CorporateMailboxScreen.str(data, "name")
                + " · " + CorporateMailboxScreen.str(data, "actor"), symbol);
        int width = Math.min(444, logicalWidth - 56);
        // The section label and the body below both switch on allowed(), so a departed member sees
        // the closed record instead of the impact text.
        text(g, allowed() ? "01 / 核对离职说明" : "离职记录", 28, 88, width, GOLD);
        if (allowed()) {
            TerminalUi.line(g, 28, 185, width);
            text(g, "02 / 确认影响 · 提交后立即生效", 28, 200, width, TerminalTheme.DANGER);
            wrap(g, "集团权限、卫队与载具服务收回，未来工资停止。集团分红凭证收回；欠薪与个人另购股票保留。未提交任务撤销，预留奖励退回。\n普通成员离职后72个现实小时内不能加入其他集团；当前OP本人可豁免冷却，仍须正常录用。",
                    28, 224, width, 4, MUTED);
        } else {
            text(g, "当前已无本集团有效任职，不需要再次提交。", 28, 120, width, MUTED);
            wrap(g, COOLDOWN_RULE, 28, 146, width, 2, MUTED);
            empty(g, 28, 190, width, 99, "check", "离职手续已结束",
                    "不必重复提交，欠薪仍保留结算记录。");
        }
        footer(g, this.status.isBlank()
                ? "仅办理本人离职；通知自动投递至原集团人事邮箱。" : this.status);
    }
}
