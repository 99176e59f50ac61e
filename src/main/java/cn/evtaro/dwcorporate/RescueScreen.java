/*
 * Runs a phone-style client panel for player rescue and recovery contracts. It lists contracts
 * page by page, walks a publisher through draft, privacy and item steps, and offers actions on one
 * contract. Every server call goes through send, which stamps paging, filter and selection into
 * the payload and allows only one outstanding request, tagged with a random UUID. receive accepts
 * only the reply carrying that UUID and picks the next mode from the kind of the last request.
 * Risky actions pass through confirm, which needs a second click. build and draw both branch on
 * mode, so a new mode must be handled in both.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;
import cn.evtaro.deadworldeconomy.TaskMaterialDelivery;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

final class RescueScreen extends PanelScreen {
    /**
     * Holds the last successful server reply; current() and rows() read from it, so everything
     * shown reflects what the server last returned.
     */
    JsonObject data = new JsonObject();
    JsonObject preview;
    /**
     * mode selects the branch in build and draw. waiting is the UUID of the pending request and is
     * empty when idle; last is that request's kind. confirmation is the token armed by confirm.
     * fingerprint and requestId let an unchanged draft keep the same publish id.
     */
    String mode = "list", selected = "", filter = "VISIBLE", waiting = "", last = "", confirmation = "", type = "SUPPLY", scope = "INVITED", photo = "", requestId = "", fingerprint = "", group = "";
    /**
     * sent is the time the pending request left, used by the tick timeout; confirmUntil is the
     * deadline of the armed confirmation.
     */
    long sent, confirmUntil;
    /**
     * page indexes server pages, while localPage slices the current server page into groups of
     * six. itemPage and actionPage page the items (5 per page, or 3 in preview) and the actions (4
     * per page).
     */
    int page, localPage, itemPage, actionPage;
    /**
     * Exact items for the draft: at most 16 entries, one per encoded item.
     */
    final List<TaskMaterialDelivery.Requirement> items = new ArrayList<>();

    RescueScreen(Screen parent) { super("救援与回收", 640, 500, parent, true, false); }
    /**
     * The first "view" request goes out after the screen is shown, so the first paint uses the
     * empty data object until the reply arrives.
     */
    static void open(Screen parent) { RescueScreen screen = new RescueScreen(parent); Minecraft.m_91087_().m_91152_(screen); screen.send("view", new JsonObject()); }
    /**
     * Walks up at most 12 parents and stops at the first one that is not a PanelScreen; returns
     * null if no RescueScreen is found.
     */
    static RescueScreen active(Screen parent) { for (int i = 0; i < 12 && parent instanceof PanelScreen panel; i++, parent = panel.parent) if (panel instanceof RescueScreen rescue) return rescue; return null; }
    JsonObject current() { return ComputerScreen.obj(data, "selected"); }
    JsonArray rows() { return ComputerScreen.array(data, "contracts"); }

    void send(String requestMode, JsonObject payload) {
        // While a request is pending, further sends are silently dropped, so a double-click cannot
        // issue two requests.
        if (!waiting.isEmpty()) return;
        // Mutates the caller's payload; "id" defaults to the selected contract only when the
        // caller did not set one.
        payload.addProperty("page", page); payload.addProperty("filter", filter); if (!payload.has("id")) payload.addProperty("id", selected); payload.addProperty("acknowledgedRules", 1);
        String body = payload.toString();
        // An oversized body only sets a status message; nothing is marked pending, so the user can
        // edit and retry.
        if (body.length() > 16000) { status = "需求型号数据过长，请减少复杂条目"; return; }
        // Setting waiting before sending means receive ignores any reply that lacks this UUID.
        waiting = UUID.randomUUID().toString(); last = requestMode; sent = System.currentTimeMillis(); status = "核对实际服务记录…";
        CorporateMod.CHANNEL.sendToServer(new RescuePackets.Request(waiting, requestMode, body)); m_232761_();
    }

    void receive(JsonObject reply) {
        // Replies to older or timed-out requests are dropped, because only the id stamped by the
        // latest send matches.
        if (!RescuePresentation.s(reply, "requestId").equals(waiting)) return;
        waiting = ""; status = RescuePresentation.s(reply, "message");
        // On failure, data and mode stay unchanged; only the status message and confirmation
        // reset.
        if (RescuePresentation.b(reply, "okay")) {
            data = reply; page = (int) RescuePresentation.n(data, "page"); selected = RescuePresentation.s(data, "selectedId");
            preview = reply.has("preview") ? ComputerScreen.obj(data, "preview") : null;
            // A successful publish wipes the whole draft, including fingerprint and requestId, so
            // the next publish gets a fresh id. It then shows the contract the server selected. A
            // "view" keeps the current mode, and any other action lands in detail.
            if (last.equals("publish")) { mode = "detail"; items.clear(); drafts.clear(); fields.clear(); fingerprint = ""; requestId = ""; photo = ""; }
            else if (last.equals("preview")) { mode = "preview"; itemPage = 0; } else if (!last.equals("view")) mode = "detail";
        }
        // Cleared on every matched reply, success or not, so an armed second click must be started
        // again.
        confirmation = ""; m_232761_();
    }

    /**
     * Switching modes drops any armed confirmation and resets item and action paging.
     */
    void go(String next) { remember(); mode = next; confirmation = ""; itemPage = 0; actionPage = 0; m_232761_(); }
    // Requires a second click on the same action within 15 seconds before it goes through.
    boolean confirm(String key, String warning) {
        // The token combines key, selected id, contract version and chosen group. If a refresh
        // moves the version from 3 to 4 between clicks, the tokens differ and the second click
        // re-arms instead of firing. Example: first click at t arms until t+15000, so a click at
        // t+16000 only re-arms.
        String token = key + selected + RescuePresentation.n(current(), "version") + group; long now = System.currentTimeMillis();
        // Firing clears the token, so a third click starts over.
        if (confirmation.equals(token) && now < confirmUntil) { confirmation = ""; return true; }
        confirmation = token; confirmUntil = now + 15_000; status = "再次点击确认：" + warning; return false;
    }

    void report() {
        remember(); String body = mode.equals("preview") ? RescuePresentation.previewText(current(), preview) : RescuePresentation.details(current(), data);
        // In the draft steps the report is built from the local draft, using the same defaults as
        // the fields (100 CR, 60 minutes), followed by the server's terms.
        if (Set.of("draft", "privacy", "items").contains(mode)) body = "本次发布草稿\n" + drafts.getOrDefault("title", "") + "\n" + drafts.getOrDefault("details", "") + "\n个人报酬 " + drafts.getOrDefault("reward", "100") + " CR\n公开 " + drafts.getOrDefault("publicMinutes", "60") + " / 行动 " + drafts.getOrDefault("completionMinutes", "60") + " 现实分钟\n范围 " + scope + "，精确地点与照片仅在你确认全部参与者后开放。\n\n" + RescuePresentation.s(data, "terms");
        f_96541_.m_91152_(new TextReportScreen(this, "委托条件与隐私条款", body));
    }
    void act(String id) {
        JsonObject contract = current(); JsonObject payload = RescuePresentation.identity(contract);
        // dispute and offer open their own form modes instead of sending anything.
        if (id.equals("dispute") || id.equals("offer")) { go(id); return; }
        // preview is sent without confirmation; its reply switches to preview mode.
        if (id.equals("preview")) { send(id, payload); return; }
        // The confirm key is the action id, so arming "accept" and then clicking "agree" re-arms
        // instead of firing.
        if (!confirm(id, id.equals("propose") ? "按已选个人或小组申请；核对详情条款" : id.equals("accept") ? "向列出的全部参与者开放约定位置和附件" : id.equals("agree") ? "参与者共得 " + RescuePresentation.n(contract, "offer") + " CR，剩余退款" : id.equals("confirm") ? "向 " + RescuePresentation.s(preview, "recipient") + " 交出整批原物品并结算" : id.equals("revoke") ? "不再提供新位置或照片；合同报酬不变" : "核对详情中的条款及当前参与者后执行")) return;
        if (id.equals("propose")) payload.addProperty("group", group);
        // Carries the token from the preview reply, so the confirmation refers to the batch that
        // was previewed.
        if (id.equals("confirm")) payload.addProperty("token", RescuePresentation.s(preview, "token"));
        send(id, payload);
    }
    /**
     * Cycles group through "" (personal) and then each group id in data. With ids ["", "a", "b"]
     * and group "b", (2+1)%3 = 0 gives "". A group no longer listed gives indexOf -1, which also
     * wraps to "".
     */
    void groups() { List<String> ids = new ArrayList<>(List.of("")); for (JsonElement e : ComputerScreen.array(data, "groups")) ids.add(RescuePresentation.s(e.getAsJsonObject(), "id")); group = ids.get((ids.indexOf(group) + 1) % ids.size()); m_232761_(); }
    /**
     * After 12 seconds without a reply, waiting is cleared so the buttons work again. Nothing is
     * resent; the user is told to refresh and check.
     */
    @Override public void m_86600_() { if (!waiting.isEmpty() && System.currentTimeMillis() - sent > 12_000) { waiting = ""; status = "回执尚未收到，请刷新核对；不要重复付款"; m_232761_(); } }

    @Override void build() {
        phoneNav();
        if (mode.equals("list")) {
            for (int i = 0; i < 4; i++) {
                String id = RescuePresentation.FILTERS[i];
                // Changing the filter resets both paging levels and the selection before
                // reloading.
                button(18 + i * 52, 70, 48, 23, RescuePresentation.FILTER_NAMES[i], () -> { filter = id; localPage = 0; page = 0; selected = ""; send("view", new JsonObject()); }, waiting.isEmpty());
            }
            // Clamps to the last six-row slice. For example, 13 rows give (12)/6 = 2, and an empty
            // list gives 0.
            localPage = Math.min(localPage, Math.max(0, (rows().size() - 1) / 6));
            for (int i = 0; i < Math.min(6, rows().size() - localPage * 6); i++) {
                JsonObject row = rows().get(localPage * 6 + i).getAsJsonObject();
                button(18, 102 + i * 27, 204, 24, RescuePresentation.s(row, "title") + " · " + RescuePresentation.n(row, "reward") + " CR", () -> { selected = RescuePresentation.s(row, "id"); mode = "detail"; send("view", new JsonObject()); }, waiting.isEmpty());
            }
            // At slice 0 this requests the previous server page with localPage 1. The clamp above
            // lowers it to 0 when that page has six rows or fewer.
            button(18, 272, 58, 22, "上一页", () -> { if (localPage > 0) { localPage--; m_232761_(); } else { page--; localPage = 1; send("view", new JsonObject()); } }, waiting.isEmpty() && (page > 0 || localPage > 0));
            // Enabled while more rows remain in this page or the server reports further pages.
            button(164, 272, 58, 22, "下一页", () -> { if ((localPage + 1) * 6 < rows().size()) { localPage++; m_232761_(); } else { page++; localPage = 0; send("view", new JsonObject()); } }, waiting.isEmpty() && ((localPage + 1) * 6 < rows().size() || page + 1 < RescuePresentation.n(data, "pages")));
            button(18, 304, 204, 24, "发布个人求援", () -> go("draft"), waiting.isEmpty());
            button(18, 334, 204, 21, "刷新实际记录", () -> send("view", new JsonObject()), waiting.isEmpty());
        } else if (mode.equals("preview")) {
            previewButtons();
        } else {
            button(18, 70, 98, 23, "返回列表", () -> { mode = "list"; selected = ""; send("view", new JsonObject()); }, waiting.isEmpty());
            button(124, 70, 98, 23, mode.equals("detail") ? "完整条件 / 条款" : "结算规则", this::report);
            if (mode.equals("draft")) {
                field("title", 18, 121, 204, "公开标题（不含私人坐标）", "", 60, false);
                field("details", 18, 176, 204, "授权后可见的完成条件", "", 1000, false);
                field("reward", 18, 231, 94, "个人报酬 CR", "100", 10, true);
                button(124, 231, 98, 24, type.equals("SUPPLY") ? "补给交接" : "同行护送", () -> { remember(); type = type.equals("SUPPLY") ? "ESCORT" : "SUPPLY"; m_232761_(); });
                field("publicMinutes", 18, 287, 94, "公开 / 现实分钟", "60", 5, true);
                field("completionMinutes", 124, 287, 98, "行动 / 现实分钟", "60", 5, true);
                button(18, 327, 204, 25, "下一步 · 范围与条件", () -> go("privacy"));
            } else if (mode.equals("privacy")) {
                // SCOPES and SCOPE_NAMES are indexed together, so they must stay parallel, and
                // scope must be one of SCOPES or the label lookup fails.
                button(18, 111, 204, 24, "可见范围 · " + RescuePresentation.SCOPE_NAMES[Arrays.asList(RescuePresentation.SCOPES).indexOf(scope)], () -> { remember(); scope = RescuePresentation.SCOPES[(Arrays.asList(RescuePresentation.SCOPES).indexOf(scope) + 1) % RescuePresentation.SCOPES.length]; m_232761_(); });
                if (scope.equals("INVITED")) field("audience", 18, 172, 204, "指定好友游戏名（逗号分隔）", "", 300, false);
                if (scope.equals("GROUP")) field("group", 18, 172, 204, "已有任务小组编号", "", 36, false);
                if (type.equals("ESCORT")) { field("x", 18, 229, 64, "终点 X", "", 9, false); field("y", 88, 229, 64, "Y", "", 5, false); field("z", 158, 229, 64, "Z", "", 9, false); }
                else button(18, 221, 204, 24, "配置准确原物资 · " + items.size() + " 种", () -> go("items"));
                button(18, 267, 130, 24, photo.isEmpty() ? "主动选择照片" : "更换已选照片", () -> { remember(); f_96541_.m_91152_(PhotoScreen.picker(this, path -> photo = path)); });
                button(155, 267, 67, 24, "不附照片", () -> { photo = ""; m_232761_(); });
                button(18, 327, 204, 25, "核对并发布 / 个人托管", this::publish, waiting.isEmpty());
            } else if (mode.equals("items")) {
                button(18, 103, 98, 23, "返回范围", () -> go("privacy"));
                // The picker ignores an item already listed and stops at 16 entries; new entries
                // start with count 1.
                button(124, 103, 98, 23, "添加准确物品", () -> { remember(); f_96541_.m_91152_(new MaterialItemPicker(this, stack -> { String item = MaterialItemCatalog.encode(stack); for (TaskMaterialDelivery.Requirement row : items) if (row.item().equals(item)) return; if (items.size() < RescueRules.MAX_ITEMS) items.add(new TaskMaterialDelivery.Requirement(item, 1)); })); }, items.size() < RescueRules.MAX_ITEMS);
                itemPage = Math.min(itemPage, Math.max(0, (items.size() - 1) / 5));
                for (int i = 0; i < Math.min(5, items.size() - itemPage * 5); i++) {
                    // Each button captures its own index. Removing an entry shifts later ones
                    // down, and the rebuild re-captures the indexes.
                    int row = itemPage * 5 + i; TaskMaterialDelivery.Requirement req = items.get(row);
                    button(40, 139 + i * 31, 134, 25, MaterialItemCatalog.decode(req.item()).m_41786_().getString() + " ×" + req.count(), () -> f_96541_.m_91152_(new Quantity(this, row)));
                    button(180, 139 + i * 31, 42, 25, "移除", () -> { items.remove(row); m_232761_(); });
                }
                button(18, 310, 94, 23, "上一页", () -> { itemPage--; m_232761_(); }, itemPage > 0);
                button(128, 310, 94, 23, "下一页", () -> { itemPage++; m_232761_(); }, (itemPage + 1) * 5 < items.size());
            } else if (mode.equals("dispute") || mode.equals("offer")) {
                // One field named after the mode. The offer amount is numeric and up to 10
                // characters; the dispute reason is text and up to 200.
                field(mode, 18, 155, 204, mode.equals("dispute") ? "协商原因" : "执行方合计获得 CR / 其余退款", "", mode.equals("dispute") ? 200 : 10, mode.equals("offer"));
                // The submission needs two clicks and sends the field value as "reason" or
                // "amount".
                button(18, 255, 204, 27, "核对并提交当前方案", () -> { remember(); if (confirm(mode, "该方案须其他所有参与者同意，期限不会重置")) { JsonObject payload = RescuePresentation.identity(current()); payload.addProperty(mode.equals("dispute") ? "reason" : "amount", value(mode)); send(mode, payload); } }, waiting.isEmpty());
            } else {
                JsonObject contract = current();
                // An empty selection means the contract is gone or not yet loaded; only refresh is
                // offered, and no actions are built.
                if (contract.size() == 0) { button(18, 165, 204, 25, "刷新授权记录", () -> send("view", new JsonObject()), waiting.isEmpty()); return; }
                // An open contract that is not your own offers the group chooser; otherwise a
                // photo button appears when the server supplied one.
                if (RescuePresentation.s(contract, "status").equals("OPEN") && !RescuePresentation.b(contract, "mine")) button(18, 160, 204, 23, group.isEmpty() ? "个人承接 · 点击选择已有小组" : "已选任务小组 · 点击切换", this::groups);
                else if (!RescuePresentation.s(contract, "photo").isBlank()) button(18, 160, 204, 23, "查看发布者授权照片", () -> f_96541_.m_91152_(PhotoScreen.sharedViewer(this, RescuePresentation.s(contract, "photo"))));
                // Actions depend on the contract, the current player and whether a preview exists;
                // they are shown four per page.
                List<RescuePresentation.Action> actions = RescuePresentation.actions(contract, RescuePresentation.s(data, "self"), preview != null); actionPage = Math.min(actionPage, Math.max(0, (actions.size() - 1) / 4));
                for (int i = 0; i < Math.min(4, actions.size() - actionPage * 4); i++) { RescuePresentation.Action action = actions.get(actionPage * 4 + i); button(18, 197 + i * 31, 204, 26, action.label(), () -> act(action.id()), waiting.isEmpty()); }
                button(18, 331, 98, 23, "刷新状态", () -> send("view", new JsonObject()), waiting.isEmpty());
                // Wraps around pages. For example, 6 actions give (6+3)/4 = 2 pages, cycling 0, 1,
                // 0.
                if (actions.size() > 4) button(124, 331, 98, 23, "更多操作", () -> { actionPage = (actionPage + 1) % ((actions.size() + 3) / 4); m_232761_(); });
            }
        }
    }
    void previewButtons() {
        button(18, 70, 98, 23, "返回不交货", () -> { preview = null; go("detail"); }, waiting.isEmpty());
        button(124, 70, 98, 23, "准确型号 / 明细", this::report);
        // Preview pages hold three requirements; the clamp keeps itemPage valid if the list
        // shrinks.
        JsonArray requirements = ComputerScreen.array(current(), "requirements"); itemPage = Math.min(itemPage, Math.max(0, (requirements.size() - 1) / 3));
        button(18, 272, 70, 22, "上一页", () -> { itemPage--; m_232761_(); }, itemPage > 0);
        button(152, 272, 70, 22, "下一页", () -> { itemPage++; m_232761_(); }, (itemPage + 1) * 3 < requirements.size());
        // Enabled only while validPreview accepts the current contract and preview; act then still
        // asks for a second click.
        button(18, 310, 204, 27, "确认扣取并交接", () -> act("confirm"), waiting.isEmpty() && RescuePresentation.validPreview(current(), preview));
    }
    void drawPreview(GuiGraphics g) {
        text(g, "接收方 " + RescuePresentation.s(preview, "recipient"), 18, 108, 204, INK); text(g, "执行方合计 " + RescuePresentation.n(preview, "reward") + " CR", 18, 129, 204, GOLD);
        JsonArray requirements = ComputerScreen.array(current(), "requirements");
        for (int i = 0; i < Math.min(3, requirements.size() - itemPage * 3); i++) { JsonObject req = requirements.get(itemPage * 3 + i).getAsJsonObject(); ItemStack stack = MaterialItemCatalog.decode(RescuePresentation.s(req, "item")); int y = 161 + i * 34; g.m_280480_(stack, 18, y); text(g, stack.m_41786_().getString() + " × " + RescuePresentation.n(req, "count"), 40, y, 182, INK); text(g, MaterialItemCatalog.id(stack), 40, y + 14, 182, MUTED); }
        // Page count rounds up: 7 requirements give (7+2)/3 = 3.
        text(g, itemPage + 1 + " / " + Math.max(1, (requirements.size() + 2) / 3), 96, 278, 53, MUTED);
        wrap(g, RescuePresentation.validPreview(current(), preview) ? "仅确认后扣取原物品；报酬按约定份额结算。" : "预览不完整，请返回重新核对。", 18, 344, 204, 2, MUTED);
    }
    void publish() {
        remember(); JsonObject payload = RescuePresentation.publication(drafts, type, scope, photo, items, "");
        // The serialized draft acts as a fingerprint. Resending an identical draft, for example
        // after a timeout, reuses the same requestId, while any edit creates a new one.
        String body = payload.toString(); if (!body.equals(fingerprint)) { fingerprint = body; requestId = UUID.randomUUID().toString(); }
        // The confirm key embeds the whole body, so editing the draft between the two clicks
        // re-arms instead of publishing.
        if (!confirm("publish:" + body, "按详情条款托管个人 " + value("reward") + " CR；坐标仅在你确认参与者后开放")) return;
        // requestId is added after fingerprinting, so it never changes the fingerprint itself.
        payload.addProperty("requestId", requestId); send("publish", payload);
    }
    @Override void draw(GuiGraphics g) {
        phoneHeader(g, "救援与回收", "玩家协作 · 个人资金 · 非政府订单"); phoneStatus(g);
        if (mode.equals("list")) {
            if (rows().isEmpty()) empty(g, 18, 109, 204, 132, "tasks", "暂无此类可见委托", "可以发布明确需求；精确位置和附件不会随公开列表发送。");
            // Shows the server page out of the reported total, then the local six-row slice.
            text(g, (page + 1) + " / " + Math.max(1, RescuePresentation.n(data, "pages")) + " · " + (localPage + 1), 83, 278, 76, MUTED);
        } else if (mode.equals("preview")) drawPreview(g);
        else if (mode.equals("detail")) {
            JsonObject row = current(); if (row.size() == 0) { wrap(g, "委托不再可见或仍在加载，请刷新核对。", 18, 111, 204, 3, MUTED); return; }
            text(g, RescuePresentation.s(row, "title"), 18, 106, 204, INK); text(g, RescuePresentation.n(row, "reward") + " CR · " + RescuePresentation.state(RescuePresentation.s(row, "status")), 18, 126, 204, GOLD); text(g, "发布者 " + RescuePresentation.s(row, "owner"), 18, 145, 204, MUTED);
        } else if (mode.equals("privacy")) wrap(g, "会合点为发布时本人位置。所选范围只见概况；你确认全部参与者后才开放精确地点及附件。", 18, 299, 204, 2, MUTED);
        else if (mode.equals("items")) for (int i = 0; i < Math.min(5, items.size() - itemPage * 5); i++) g.m_280480_(MaterialItemCatalog.decode(items.get(itemPage * 5 + i).item()), 18, 143 + i * 31);
        else if (mode.equals("offer") || mode.equals("dispute")) wrap(g, "不重置期限，不自动多付。终止分配需发布者与全部执行者确认；详见原条款。", 18, 192, 204, 4, MUTED);
    }

    static final class Quantity extends PanelScreen {
        final RescueScreen owner; final int index;
        /**
         * Edits the count of one draft item by index; the field starts from the item's current
         * count.
         */
        Quantity(RescueScreen owner, int index) { super("准确数量", 640, 500, owner, true, false); this.owner = owner; this.index = index; drafts.put("count", Integer.toString(owner.items.get(index).count())); }
        /**
         * Anything that is not a number from 1 to 1,000,000 raises a RuntimeException and only
         * sets the status. A valid count replaces the entry with a new Requirement that keeps the
         * same item.
         */
        @Override void build() { phoneNav(); field("count", 18, 135, 204, "整批交接数量", drafts.get("count"), 7, true); button(18, 205, 204, 27, "确认数量", () -> { try { int count = Integer.parseInt(value("count")); if (count < 1 || count > 1_000_000) throw new IllegalArgumentException(); TaskMaterialDelivery.Requirement req = owner.items.get(index); owner.items.set(index, new TaskMaterialDelivery.Requirement(req.item(), count)); m_7379_(); } catch (RuntimeException e) { status = "数量须为1—1000000"; } }); }
        @Override void draw(GuiGraphics g) { phoneHeader(g, "交接数量", "不生成物品 · 必须整批携带"); phoneStatus(g); }
    }
}
