/*
 * Runs the rescue-contract page of the computer screen: a contract list with a detail pane, a
 * delivery preview, a three-step publication draft (draft, privacy, items) and input modes for
 * offers and disputes. Every server call goes through send, which adds paging, filter and
 * selection to the body and records the action in last. The reply comes back later through update,
 * which keeps the returned data and changes mode depending on that action. build, backdrop and
 * draw all branch on the same mode string, so every mode change must be followed by a rebuild.
 * Typed text survives rebuilds only because remember copies the live boxes into drafts before
 * build clears them.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;
import cn.evtaro.deadworldeconomy.TaskMaterialDelivery;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

final class RescueComputerPage implements ComputerScreen.Page {
    final ComputerScreen screen;
    /**
     * Holds the last successful response; it stays empty until update accepts one, so current()
     * and rows() read from an empty object before that.
     */
    JsonObject data = new JsonObject();
    /**
     * Stays null unless the last accepted response carried a preview; act reads its token and
     * recipient for the confirm step.
     */
    JsonObject preview;
    String mode = "list";
    String selected = "";
    String filter = "VISIBLE";
    /**
     * Records the action of the request in flight; update uses it to choose the mode change and
     * then clears it.
     */
    String last = "";
    String type = "SUPPLY";
    String scope = "INVITED";
    String photo = "";
    String group = "";
    String requestId = "";
    /**
     * Stores the serialized publication body from the last publish attempt; requestId is
     * regenerated only when this changes.
     */
    String fingerprint = "";
    int page;
    /**
     * Splits each server page into local chunks of seven rows; itemPage does the same with five
     * items per chunk.
     */
    int localPage;
    int itemPage;
    final Map<String, EditBox> fields = new HashMap<>();
    /**
     * Keeps edit-box text across rebuilds and mode changes; only a successful publish clears it.
     */
    final Map<String, String> drafts = new HashMap<>();
    /**
     * Holds the chosen supply requirements, at most one per item and at most 16, because the add
     * button is disabled at that size.
     */
    final List<TaskMaterialDelivery.Requirement> items = new ArrayList<>();

    RescueComputerPage(ComputerScreen screen) {
        this.screen = screen;
    }

    @Override
    public String title() {
        return "任务中心 / 救援与回收";
    }

    @Override
    public void remember() {
        // Must run before fields is cleared or replaced, otherwise text typed since the last
        // rebuild is lost.
        fields.forEach((name, box) -> drafts.put(name, box.m_94155_()));
    }

    String value(String key) {
        // Uses the live box if it exists, then the saved draft, then an empty string.
        return fields.containsKey(key) ? fields.get(key).m_94155_() : drafts.getOrDefault(key, "");
    }

    void input(String key, int x, int y, int w, String hint, String fallback, int max) {
        // A new box starts with the saved draft text, or with the fallback the first time; for
        // example, reward starts at "100".
        fields.put(key, screen.input(x, y, w, hint,
                drafts.getOrDefault(key, fallback), max));
    }

    JsonObject current() {
        return ComputerScreen.obj(data, "selected");
    }

    JsonArray rows() {
        return ComputerScreen.array(data, "contracts");
    }

    void send(String action, JsonObject body) {
        body.addProperty("page", page);
        body.addProperty("filter", filter);
        // Only the selected contract's id is added by default; bodies from
        // RescuePresentation.identity keep their own id if they carry one.
        if (!body.has("id")) body.addProperty("id", selected);
        body.addProperty("acknowledgedRules", 1);
        // A body longer than 15,500 characters, for example one with many long item entries, is
        // never sent; only a status message is shown.
        if (body.toString().length() > 15_500) {
            screen.status("需求数据过长，请减少复杂型号条目");
            return;
        }
        last = action;
        screen.request("rescue", action, body);
    }

    @Override
    public void open() {
        // Re-requests the preview while in preview mode, so the recipient and token are refreshed
        // instead of falling back to the list view.
        if (mode.equals("preview")) {
            send("preview", RescuePresentation.identity(current()));
        }
        else send("view", new JsonObject());
    }

    @Override
    public void update() {
        // Only an "okay" response replaces data, page and selection; a failed reply keeps the
        // previous data on screen.
        if (ComputerScreen.flag(screen.data, "okay")) {
            data = screen.data;
            // page and selectedId come back from the server, so the values the client sent can be
            // replaced here.
            page = (int) ComputerScreen.n(data, "page");
            selected = ComputerScreen.s(data, "selectedId");
            preview = data.has("preview") ? ComputerScreen.obj(data, "preview") : null;
            // After a successful publish, the whole draft is reset, including fingerprint and
            // requestId, so the next publication gets a new request id.
            if (last.equals("publish")) {
                mode = "list";
                items.clear();
                drafts.clear();
                fields.clear();
                fingerprint = "";
                requestId = "";
                photo = "";
            } else if (last.equals("preview")) {
                mode = "preview";
                itemPage = 0;
            } else if (Set.of("offer", "dispute", "confirm").contains(last)) {
                mode = "list";
            }
        } else if (last.equals("preview")) {
            preview = null;
            mode = "list";
        }
        // Clearing last means a later response that no send caused only refreshes data.
        last = "";
    }

    void go(String next) {
        remember();
        mode = next;
        // Each mode starts at the first item page; the build and draw steps clamp it again where
        // needed.
        itemPage = 0;
        screen.rebuild();
    }

    /**
     * Cycles group through "" (individual) and each listed group id. With ids ["", "a", "b"], "b"
     * wraps to "". A stale id has index -1, which also becomes "".
     */
    void groups() {
        java.util.ArrayList<String> ids = new java.util.ArrayList<>(List.of(""));
        for (JsonElement e : ComputerScreen.array(data, "groups")) ids.add(ComputerScreen.s(e.getAsJsonObject(), "id"));
        group = ids.get((ids.indexOf(group) + 1) % ids.size());
        screen.rebuild();
    }

    void details() {
        // Outside list and preview modes, this text is replaced by a summary built from the
        // drafts, with defaults that match the input fallbacks.
        String text = mode.equals("preview") ? RescuePresentation.previewText(current(), preview)
                : RescuePresentation.details(current(), data);
        if (!mode.equals("list") && !mode.equals("preview")) {
            remember();
            text = "本次发布草稿\n" + drafts.getOrDefault("title", "") + "\n"
                    + drafts.getOrDefault("details", "") + "\n个人报酬 "
                    + drafts.getOrDefault("reward", "100") + " CR\n公开 "
                    + drafts.getOrDefault("publicMinutes", "60") + " / 行动 "
                    + drafts.getOrDefault("completionMinutes", "60") + " 现实分钟\n"
                    + "可见范围 " + scope + "；精确地点与照片仅在你确认全体参与者后开放。\n\n"
                    + ComputerScreen.s(data, "terms");
        }
        // Copied into a final local so the anonymous page below can capture it.
        final String body = text;
        screen.push("tasks", new ComputerScreen.Page() {
            int scroll;

            @Override
            public String title() {
                return "个人委托 / 条件、隐私与结算";
            }

            @Override
            public void open() {
            }

            @Override
            public void build() {
                screen.button(126, 315, 168, "返回委托工作台", true, screen::returnPage);
            }

            @Override
            public void backdrop(GuiGraphics graphics) {
                screen.panel(graphics, 122, 98, 506, 210);
            }

            @Override
            public void scroll(double delta) {
                // Each wheel step moves three lines, never above the first; the lower bound is
                // applied in draw, where the line count is known.
                scroll = Math.max(0, scroll + (delta > 0 ? -3 : 3));
            }

            @Override
            public void draw(GuiGraphics graphics) {
                List<FormattedCharSequence> lines = screen.font().m_92923_(
                        Component.m_237113_(body), 480);
                scroll = Math.min(scroll, Math.max(0, lines.size() - 11));
                // Draws at most eleven lines, 17 pixels apart, starting from the scroll offset.
                for (int i = 0; i < Math.min(11, lines.size() - scroll); i++)
                    graphics.m_280648_(screen.font(), lines.get(i + scroll),
                            133, 108 + i * 17, ComputerScreen.TEXT);
                screen.text(graphics, "滚轮浏览 · " + (scroll + 1) + " / " + lines.size(),
                        311, 322, 305, ComputerScreen.MUTED);
            }
        });
    }

    /**
     * offer and dispute only open their input mode, and preview is sent at once; every other
     * action needs a confirmation first.
     */
    void act(String id) {
        JsonObject object = current();
        if (id.equals("offer") || id.equals("dispute")) {
            go(id);
            return;
        }
        JsonObject body = RescuePresentation.identity(object);
        if (id.equals("preview")) {
            send(id, body);
            return;
        }
        // Picks the confirmation wording by action id; any id not named here gets the generic
        // final text.
        String text = id.equals("agree") ? "执行方共得 " + ComputerScreen.n(object, "offer")
                + " CR，剩余退款" : id.equals("accept") ? "确认所列全部参与者，向他们开放约定位置及照片"
                : id.equals("confirm") ? "向 " + ComputerScreen.s(preview, "recipient")
                + " 交接整批原物品并按合同结清" : id.equals("propose") ? "按已选个人或小组及详情条款申请承接"
                : "按当前合同与所列条款执行，已见历史无法撤回";
        // The confirm key joins action, selected id, contract version and group, so it differs
        // whenever any of these changes.
        if (!screen.confirm(id + selected + ComputerScreen.n(object, "version") + group, text)) return;
        // A blank group means the user applies individually.
        if (id.equals("propose")) body.addProperty("group", group);
        // confirm sends the token from the last accepted preview, so it must follow a successful
        // preview.
        if (id.equals("confirm")) body.addProperty("token", ComputerScreen.s(preview, "token"));
        send(id, body);
    }


    @Override
    public void build() {
        // Boxes are recreated on every build; drafts carries their text across.
        fields.clear();
        if (mode.equals("preview")) {
            previewButtons();
            return;
        }
        if (!mode.equals("list")) {
            draft();
            return;
        }
        // Picking a filter resets both page counters and the selection before fetching again,
        // because old positions do not apply to the new list.
        for (int f = 0; f < 4; f++) {
            final String value = RescuePresentation.FILTERS[f];
            screen.choice(126 + f * 98, 68, 91, RescuePresentation.FILTER_NAMES[f],
                    filter.equals(value), () -> {
                        filter = value;
                        localPage = 0;
                        page = 0;
                        selected = "";
                        open();
                    });
        }
        screen.button(525, 68, 99, "发布个人求援", true, () -> go("draft"));
        // Clamps the local page to the rows present. With 15 rows the highest index is (15-1)/7 =
        // 2; with no rows it is 0.
        localPage = Math.min(localPage, Math.max(0, (rows().size() - 1) / 7));
        int localStart = localPage * 7;
        // With 15 rows on local page 2, start is 14 and only one row is shown.
        int visible = Math.min(7, rows().size() - localStart);
        for (int i = 0; i < visible; i++) {
            JsonObject row = rows().get(localStart + i).getAsJsonObject();
            screen.row(126, 107 + i * 26, 191, ComputerScreen.s(row, "title"),
                    selected.equals(ComputerScreen.s(row, "id")), () -> {
                        selected = ComputerScreen.s(row, "id");
                        group = "";
                        open();
                    });
        }
        screen.button(126, 315, 62, "上一页",
                page > 0 || localPage > 0, () -> {
                    if (localPage > 0) {
                        localPage--;
                        screen.rebuild();
                    } else {
                        page--;
                        // Moving back a server page lands on local chunk 1; if that page has seven
                        // rows or fewer, the clamp above lowers it on the next build.
                        localPage = 1;
                        open();
                    }
                });
        // Enabled while either more local rows or more server pages remain; local rows are used up
        // first.
        screen.button(193, 315, 62, "下一页",
                (localPage + 1) * 7 < rows().size() ||
                        page + 1 < ComputerScreen.n(data, "pages"), () -> {
                    if ((localPage + 1) * 7 < rows().size()) {
                        localPage++;
                        screen.rebuild();
                    } else {
                        page++;
                        localPage = 0;
                        open();
                    }
                });
        screen.button(260, 315, 57, "刷新", true, this::open);

        JsonObject object = current();
        // Without a selected contract, the detail buttons are not built; draw shows the empty hint
        // instead.
        if (object.size() == 0) return;
        int x = 332;
        screen.button(x, 159, 139, "完整条件 / 结算条款", true, this::details);
        screen.button(x + 146, 159, 146, "授权照片", !ComputerScreen.s(object, "photo").isBlank(),
                () -> screen.viewImage(ComputerScreen.s(object, "photo")));
        // The group switch appears only for OPEN contracts that the response does not mark as
        // mine.
        if (ComputerScreen.s(object, "status").equals("OPEN") &&
                !ComputerScreen.flag(object, "mine"))
            screen.button(x, 216, 292,
                    group.isBlank() ? "个人承接 · 可切换现有任务小组" : "已选任务小组 · 点击切换",
                    true, this::groups);
        List<RescuePresentation.Action> actions = RescuePresentation.actions(
                object, ComputerScreen.s(data, "self"), preview != null);
        // Shows at most six actions in two columns; i = 3 goes to column 1, row 1, at x + 149, y
        // 282.
        for (int i = 0; i < Math.min(6, actions.size()); i++) {
            RescuePresentation.Action action = actions.get(i);
            screen.button(x + (i % 2) * 149, 252 + (i / 2) * 30, 143, action.label(), true,
                    () -> act(action.id()));
        }
    }

    void previewButtons() {
        screen.button(126, 68, 140, "返回不交货", true, () -> {
            preview = null;
            go("list");
        });
        screen.button(278, 68, 180, "准确型号 / 明细", true, this::details);
        JsonArray requirements = ComputerScreen.array(current(), "requirements");
        // Five requirements per page, for example 11 items give pages 0 to 2.
        itemPage = Math.min(itemPage, Math.max(0, (requirements.size() - 1) / 5));
        screen.button(126, 315, 70, "上一页", itemPage > 0, () -> {
            itemPage--;
            screen.rebuild();
        });
        screen.button(206, 315, 70, "下一页", (itemPage + 1) * 5 < requirements.size(),
                () -> {
                    itemPage++;
                    screen.rebuild();
                });
        // The handover button is enabled only while validPreview accepts the current contract and
        // preview.
        screen.button(420, 315, 204, "确认扣取并交接", RescuePresentation.validPreview(current(), preview),
                () -> act("confirm"));
    }

    void draft() {
        screen.button(126, 68, 132, "返回委托工作台", true, () -> go("list"));
        screen.button(271, 68, 165, "核对结算与隐私条款", true, this::details);
        if (mode.equals("draft")) {
            // The input limits cap length: 60 for the title, 1,000 for details, 10 for reward and
            // 5 for each minute count.
            input("title", 126, 120, 498, "公开标题（不要填写私人坐标）", "", 60);
            input("details", 126, 177, 498, "仅授权参与者可见的需求与完成条件", "", 1_000);
            input("reward", 126, 233, 155, "个人报酬 CR", "100", 10);
            input("publicMinutes", 297, 233, 155, "公开 / 现实分钟", "60", 5);
            input("completionMinutes", 468, 233, 156, "行动 / 现实分钟", "60", 5);
            screen.choice(126, 277, 241, "补给 / 原物品交接", type.equals("SUPPLY"), () -> {
                type = "SUPPLY";
                screen.rebuild();
            });
            screen.choice(383, 277, 241, "会合 / 同行护送", type.equals("ESCORT"), () -> {
                type = "ESCORT";
                screen.rebuild();
            });
            screen.button(442, 315, 182, "下一步 · 范围与条件", true, () -> go("privacy"));
        } else if (mode.equals("privacy")) {
            // Shows the name at the current scope's index; clicking saves drafts and moves to the
            // next scope, wrapping at the end.
            screen.button(126, 117, 241, "可见范围 · " +
                            RescuePresentation.SCOPE_NAMES[java.util.Arrays
                                    .asList(RescuePresentation.SCOPES).indexOf(scope)],
                    true, () -> {
                        remember();
                        scope = RescuePresentation.SCOPES[(java.util.Arrays
                                .asList(RescuePresentation.SCOPES)
                                .indexOf(scope) + 1)
                                % RescuePresentation.SCOPES.length];
                        screen.rebuild();
                    });
            // Only the box for the current scope is built; text typed for another scope stays in
            // drafts.
            if (scope.equals("INVITED"))
                input("audience", 383, 117, 241, "指定好友 / 逗号分隔", "", 300);
            if (scope.equals("GROUP"))
                input("group", 383, 117, 241, "现有任务小组编号", "", 36);
            // ESCORT asks for destination coordinates; SUPPLY instead links to the item list.
            if (type.equals("ESCORT")) {
                input("x", 126, 194, 155, "同维度终点 X", "", 9);
                input("y", 297, 194, 155, "Y", "", 5);
                input("z", 468, 194, 156, "Z", "", 9);
            } else {
                screen.button(126, 185, 498, "选择真实准确物资 · " + items.size() + " 种",
                        true, () -> go("items"));
            }
            // Enabled only when the screen reports images; the chosen id is kept in photo for
            // publication.
            screen.button(126, 244, 241, photo.isBlank() ? "主动选择本人游戏照片" : "更换已选照片",
                    screen.hasImages(), () -> screen.selectImage(id -> {
                        photo = id;
                        screen.rebuild();
                    }));
            screen.button(383, 244, 241, "不附加照片", true, () -> {
                photo = "";
                screen.rebuild();
            });
            screen.button(398, 315, 226, "确认发布 / 个人银行托管", true, this::publish);
        } else if (mode.equals("items")) {
            screen.button(126, 107, 165, "返回范围与条件", true, () -> go("privacy"));
            screen.button(421, 107, 203, "搜索添加准确原物资", items.size() < RescueRules.MAX_ITEMS,
                    () -> pick(null));
            // Clamps after removals; deleting the only item on the last page moves back one page.
            itemPage = Math.min(itemPage, Math.max(0, (items.size() - 1) / 5));
            for (int i = 0; i < Math.min(5, items.size() - itemPage * 5); i++) {
                int row = itemPage * 5 + i;
                TaskMaterialDelivery.Requirement requirement = items.get(row);
                int y = 143 + i * 30;
                screen.button(150, y, 392, MaterialItemCatalog.decode(requirement.item())
                        .m_41786_().getString() + " × " + requirement.count(), true,
                        () -> pick(requirement));
                screen.button(554, y, 70, "移除", true, () -> {
                    // Removes by the requirement object captured for this row.
                    items.remove(requirement);
                    screen.rebuild();
                });
            }
            screen.button(126, 315, 92, "上一页", itemPage > 0, () -> {
                itemPage--;
                screen.rebuild();
            });
            screen.button(230, 315, 92, "下一页", (itemPage + 1) * 5 < items.size(), () -> {
                itemPage++;
                screen.rebuild();
            });
        } else {
            // The remaining modes are offer and dispute; the box is keyed by the mode name, so
            // each keeps its own draft.
            input(mode, 126, 165, 498, mode.equals("dispute") ?
                            "真实协商原因（不重置期限）" : "最终分配给全部执行者的合计 CR", "",
                    mode.equals("dispute") ? 200 : 10);
            screen.button(404, 315, 220, "确认提交当前方案", true, () -> {
                remember();
                // The typed value is part of the confirm key, so changing it gives a new
                // confirmation.
                if (screen.confirm(mode + selected + value(mode), "按原条款提交，结清须所有参与者确认")) {
                    JsonObject body = RescuePresentation.identity(current());
                    // dispute sends its text as reason; offer sends its text as amount.
                    body.addProperty(mode.equals("dispute") ? "reason" : "amount", value(mode));
                    send(mode, body);
                }
            });
        }
    }

    /**
     * With replace null the picker adds an item; otherwise the callback removes the edited entry
     * first.
     */
    void pick(TaskMaterialDelivery.Requirement replace) {
        remember();
        screen.push("materials", new ComputerMaterialPicker(screen, "AGRO", replace, requirement -> {
            if (replace != null) items.remove(replace);
            // Drops any entry for the same item before adding, so re-picking an item replaces its
            // count instead of duplicating it.
            for (TaskMaterialDelivery.Requirement existing : new ArrayList<>(items))
                if (existing.item().equals(requirement.item())) items.remove(existing);
            items.add(requirement);
        }));
    }

    void publish() {
        remember();
        JsonObject body = RescuePresentation.publication(drafts, type, scope, photo, items, "");
        // The fingerprint is taken before requestId is added. Resending an unchanged body reuses
        // the same id, and any edit creates a new UUID.
        String fingerprint = body.toString();
        if (!fingerprint.equals(this.fingerprint)) {
            this.fingerprint = fingerprint;
            requestId = UUID.randomUUID().toString();
        }
        // Cancelling keeps the fingerprint and request id, so confirming later without edits sends
        // the same id.
        if (!screen.confirm("publish:" + fingerprint, "按已展示条款托管个人 " + value("reward") + " CR，接单确认前不发坐标"))
            return;
        body.addProperty("requestId", requestId);
        send("publish", body);
    }

    @Override
    public void backdrop(GuiGraphics graphics) {
        // The list mode uses a row column and a detail column; every other mode uses one wide
        // panel.
        if (mode.equals("list")) {
            screen.panel(graphics, 122, 98, 199, 210);
            screen.panel(graphics, 325, 98, 303, 239);
        } else screen.panel(graphics, 122, 98, 506, 210);
    }

    @Override
    public void draw(GuiGraphics graphics) {
        if (mode.equals("list")) {
            JsonObject object = current();
            // The empty-list hint does not return, so the detail pane below is still handled.
            if (rows().isEmpty()) {
                screen.empty(graphics, 133, 118, 176, 164, "tasks", "寻找可信的同伴",
                        "按可见范围显示真实需求。个人发布不使用集团或政府资金。");
            }
            // With no selection, the privacy hint replaces the detail text and the page footer.
            if (object.size() == 0) {
                screen.empty(graphics, 337, 132, 277, 157, "shield", "位置由你掌握",
                        "先申请，再由发布者确认全部参与者；位置和照片不会随公开列表广播。");
                return;
            }
            int x = 332;
            screen.text(graphics, ComputerScreen.n(object, "reward") + " CR · " +
                    RescuePresentation.state(ComputerScreen.s(object, "status")), x, 108, 288, ComputerScreen.ACCENT);
            screen.text(graphics, ComputerScreen.s(object, "title"), x, 131, 288, ComputerScreen.TEXT);
            screen.text(graphics, "发布者 " + ComputerScreen.s(object, "owner") + " · " +
                    RescuePresentation.type(ComputerScreen.s(object, "type")), x, 191, 288, ComputerScreen.MUTED);
            // The deadline is shown only once a contract has left OPEN.
            if (!ComputerScreen.s(object, "status").equals("OPEN"))
                screen.text(graphics, "本次截止 " + RescuePresentation.date(ComputerScreen.n(object, "deadline")), x, 220, 288, ComputerScreen.MUTED);
            // The footer shows the server page out of at least one, followed by the local chunk
            // number.
            screen.text(graphics, "第 " + (page + 1) + " / " + Math.max(1L, ComputerScreen.n(data, "pages")) + " 页 · " + (localPage + 1), 126, 294, 191, ComputerScreen.MUTED);
        } else if (mode.equals("preview")) {
            screen.text(graphics, "接收方 " + ComputerScreen.s(preview, "recipient") +
                    " · 执行方合计 " + ComputerScreen.n(preview, "reward") + " CR", 126, 108, 498, ComputerScreen.ACCENT);
            JsonArray requirements = ComputerScreen.array(current(), "requirements");
            // Lists the selected contract's requirements, not the local draft items, five per
            // page, with an icon at x 126.
            for (int i = 0; i < Math.min(5, requirements.size() - itemPage * 5); i++) {
                JsonObject requirement = requirements.get(itemPage * 5 + i).getAsJsonObject();
                ItemStack stack = MaterialItemCatalog.decode(ComputerScreen.s(requirement, "item"));
                int y = 136 + i * 31;
                graphics.m_280480_(stack, 126, y);
                screen.text(graphics, stack.m_41786_().getString() + " × " + ComputerScreen.n(requirement, "count"),
                        151, y, 473, ComputerScreen.TEXT);
                screen.text(graphics, MaterialItemCatalog.id(stack), 151, y + 13, 473, ComputerScreen.MUTED);
            }
            // Rounds the page count up: 6 requirements give (6+4)/5 = 2 pages.
            screen.text(graphics, "原物品交接 · " + (itemPage + 1) + " / " +
                    Math.max(1, (requirements.size() + 4) / 5) + " · 报酬按约定份额结算", 126, 296, 498, ComputerScreen.MUTED);
        } else if (mode.equals("draft")) {
            screen.text(graphics, "公开标题", 126, 101, 498, ComputerScreen.MUTED);
            screen.text(graphics, "授权后可见的完整条件", 126, 157, 498, ComputerScreen.MUTED);
            screen.text(graphics, "报酬 CR                   公开分钟                 行动分钟", 126, 213, 498, ComputerScreen.MUTED);
        } else if (mode.equals("privacy")) {
            screen.text(graphics, "由本人主动选择可见范围", 126, 101, 241, ComputerScreen.MUTED);
            screen.wrap(graphics, "会合点为发布时本人位置；护送终点至少相距32格。范围只控制概况可见，精确地点与照片须由你确认全部参与者后才开放。", 126, 280, 498, 2, ComputerScreen.MUTED);
        } else if (mode.equals("items")) {
            // Draws icons beside the item buttons from build, using the same 30-pixel row spacing.
            for (int i = 0; i < Math.min(5, items.size() - itemPage * 5); i++)
                graphics.m_280480_(MaterialItemCatalog.decode(
                        items.get(itemPage * 5 + i).item()), 126, 146 + i * 30);
        } else screen.wrap(graphics, "托管总额 " + ComputerScreen.n(current(), "reward") +
                " CR。分配方案须发布者及原执行快照中的每个人确认；不会重置原期限。未达成一致将按接受时的条款结清。",
                126, 214, 498, 4, ComputerScreen.MUTED);
    }
}
