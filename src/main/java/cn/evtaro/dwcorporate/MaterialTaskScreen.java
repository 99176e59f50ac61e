/*
 * Client screen for browsing, publishing, claiming, delivering and cancelling material-delivery
 * tasks. It sends Request packets over CorporateMod.CHANNEL and redraws from the JSON view that
 * update receives. A string mode ("list", "detail", "preview", "confirming", "draft", "items",
 * "publishing") picks which widgets build lays out and what draw paints, and go switches between
 * modes. Only one request is outstanding at a time: send stores its id in waiting, update accepts
 * only the reply carrying that id, and m_86600_ drops it after 12 seconds. A static client-tick
 * handler sends GOVERNMENT keepalives under a separate id, and the nested CancelScreen and
 * QuantityScreen edit this screen's state before returning to it.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.TaskMaterialDelivery.Requirement;
import cn.evtaro.deadworldeconomy.TerminalPanelExtensions;
import cn.evtaro.dwcorporate.CorporatePackets.View;
import cn.evtaro.dwcorporate.MaterialPackets.Request;
import cn.evtaro.dwcorporate.TaskGroupService.Share;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent.ClientTickEvent;
import net.minecraftforge.event.TickEvent.Phase;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        value = Dist.CLIENT,
        modid = "dwcorporate"
)
public final class MaterialTaskScreen extends PanelScreen {
    /**
     * Sent with every request; a reply is applied only when view.token() equals it.
     */
    final String token;
    /**
     * Sent with every request and matched against view.mobile() on replies; mobile screens never
     * send keepalives.
     */
    final boolean mobile;
    /**
     * Desk the tasks belong to. The company tabs change it, and replies for any other company are
     * ignored.
     */
    String company;
    /**
     * Id of the one outstanding request. It is empty when idle; send refuses to run and most
     * action buttons are disabled until it clears.
     */
    String waiting = "";
    String selected = "";
    /**
     * Selects the build and draw branch. update moves "publishing" and "confirming" on according
     * to the server outcome.
     */
    String mode = "list";
    /**
     * Group id used for a claim; empty means a single-player claim. cycleGroup advances it.
     */
    String group = "";
    /**
     * Last view from the server. It supplies tasks, canPublish, groups, actor, publishPermit and
     * revision.
     */
    JsonObject data = new JsonObject();
    /**
     * Non-null while a delivery preview is shown. Detail rows and texts then read materials,
     * quantities, receiver and shares from it instead of from the task.
     */
    JsonObject preview;
    /**
     * Zero-based list page and requirement page; build clamps both against the current sizes
     * before use.
     */
    int page;
    int requirementPage;
    /**
     * Time the outstanding request was sent, used by the 12-second timeout.
     */
    long sent;
    /**
     * Publish options. Contribution is sent only when external is false and the desk is not
     * GOVERNMENT.
     */
    boolean external = true;
    boolean cooperative;
    /**
     * Draft requirements, kept to at most 16 distinct encoded items with counts from 1 to 1000000.
     */
    final List<Requirement> draftItems = new ArrayList<>();
    /**
     * Publish retry state: publishRequest is reused while publishFingerprint still matches the
     * current draft, and all three are cleared after a successful publish.
     */
    String publishRequest = "";
    String publishFingerprint = "";
    String publishPermit = "";
    /**
     * Id of the pending keepalive and the time it was sent, kept apart from waiting so keepalive
     * replies never complete a user request.
     */
    String heartbeatRequest = "";
    long heartbeatAt;

    /**
     * Walks up the parent chain of PanelScreens, at most 12 hops, and returns the first
     * MaterialTaskScreen found. Keepalives therefore continue while a picker, quantity, cancel or
     * report screen opened from this one is shown. It returns null as soon as the chain reaches a
     * non-PanelScreen or null.
     */
    static MaterialTaskScreen active(Screen root) {
        Screen current = root;

        for(int i = 0; i < 12 && current instanceof PanelScreen panel; current = panel.parent) {
            if (panel instanceof MaterialTaskScreen task) {
                return task;
            }

            ++i;
        }

        return null;
    }

    @SubscribeEvent
    public static void heartbeat(ClientTickEvent event) {
        // Acts once per tick, at its end phase.
        if (event.phase == Phase.END) {
            Minecraft minecraft = Minecraft.m_91087_();
            MaterialTaskScreen task = active(minecraft.f_91080_);
            // Keepalives are sent only with a player present, for a non-mobile screen on the
            // GOVERNMENT desk.
            if (minecraft.f_91074_ != null && task != null && !task.mobile && task.company.equals("GOVERNMENT")) {
                long now = System.currentTimeMillis();
                // heartbeatAt starts at 0, so the first keepalive goes out at once. After that one
                // is sent every 15000 ms: sent at t, skipped at t+14999, sent again at t+15000.
                // Ticks are skipped while a user request is waiting.
                if (now - task.heartbeatAt >= 15000L && task.waiting.isEmpty()) {
                    task.heartbeatAt = now;
                    task.heartbeatRequest = UUID.randomUUID().toString();
                    CorporateMod.CHANNEL.sendToServer(new Request(task.heartbeatRequest, task.token, false, task.company, "keepalive", "{}"));
                }
            }
        }
    }

    /**
     * The screen is shown first and then refresh sends the initial "view" request, stamping
     * waiting and sent.
     */
    public static void open(Screen parent, String token, boolean mobile, String company) {
        MaterialTaskScreen screen = new MaterialTaskScreen(parent, token, mobile, company);
        Minecraft.m_91087_().m_91152_(screen);
        screen.refresh();
    }

    MaterialTaskScreen(Screen parent, String token, boolean mobile, String company) {
        super("物资委托", 640, 500, parent, true, false);
        this.token = token;
        this.mobile = mobile;
        this.company = company;
    }

    String contextCompany() {
        return this.company == null ? "" : this.company;
    }

    /**
     * Without a terminal frame on a non-phone display, the layout is fixed at 640×500 with no
     * sidebar. Otherwise the PanelScreen layout stands.
     */
    void prepareLayout() {
        if (!this.isPhone() && TerminalPanelExtensions.frame(this.parent) == null) {
            this.logicalWidth = 640;
            this.sidebarWidth = 0;
            this.logicalHeight = 500;
        }

    }

    static String str(JsonObject root, String name) {
        return MaterialPackets.text(root, name);
    }

    /**
     * An absent key or a value that cannot be read as a long yields 0. For example, "abc" throws
     * NumberFormatException, which is caught here.
     */
    static long num(JsonObject root, String name) {
        try {
            return root.has(name) ? root.get(name).getAsLong() : 0L;
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /**
     * An absent key counts as false.
     */
    static boolean flag(JsonObject root, String name) {
        return root.has(name) && root.get(name).getAsBoolean();
    }

    /**
     * Yields an empty array when the view has no tasks, so paging and list building work on a
     * blank view.
     */
    JsonArray tasks() {
        return this.data.has("tasks") ? this.data.getAsJsonArray("tasks") : new JsonArray();
    }

    /**
     * Linear search of the view's tasks for the selected id. When nothing matches it returns an
     * empty object, and callers check size() to detect that.
     */
    JsonObject current() {
        for (JsonElement element : this.tasks()) {
            if (str(element.getAsJsonObject(), "id").equals(this.selected)) {
                return element.getAsJsonObject();
            }
        }

        return new JsonObject();
    }

    int pad() {
        return this.isPhone() ? 18 : 20;
    }

    /**
     * Usable content width. At the desktop width of 640 it is 640 − 40 = 600.
     */
    int w() {
        return this.logicalWidth - 2 * this.pad();
    }

    /**
     * Y of the action area. Phone layouts fix it at 344; on desktop a height of 500 gives 432.
     */
    int bottom() {
        return this.isPhone() ? 344 : this.logicalHeight - 68;
    }

    /**
     * Task rows start at y 104 with 22 px spacing and must end above the pager at bottom − 31.
     * With bottom 432: (432 − 31 − 104 − 20) / 22 + 1 = 277 / 22 + 1 = 13 rows. At least 1 row is
     * returned.
     */
    int listRows() {
        return this.isPhone() ? 7 : Math.max(1, (this.bottom() - 31 - 104 - 20) / 22 + 1);
    }

    /**
     * Does nothing while another request is waiting. A serialized body over 8192 characters only
     * sets a status; no id is stored and nothing is sent. Otherwise a fresh UUID becomes waiting
     * and travels as the request id.
     */
    void send(String operation, JsonObject body) {
        if (this.waiting.isEmpty()) {
            String json = body.toString();
            if (json.length() > 8192) {
                this.status = "需求数据超过单次安全上限，请减少复杂变体条目";
            } else {
                this.waiting = UUID.randomUUID().toString();
                this.sent = System.currentTimeMillis();
                CorporateMod.CHANNEL.sendToServer(new Request(this.waiting, this.token, this.mobile, this.company, operation, json));
                this.status = "正在核对服务端记录…";
            }
        }
    }

    void refresh() {
        this.send("view", new JsonObject());
    }

    /**
     * Two kinds of reply are accepted, and both must match token, mobile flag and company. A reply
     * whose requestId is the pending keepalive only clears that id and shows the status on
     * failure. A reply whose requestId equals waiting completes the user request. Any other reply
     * is dropped, including late ones after a timeout or a company switch.
     */
    void update(View view, JsonObject response) {
        if (view.token().equals(this.token) && view.mobile() == this.mobile && str(response, "company").equals(this.company) && !this.heartbeatRequest.isEmpty() && str(response, "requestId").equals(this.heartbeatRequest)) {
            this.heartbeatRequest = "";
            if (!flag(response, "okay")) {
                this.status = view.status();
            }

        } else if (view.token().equals(this.token) && view.mobile() == this.mobile && str(response, "company").equals(this.company) && str(response, "requestId").equals(this.waiting)) {
            this.waiting = "";
            this.status = view.status();
            if (response.has("view")) {
                this.data = response.getAsJsonObject("view");
            }

            // Every accepted reply replaces preview, so a reply without one leaves preview mode.
            this.preview = response.has("preview") ? response.getAsJsonObject("preview") : null;
            // A preview takes priority over every mode and restarts requirement paging at the
            // first page.
            if (this.preview != null) {
                this.mode = "preview";
                this.requirementPage = 0;
            } else if (flag(response, "okay") && this.mode.equals("publishing")) {
                this.mode = "list";
                this.draftItems.clear();
                this.drafts.clear();
                this.fields.clear();
                this.publishPermit = "";
                this.publishFingerprint = "";
                this.publishRequest = "";
            } else if (flag(response, "okay") && this.mode.equals("confirming")) {
                this.mode = "detail";
            } else if (this.mode.equals("publishing")) {
                this.mode = "draft";
            } else if (this.mode.equals("confirming")) {
                this.mode = "detail";
            }

            this.m_232761_();
        }
    }

    /**
     * Calls remember before leaving the current mode. It drops any preview and restarts
     * requirement paging in the new mode.
     */
    void go(String next) {
        this.remember();
        this.mode = next;
        this.preview = null;
        this.requirementPage = 0;
        this.m_232761_();
    }

    /**
     * Base body holding the selected task id. Claim, preview and cancel requests are built on it.
     */
    JsonObject identity() {
        JsonObject root = new JsonObject();
        root.addProperty("task", this.selected);
        return root;
    }

    public void m_86600_() {
        // A request unanswered 12000 ms after sent is abandoned. Clearing waiting makes a late
        // reply fail update's id match, and the screen falls back to the list.
        if (!this.waiting.isEmpty() && System.currentTimeMillis() - this.sent > 12000L) {
            this.waiting = "";
            this.preview = null;
            this.mode = "list";
            this.status = "回执超时，请刷新核对；不要重复支付或提交";
            this.m_232761_();
        }

    }

    /**
     * Dispatches on mode: "draft" and "publishing" show the form, "items" shows the requirement
     * editor, "detail", "preview" and "confirming" show the task, and anything else shows the
     * list.
     */
    void build() {
        if (this.isPhone()) {
            this.phoneNav();
        }

        int pad = this.pad();
        int width = this.w();
        if (!this.isPhone()) {
            this.button(this.logicalWidth - 108, 17, 88, 25, "刷新", this::refresh, this.waiting.isEmpty());
        }

        if (!this.mode.equals("draft") && !this.mode.equals("publishing")) {
            if (this.mode.equals("items")) {
                this.draftRequirements();
            } else if (!this.mode.equals("detail") && !this.mode.equals("preview") && !this.mode.equals("confirming")) {
                // companies and labels are parallel arrays, so a tab's index links its label to
                // its desk.
                String[] companies = new String[]{"AGRO", "MEDIC", "SALVAGE", "SHELTER", "GOVERNMENT"};
                String[] labels = new String[]{"农业", "生物", "能源", "重工", "政府"};
                int gap = 4;
                // Five tabs with four 4 px gaps. For a width of 600, each tab is (600 − 16) / 5 =
                // 116 px.
                int tabWidth = (width - gap * 4) / 5;

                for(int index = 0; index < companies.length; ++index) {
                    String next = companies[index];
                    // Switching desks clears the selection, page, view and preview. It also clears
                    // waiting, so the pending reply for the old desk is ignored and refresh is
                    // able to send.
                    this.tab(pad + index * (tabWidth + 4), 70, tabWidth, 22, labels[index], this.company.equals(next), () -> {
                        this.company = next;
                        this.selected = "";
                        this.page = 0;
                        this.data = new JsonObject();
                        this.preview = null;
                        this.waiting = "";
                        this.refresh();
                        this.m_232761_();
                    });
                }

                int top = 104;
                int rowHeight = this.isPhone() ? 27 : 22;
                JsonArray array = this.tasks();
                // Clamps page to the last page with tasks. With 30 tasks and 13 rows the last page
                // is 29 / 13 = 2. With no tasks, (0 − 1) / 13 truncates to 0.
                this.page = Math.max(0, Math.min(this.page, Math.max(0, (array.size() - 1) / this.listRows())));

                for(int index = 0; index < this.listRows(); ++index) {
                    int taskIndex = this.page * this.listRows() + index;
                    if (taskIndex >= array.size()) {
                        break;
                    }

                    JsonObject item = array.get(taskIndex).getAsJsonObject();
                    String id = str(item, "id");
                    String title = str(item, "description");
                    // Shows payable when the task carries it, and reward otherwise.
                    long reward = num(item, item.has("payable") ? "payable" : "reward");
                    this.button(pad, top + index * rowHeight, width, this.isPhone() ? 24 : 20, title + " · " + reward + " CR · " + state(str(item, "status")), () -> {
                        this.selected = id;
                        this.group = "";
                        this.go("detail");
                    });
                }

                int pagerY = this.isPhone() ? 302 : this.bottom() - 31;
                this.button(pad, pagerY, 64, 23, "上一页", () -> {
                    --this.page;
                    this.m_232761_();
                }, this.page > 0);
                this.button(pad + width - 64, pagerY, 64, 23, "下一页", () -> {
                    ++this.page;
                    this.m_232761_();
                }, (this.page + 1) * this.listRows() < array.size());
                // The publish entry appears only when the view grants canPublish. Phone layouts
                // otherwise get a refresh button in that slot, since they have no header refresh.
                if (flag(this.data, "canPublish")) {
                    this.button(pad, pagerY + 29, width, 23, "发布物资委托", () -> {
                        this.drafts.putIfAbsent("description", "");
                        this.go("draft");
                    }, this.waiting.isEmpty());
                } else if (this.isPhone()) {
                    this.button(pad, pagerY + 29, width, 23, "刷新委托", this::refresh, this.waiting.isEmpty());
                }
            } else {
                this.details();
            }
        } else {
            this.draft();
        }

    }

    /**
     * The GOVERNMENT form has no contribution field and no external or cooperative toggles, and
     * its description is placed higher. Phone and desktop lay out the same fields at different
     * positions.
     */
    void draft() {
        int pad = this.pad();
        int width = this.w();
        this.field("description", pad, this.company.equals("GOVERNMENT") ? 96 : 108, width, "任务标题及交付说明", "", this.company.equals("GOVERNMENT") ? 80 : 800, false);
        if (this.company.equals("GOVERNMENT")) {
            this.field("reward", pad, 156, 180, "收齐奖励 CR", "100", 13, true);
            this.field("minutes", pad, 216, 180, "接取后 / 现实分钟 / 0不限", "1440", 5, true);
            this.field("publicMinutes", pad + 198, 216, width - 198, "公开 / 现实分钟 / 0不限", "0", 5, true);
            this.button(pad, this.bottom() - 15, width, 28, "选择物资 / 下一步", () -> {
                this.go("items");
            });
        } else if (this.isPhone()) {
            this.field("reward", pad, 165, 94, "奖励 CR", "100", 13, true);
            this.field("minutes", pad + 106, 165, 98, "接取分钟 0不限", "1440", 5, true);
            this.field("publicMinutes", pad, 220, 94, "公开分钟 0不限", "0", 5, true);
            this.field("contribution", pad + 106, 220, 98, "贡献点 外部为0", "0", 5, true);
            this.button(pad, 259, width, 23, this.external ? "面向所有玩家" : "仅本集团在职员工", () -> {
                this.external = !this.external;
                this.m_232761_();
            }, !this.company.equals("GOVERNMENT"));
            this.button(pad, 289, width, 23, this.cooperative ? "允许已确认分配的小组" : "单人领取", () -> {
                this.cooperative = !this.cooperative;
                this.m_232761_();
            }, !this.company.equals("GOVERNMENT"));
            this.button(pad, 324, width, 25, "选择物资 / 下一步", () -> {
                this.go("items");
            });
        } else {
            this.field("reward", pad, 176, 160, "奖励 CR", "100", 13, true);
            this.field("minutes", pad + 178, 176, 160, "接取分钟 0不限", "1440", 5, true);
            // The third desktop column takes what is left of the width: 600 − 356 = 244 px.
            this.field("contribution", pad + 178 + 178, 176, width - 356, "贡献点 外部为0", "0", 5, true);
            this.field("publicMinutes", pad, 232, width, "公开有效期 / 现实分钟 / 0不限", "0", 5, true);
            this.button(pad, 277, width / 2 - 5, 25, this.external ? "面向所有玩家" : "仅本集团员工", () -> {
                this.external = !this.external;
                this.m_232761_();
            }, !this.company.equals("GOVERNMENT"));
            this.button(pad + width / 2 + 5, 277, width / 2 - 5, 25, this.cooperative ? "允许小组 / 分配须全员确认" : "单人领取", () -> {
                this.cooperative = !this.cooperative;
                this.m_232761_();
            }, !this.company.equals("GOVERNMENT"));
            this.button(pad, this.bottom() - 15, width, 28, "选择物资 / 下一步", () -> {
                this.go("items");
            });
        }

    }

    /**
     * Saves the form through remember and opens the item picker. A picked stack that is already
     * listed has its count raised by 1, capped at 1000000, so picking the same item three times
     * leaves one entry ×3. A new item is added with count 1 only while fewer than 16 are listed.
     */
    void choose() {
        this.remember();
        this.f_96541_.m_91152_(new MaterialItemPicker(this, stack -> {
            String item = MaterialItemCatalog.encode(stack);

            for(int index = 0; index < this.draftItems.size(); ++index) {
                if (this.draftItems.get(index).item().equals(item)) {
                    Requirement current = this.draftItems.get(index);
                    this.draftItems.set(index, new Requirement(item, Math.min(1000000, current.count() + 1)));
                    return;
                }
            }

            if (this.draftItems.size() < 16) {
                this.draftItems.add(new Requirement(item, 1));
            } else {
                this.status = "最多16种物资";
            }

        }));
    }

    /**
     * Editor rows start at y 112 with 27 px spacing above the pager at bottom − 44. With bottom
     * 432: (432 − 44 − 112 − 24) / 27 + 1 = 252 / 27 + 1 = 10 rows.
     */
    int requirementRows() {
        return this.isPhone() ? 6 : Math.max(1, (this.bottom() - 44 - 112 - 24) / 27 + 1);
    }

    /**
     * Detail rows start lower, at y 180: (432 − 44 − 180 − 24) / 27 + 1 = 7. That is capped by
     * requirementRows, and at least 1 is returned.
     */
    int detailRows() {
        return Math.max(1, Math.min(this.requirementRows(), (this.bottom() - 44 - 180 - 24) / 27 + 1));
    }

    void draftRequirements() {
        int pad = this.pad();
        int width = this.w();
        this.button(pad, 70, width / 2 - 4, 24, "返回参数", () -> {
            this.go("draft");
        });
        this.button(pad + width / 2 + 4, 70, width / 2 - 4, 24, "搜索添加物品", this::choose, this.draftItems.size() < 16);
        // Re-clamped on every build so that removing the last entry of a page leaves a valid page.
        this.requirementPage = Math.max(0, Math.min(this.requirementPage, Math.max(0, (this.draftItems.size() - 1) / this.requirementRows())));

        for(int index = 0; index < this.requirementRows(); ++index) {
            int item = this.requirementPage * this.requirementRows() + index;
            if (item >= this.draftItems.size()) {
                break;
            }

            Requirement requirement = this.draftItems.get(item);
            int y = 112 + index * 27;
            this.button(pad + 22, y, width - 78, 24, MaterialItemCatalog.decode(requirement.item()).m_41786_().getString() + " ×" + requirement.count(), () -> {
                // item is the position in draftItems, and QuantityScreen edits the entry at that
                // position.
                this.f_96541_.m_91152_(new QuantityScreen(this, item));
            });
            this.button(pad + width - 48, y, 48, 24, "移除", () -> {
                // Removes by position, then rebuilds so the positions bound to the row buttons are
                // recomputed.
                this.draftItems.remove(item);
                this.m_232761_();
            });
        }

        this.button(pad, this.bottom() - 44, 62, 23, "上一页", () -> {
            --this.requirementPage;
            this.m_232761_();
        }, this.requirementPage > 0);
        this.button(pad + width - 62, this.bottom() - 44, 62, 23, "下一页", () -> {
            ++this.requirementPage;
            this.m_232761_();
        }, (this.requirementPage + 1) * this.requirementRows() < this.draftItems.size());
        // Publishing needs at least one requirement and no outstanding request.
        this.button(pad, this.bottom() - 14, width, 28, "确认发布并预留报酬", this::publish, !this.draftItems.isEmpty() && this.waiting.isEmpty());
    }

    /**
     * Builds the publish body from the remembered drafts. If any number fails to parse, a status
     * is set and nothing is sent.
     */
    void publish() {
        try {
            JsonObject root = new JsonObject();
            root.addProperty("description", this.drafts.getOrDefault("description", ""));
            root.addProperty("reward", Long.parseLong(this.drafts.getOrDefault("reward", "100")));
            root.addProperty("minutes", Integer.parseInt(this.drafts.getOrDefault("minutes", "1440")));
            root.addProperty("publicMinutes", Integer.parseInt(this.drafts.getOrDefault("publicMinutes", "0")));
            // Contribution is forced to 0 for external tasks and for the GOVERNMENT desk.
            root.addProperty("contribution", !this.external && !this.company.equals("GOVERNMENT") ? Integer.parseInt(this.drafts.getOrDefault("contribution", "0")) : 0);
            root.addProperty("external", this.external);
            root.addProperty("group", this.cooperative);
            root.add("requirements", CorporateViewJson.GSON.toJsonTree(this.draftItems));
            // Fingerprint is the company plus the body before requestId, permit and revision are
            // added. Retrying an unchanged draft reuses the same publishRequest, while any edited
            // value gets a new UUID.
            String fingerprint = this.company + root;
            if (this.publishRequest.isEmpty() || !this.publishFingerprint.equals(fingerprint)) {
                this.publishRequest = UUID.randomUUID().toString();
                this.publishFingerprint = fingerprint;
                this.publishPermit = str(this.data, "publishPermit");
            }

            root.addProperty("requestId", this.publishRequest);
            // The permit and revision sent are always read from the latest view.
            root.addProperty("publishPermit", str(this.data, "publishPermit"));
            root.addProperty("revision", num(this.data, "revision"));
            // Set before sending so update can route the outcome back to "list" or "draft".
            this.mode = "publishing";
            this.send("publish", root);
            // A body refused before sending leaves nothing pending: back to the item list.
            if (this.waiting.isEmpty()) this.go("items");
        } catch (RuntimeException e) {
            this.status = "请核对整数金额、期限及物资数量";
        }

    }

    /**
     * Shows nothing beyond the list button when the selected task is no longer in the view.
     */
    void details() {
        int pad = this.pad();
        int width = this.w();
        this.button(pad, 70, 60, 23, "列表", () -> {
            this.go("list");
        });
        JsonObject task = this.current();
        if (task.size() != 0) {
            this.button(pad + 66, 70, 60, 23, "详情", () -> {
                this.f_96541_.m_91152_(new TextReportScreen(this, "交付与结算详情", this.detailsText()));
            });
            // A preview's materials replace the task's own. If both are absent, materials is null
            // and no rows are shown.
            TaskMaterials materials = CorporateViewJson.GSON.fromJson(this.preview == null ? task.get("materials") : this.preview.get("materials"), TaskMaterials.class);
            int values = materials == null ? 0 : materials.requirements.size();
            this.requirementPage = Math.max(0, Math.min(this.requirementPage, Math.max(0, (values - 1) / this.detailRows())));

            for(int line = 0; line < this.detailRows(); ++line) {
                int index = this.requirementPage * this.detailRows() + line;
                if (index >= values) {
                    break;
                }

                Requirement requirement = materials.requirements.get(index);
                int y = 180 + line * 27;
                this.button(pad + 22, y, width - (this.isPhone() ? 116 : 200), 24, MaterialItemCatalog.decode(requirement.item()).m_41786_().getString(), () -> {
                    this.f_96541_.m_91152_(new TextReportScreen(this, "需求型号", MaterialItemCatalog.decode(requirement.item()).m_41786_().getString() + "\n" + MaterialItemCatalog.id(MaterialItemCatalog.decode(requirement.item())) + "\n需求 " + requirement.count() + "\n" + requirement.item()));
                });
            }

            int bottom = this.bottom() - 44;
            this.button(pad, bottom, 62, 23, "上一页", () -> {
                --this.requirementPage;
                this.m_232761_();
            }, this.requirementPage > 0);
            this.button(pad + width - 62, bottom, 62, 23, "下一页", () -> {
                ++this.requirementPage;
                this.m_232761_();
            }, (this.requirementPage + 1) * this.detailRows() < values);
            // Only one action button is shown, in this priority: confirm a shown preview using its
            // token, request a preview if canSubmit, or claim if canClaim.
            if (this.preview != null) {
                this.button(pad, this.bottom() - 14, width, 28, "确认本次物资扣取", () -> {
                    JsonObject root = new JsonObject();
                    root.addProperty("token", str(this.preview, "token"));
                    this.mode = "confirming";
                    this.send("confirm", root);
                }, this.waiting.isEmpty());
            } else if (flag(task, "canSubmit")) {
                this.button(pad, this.bottom() - 14, width, 28, "提交物品 / 先预览", () -> {
                    this.send("preview", this.identity());
                }, this.waiting.isEmpty());
            } else if (flag(task, "canClaim")) {
                this.button(pad, this.bottom() - 14, width, 28, this.group.isBlank() ? "确认领取此委托" : "按已确认小组分配领取", () -> {
                    JsonObject root = this.identity();
                    root.addProperty("group", this.group);
                    this.send("claim", root);
                }, this.waiting.isEmpty());
                // The group button occupies the same slot as the cancel button. The two never
                // appear together because cancel requires that canClaim be false.
                if (flag(task, "groupAllowed") && this.data.has("groups")) {
                    this.button(pad + 132, 70, width - 132, 23, this.group.isBlank() ? "选小组" : "已选小组", this::cycleGroup);
                }
            }

            if (flag(task, "canCancel") && !flag(task, "canClaim")) {
                this.button(pad + 132, 70, width - 132, 23, "撤销", () -> {
                    this.f_96541_.m_91152_(new CancelScreen(this));
                });
            }

        }
    }

    /**
     * Cycles group through "" followed by the ids of groups whose leader equals the view's actor.
     * With ids ["", g1, g2] it goes "" → g1 → g2 → "". A group no longer listed gives indexOf −1,
     * which resets it to "".
     */
    void cycleGroup() {
        JsonArray groups = this.data.getAsJsonArray("groups");
        ArrayList<String> ids = new ArrayList<>();
        ids.add("");
        for (JsonElement element : groups) {
            JsonObject group = element.getAsJsonObject();
            if (str(group, "leader").equals(str(this.data, "actor"))) {
                ids.add(str(group, "id"));
            }
        }

        this.group = ids.get((ids.indexOf(this.group) + 1) % ids.size());
        this.m_232761_();
    }

    /**
     * Full text for the report screen. It covers timing, the receiver (taken from the preview when
     * present), the remaining reward, the locked shares, and one line per requirement.
     */
    String detailsText() {
        JsonObject task = this.current();
        TaskMaterials materials = CorporateViewJson.GSON.fromJson(this.preview == null ? task.get("materials") : this.preview.get("materials"), TaskMaterials.class);
        String receiver = this.preview != null ? str(this.preview, "receiver") : (this.company.equals("GOVERNMENT") ? "政府物资收购 提交后消耗" : this.company + " 集团配送仓");
        StringBuilder text = new StringBuilder(this.company.equals("GOVERNMENT") ? "" : "集团任务由用户委派与验收。收齐或到期已有新交货时，物资保留入库、奖励继续预留，用户在集团终端任务中心核验后才付款。\n").append(task.has("timing") ? TaskTime.describe(CorporateViewJson.GSON.fromJson(task.get("timing"), TaskTime.class), System.currentTimeMillis()) + "\n" : "").append(str(task, "description")).append("\n接收方：").append(receiver).append("\n本次剩余报酬：").append(num(task, task.has("payable") ? "payable" : "reward")).append(" CR\n");
        // Shares come from the preview when it has any, else from the task's groupShares. Without
        // shares, the text says the taker is paid.
        JsonObject shares = this.preview != null && this.preview.has("shares") ? this.preview.getAsJsonObject("shares") : (task.has("groupShares") ? task.getAsJsonObject("groupShares") : new JsonObject());
        if (shares.size() > 0) {
            text.append("锁定分配：");
            for (Entry<String, JsonElement> entry : shares.entrySet()) {
                Share share = CorporateViewJson.GSON.fromJson(entry.getValue(), Share.class);
                text.append(entry.getKey()).append(' ').append(share.percent).append("%（").append(share.duty).append("）  ");
            }

            text.append("\n按总奖励分账，不为每人复制奖励\n");
        } else {
            text.append("奖励支付给本委托的接取者\n");
        }

        if (materials != null) {
            for(int index = 0; index < materials.requirements.size(); ++index) {
                Requirement requirement = materials.requirements.get(index);
                // quantities is indexed in parallel with requirements, and it is 0 when there is
                // no preview.
                int quantity = this.preview == null ? 0 : this.preview.getAsJsonArray("quantities").get(index).getAsInt();
                // Remaining is count − delivered, and after-submit is remaining − quantity. For
                // example, 64 required, 20 delivered and 30 this time gives 44 remaining and 14
                // after submission.
                text.append(MaterialItemCatalog.decode(requirement.item()).m_41786_().getString()).append(" · ").append(MaterialItemCatalog.id(MaterialItemCatalog.decode(requirement.item()))).append("\n需求 ").append(requirement.count()).append(" · 已交 ").append(materials.delivered.get(index)).append(" · 剩余 ").append(requirement.count() - materials.delivered.get(index)).append(" · 本次 ").append(quantity).append(" · 提交后剩余 ").append(requirement.count() - materials.delivered.get(index) - quantity).append('\n');
            }
        }

        text.append('\n').append(TaskTime.partialDescription(CorporateViewJson.GSON.fromJson(task.get("timing"), TaskTime.class))).append("\n从背包与快捷栏（36格）收取精确型号，多余物品保留；装备与副手不收，库满不扣货。\n").append("领取不授予集团员工或主基地进入权限。\n").append("本次承接已交新物资后发布方主动撤销，剩余预留报酬补偿当前承接者；未交新货则退回出资方，历史已付款不重复结算。");
        return text.toString();
    }

    void draw(GuiGraphics graphics) {
        if (this.isPhone()) {
            this.phoneHeader(graphics, "物资委托", this.company.equals("GOVERNMENT") ? "政府 · 实际收货自动结算" : this.company + " · 手机合法交付入口");
        } else {
            this.heading(graphics, "物资委托", "精确型号 · 分批交付 · 实际入库与结算", this.company);
        }

        int pad = this.pad();
        int width = this.w();
        if (this.mode.equals("list")) {
            if (this.tasks().isEmpty()) {
                this.text(graphics, "当前没有可领取或你参与的物资委托", pad, 128, width, MUTED);
            }

            // Page indicator: the current page is 1-based, and the total is ceil(tasks / rows)
            // with a minimum of 1. For example, 30 tasks at 13 rows shows "1 / 3".
            this.text(graphics, this.page + 1 + " / " + Math.max(1, (this.tasks().size() + this.listRows() - 1) / this.listRows()), pad + 72, this.isPhone() ? 308 : this.bottom() - 25, width - 144, MUTED);
        } else if (!this.mode.equals("draft") && !this.mode.equals("publishing")) {
            if (this.mode.equals("items")) {
                for(int index = 0; index < this.requirementRows(); ++index) {
                    int item = this.requirementPage * this.requirementRows() + index;
                    if (item >= this.draftItems.size()) {
                        break;
                    }

                    // Icons are drawn 4 px below each editor row's y of 112 + index × 27, using
                    // the same requirementPage slice as the buttons.
                    graphics.m_280480_(MaterialItemCatalog.decode(this.draftItems.get(item).item()), pad, 116 + index * 27);
                }

                this.text(graphics, this.draftItems.size() + "种 · 点名称改数量", pad + 65, this.bottom() - 39, width - 130, MUTED);
            } else {
                JsonObject task = this.current();
                if (task.size() > 0) {
                    this.text(graphics, str(task, "description"), pad, 102, width, INK);
                    this.text(graphics, "剩余奖励 " + num(task, task.has("payable") ? "payable" : "reward") + " CR · " + state(str(task, "status")), pad, 121, width, GOLD);
                    this.text(graphics, this.preview != null ? str(this.preview, "receiver") : (this.company.equals("GOVERNMENT") ? "接收：政府 消耗物资" : this.company + " 集团配送仓"), pad, 140, width, MUTED);
                    this.text(graphics, TaskTime.compact(CorporateViewJson.GSON.fromJson(task.get("timing"), TaskTime.class), System.currentTimeMillis()), pad, 159, width, MUTED);
                    TaskMaterials materials = CorporateViewJson.GSON.fromJson(this.preview == null ? task.get("materials") : this.preview.get("materials"), TaskMaterials.class);

                    for(int line = 0; line < this.detailRows(); ++line) {
                        int position = this.requirementPage * this.detailRows() + line;
                        if (materials == null || position >= materials.requirements.size()) {
                            break;
                        }

                        Requirement requirement = materials.requirements.get(position);
                        ItemStack stack = MaterialItemCatalog.decode(requirement.item());
                        int y = 184 + line * 27;
                        graphics.m_280480_(stack, pad, y);
                        // Shows delivered/required plus, in preview, "+quantity" for this
                        // submission, otherwise "余" followed by the remaining count. For example,
                        // 20/64 余44.
                        String amount = materials.delivered.get(position) + "/" + requirement.count();
                        String status = amount + (this.preview != null ? " +" + this.preview.getAsJsonArray("quantities").get(position).getAsInt() : " 余" + (requirement.count() - materials.delivered.get(position)));
                        int statusWidth = this.isPhone() ? 88 : 170;
                        this.text(graphics, status, pad + width - statusWidth, y + 2, statusWidth, MUTED);
                    }
                }
            }
        } else if (this.company.equals("GOVERNMENT")) {
            this.wrap(graphics, "资金从政府委托资金池预留，政府收货后消耗物资。公开期限与接取倒计时独立，离线继续计时。限时部分交付按发布时规则结算，原物资不复制退回。", pad, 273, width, 5, MUTED);
        } else if (!this.isPhone()) {
            this.wrap(graphics, "精确匹配完整物品数据 多余物品保留\n领取后不能修改需求与奖励 收齐待用户验收付款\n收货后发布方撤销 全额预留奖励补偿承接方", pad, 318, width, 3, MUTED);
        }

        if (this.isPhone()) {
            this.phoneStatus(graphics);
        } else {
            this.footer(graphics, this.status.isBlank() ? "背包与快捷栏（36格） · 装备与副手不收 · 无需进入集团基地" : this.status);
        }

    }

    static String state(String value) {
        String label;
        switch (value) {
            case "OPEN":
                label = "可领取";
                break;
            case "ACCEPTED":
            case "TODO":
                label = "交付中";
                break;
            case "SUBMITTED":
                label = "待用户验收";
                break;
            case "APPROVED":
            case "VERIFIED":
                label = "已结算";
                break;
            case "CANCELLED":
                label = "已撤销";
                break;
            default:
                label = value;
        }

        return label;
    }

    /**
     * Collects a cancel reason and sends "cancel" through the owner with the task id, reason and
     * view revision. Its text tells whether the remaining reward compensates the taker or is
     * refunded, based on TaskTime.currentGoods.
     */
    static final class CancelScreen extends PanelScreen {
        final MaterialTaskScreen owner;

        CancelScreen(MaterialTaskScreen owner) {
            super("撤销物资委托", 640, 500, owner, true, false);
            this.owner = owner;
        }

        void build() {
            if (this.isPhone()) {
                this.phoneNav();
            }

            int pad = this.isPhone() ? 18 : 20;
            int width = this.logicalWidth - 2 * pad;
            this.field("reason", pad, 233, width, "撤销原因", "", 500, false);
            this.button(pad, 290, width, 29, "确认撤销并执行上述结算", () -> {
                // Returns to the owner before sending, so the owner's waiting, status and later
                // update apply to the screen now shown.
                this.owner.drafts.put("cancelReason", this.value("reason"));
                JsonObject root = this.owner.identity();
                root.addProperty("reason", this.value("reason"));
                root.addProperty("revision", MaterialTaskScreen.num(this.owner.data, "revision"));
                this.f_96541_.m_91152_(this.owner);
                this.owner.send("cancel", root);
            });
        }

        void draw(GuiGraphics graphics) {
            if (this.isPhone()) {
                this.phoneHeader(graphics, "撤销委托", "请核对已交物资和补偿");
            } else {
                this.heading(graphics, "撤销委托", "已收物资与历史报酬保留", this.owner.company);
            }

            int pad = this.isPhone() ? 18 : 20;
            int width = this.logicalWidth - 2 * pad;
            JsonObject task = this.owner.current();
            TaskMaterials progress = CorporateViewJson.GSON.fromJson(task.get("materials"), TaskMaterials.class);
            long reward = MaterialTaskScreen.num(task, task.has("payable") ? "payable" : "reward");
            this.wrap(graphics, TaskTime.currentGoods(CorporateViewJson.GSON.fromJson(task.get("timing"), TaskTime.class), progress) ? "本次承接已收到新物资。物资保留，剩余预留 " + reward + " CR 补偿当前承接方；协作按锁定比例分配，不发贡献点。历史付款不重复发放。" : "本次承接未交新货。撤销后剩余 " + reward + " CR 退回出资账户，历史已交物资和已付报酬保留。", pad, 96, width, this.isPhone() ? 7 : 5, GOLD);
            if (this.isPhone()) {
                this.phoneStatus(graphics);
            } else {
                this.footer(graphics, this.status);
            }

        }
    }

    /**
     * Edits the count of the draft requirement at position at. Input must parse as an integer from
     * 1 to 1000000; anything else sets a status and keeps this screen open.
     */
    static final class QuantityScreen extends PanelScreen {
        final MaterialTaskScreen owner;
        final int at;

        QuantityScreen(MaterialTaskScreen owner, int at) {
            super("物资数量", 640, 500, owner, true, false);
            this.owner = owner;
            this.at = at;
        }

        void build() {
            if (this.isPhone()) {
                this.phoneNav();
            }

            int pad = this.isPhone() ? 18 : 20;
            int width = this.logicalWidth - 2 * pad;
            this.field("count", pad, 150, width, "需求数量 1—1000000", "" + this.owner.draftItems.get(this.at).count(), 7, true);
            this.button(pad, 210, width, 27, "保存需求数量", () -> {
                try {
                    int count = Integer.parseInt(this.value("count"));
                    if (count < 1 || count > 1000000) {
                        throw new IllegalArgumentException();
                    }

                    Requirement current = this.owner.draftItems.get(this.at);
                    // Requirement is replaced rather than changed in place, keeping the item and
                    // taking the new count.
                    this.owner.draftItems.set(this.at, new Requirement(current.item(), count));
                    this.f_96541_.m_91152_(this.owner);
                } catch (RuntimeException e) {
                    this.status = "请输入1—1000000以内整数";
                }

            });
        }

        void draw(GuiGraphics graphics) {
            if (this.isPhone()) {
                this.phoneHeader(graphics, "需求数量", "只配置任务，不生成物品");
            } else {
                this.heading(graphics, "设置需求数量", "多余提交数量保留在玩家背包", this.owner.company);
            }

            this.text(graphics, MaterialItemCatalog.decode(this.owner.draftItems.get(this.at).item()).m_41786_().getString(), 20, 100, this.logicalWidth - 40, INK);
            if (this.isPhone()) {
                this.phoneStatus(graphics);
            } else {
                this.footer(graphics, this.status);
            }

        }
    }
}
