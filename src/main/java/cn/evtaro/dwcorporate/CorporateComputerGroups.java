/*
 * Runs a task-group page: a paged list of groups on the left and, for the selected group, either a
 * creation form, an invitation prompt, or one of three sections (members, allocation plan,
 * collaborative task claiming). The page fields hold the selected group, member, section, paging
 * and chosen task, while group data is read fresh from the JSON data on every call. update() must
 * run after new data arrives so that a group or member that no longer exists is replaced. build()
 * lays out inputs and buttons, draw() paints the matching text in the same order of early exits,
 * and every server-changing button goes through action().
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;
import cn.evtaro.deadworldeconomy.ComputerUi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.minecraft.client.gui.GuiGraphics;

final class CorporateComputerGroups extends CorporateComputerPages.Base {
    /**
     * Id of the selected group; empty means none, and update() replaces it with the first group's
     * id when it matches nothing.
     */
    String group = "";
    /**
     * Selected member name; change it through person(String) so the plan inputs are dropped as
     * well.
     */
    String person = "";
    /**
     * Section id; build() treats any value other than "members" or "plan" as the task-claiming
     * section.
     */
    String section = "members";
    boolean creating;
    /**
     * Zero-based page of the group list, eight groups per page.
     */
    int groupPage;
    /**
     * update() overwrites this with the page reported in the data, so a local change lasts only
     * until the next refresh.
     */
    int taskPage;
    /**
     * Id of the eligible task chosen in the list; the claim button stays disabled unless it
     * matches a claimable entry on the current page.
     */
    long task;

    CorporateComputerGroups(ComputerScreen computer) {
        super(computer);
    }

    public String title() {
        return "任务协作 · 分工与结算";
    }

    @Override
    public void open() {
        // The task paging buttons call this again after changing taskPage.
        this.send("task_refresh");
    }

    @Override
    JsonObject args() {
        JsonObject out = super.args();
        out.addProperty("taskPage", this.taskPage);
        return out;
    }

    JsonArray groups() {
        return ComputerScreen.array(this.c.data, "groups");
    }

    /**
     * Linear scan by id; an empty object means nothing is selected, and callers test size() == 0
     * for that case.
     */
    JsonObject current() {
        for (JsonElement item : this.groups()) {
            if (!ComputerScreen.s(item.getAsJsonObject(), "id").equals(this.group)) continue;
            return item.getAsJsonObject();
        }
        return new JsonObject();
    }

    JsonObject members() {
        return ComputerScreen.obj(this.current(), "members");
    }

    // Switching the selected member discards the edited percent/duty inputs
    void person(String value) {
        this.person = value;
        // Both the draft and the field entries go, so neither value carries over to the next
        // member.
        this.drafts.remove("percent");
        this.drafts.remove("duty");
        this.fields.remove("percent");
        this.fields.remove("duty");
    }

    @Override
    public void update() {
        super.update();
        // The selected group vanished or was never set: fall back to the first group, or to ""
        // when there are none.
        if (this.current().size() == 0) {
            this.group = this.groups().isEmpty() ? "" : ComputerScreen.s(this.groups().get(0).getAsJsonObject(), "id");
        }
        // Same repair for the member, taking the first key of the members object; an empty group
        // yields "".
        if (!this.members().has(this.person)) {
            this.person(this.members().keySet().stream().findFirst().orElse(""));
        }
        // Clamps the page to the last one, (size - 1) / 8: 17 groups give page 2, and 0 groups
        // give (-1) / 8 = 0 because Java division truncates toward zero.
        this.groupPage = Math.min(this.groupPage, Math.max(0, (this.groups().size() - 1) / 8));
        this.taskPage = (int)ComputerScreen.n(this.c.data, "taskPage");
    }

    /**
     * The target parameter is sent under the key "role", while the key "target" always carries the
     * selected group id.
     */
    void action(String type, String target, long amount, String textValue, long id) {
        JsonObject payload = this.textArg(textValue);
        payload.addProperty("target", this.group);
        payload.addProperty("role", target);
        payload.addProperty("amount", amount);
        payload.addProperty("taskId", id);
        // The confirmation key joins the type with the payload's JSON text, and the request
        // "task_group_" + type is sent only when confirm returns true.
        if (this.c.confirm("group:" + type + payload, "办理小组操作：" + CorporateComputerGroups.label(type))) {
            this.send("task_group_" + type, payload);
        }
    }

    /**
     * Any type not listed, including "leave", falls to the default label describing leaving the
     * group.
     */
    static String label(String type) {
        switch (type) {
            case "create": {
                return "创建小组";
            }
            case "invite": {
                return "邀请同事";
            }
            case "accept": {
                return "接受邀请";
            }
            case "decline": {
                return "拒绝邀请";
            }
            case "set": {
                return "修改分配，需要全员重新确认";
            }
            case "confirm": {
                return "确认当前分工和报酬比例";
            }
            case "claim": {
                return "按已确认比例锁定名单并接取任务";
            }
            case "remove": {
                return "移除成员或撤回邀请";
            }
            default: {
                return "退出小组，未提交的执行中任务按规则撤销退款";
            }
        }
    }

    public void backdrop(GuiGraphics context) {
        this.split(context, 98);
    }

    public void build() {
        // Only fields is emptied on each build; drafts are left alone here and are dropped only by
        // person(String).
        this.fields.clear();
        this.key(126, 68, 123, "返回任务工作台", () -> this.c.navigate("tasks"));
        // The create or back toggle is disabled when the task feature is locked, and the early
        // return below leaves draw() to show the empty state.
        this.key(510, 68, 114, this.creating ? "返回小组列表" : "创建任务小组", !ComputerScreen.flag(this.c.data, "taskLocked"), () -> {
            this.creating = !this.creating;
            this.c.rebuild();
        });
        if (ComputerScreen.flag(this.c.data, "taskLocked")) {
            return;
        }
        // Count of rows on this page: with 19 groups on page 2, min(8, 19 - 16) = 3 rows, indices
        // 16 to 18, drawn 25 pixels apart.
        for (int i = 0; i < Math.min(8, this.groups().size() - this.groupPage * 8); ++i) {
            JsonObject item = this.groups().get(this.groupPage * 8 + i).getAsJsonObject();
            String id = ComputerScreen.s(item, "id");
            // Selecting a row clears the member first so that update() picks the new group's first
            // member, then leaves creation mode.
            this.c.row(126, 102 + i * 25, 179, ComputerScreen.s(item, "name") + (ComputerScreen.flag(item, "invited") ? " · 邀请" : ""), id.equals(this.group), () -> {
                this.group = id;
                this.person("");
                this.update();
                this.creating = false;
                this.c.rebuild();
            });
        }
        this.key(126, 315, 74, "上一页", this.groupPage > 0, () -> {
            --this.groupPage;
            this.c.rebuild();
        });
        // Enabled while another page exists: with 16 groups on page 1, 2 * 8 < 16 is false.
        this.key(208, 315, 74, "下一页", (this.groupPage + 1) * 8 < this.groups().size(), () -> {
            ++this.groupPage;
            this.c.rebuild();
        });
        int x = 321;
        int w = 296;
        JsonObject selected = this.current();
        // The creation form is checked before any selected-group logic, so it shows even when no
        // group is selected.
        if (this.creating) {
            this.field("name", x, 166, w, "小组名称", "", 32);
            this.key(x, 217, w, "确认创建小组", () -> this.action("create", "", 0L, this.value("name"), 0L));
            return;
        }
        if (selected.size() == 0) {
            return;
        }
        // An invited group shows only accept and decline; the sections appear after joining.
        if (ComputerScreen.flag(selected, "invited")) {
            this.key(x, 241, 140, "接受小组邀请", () -> this.action("accept", "", 0L, "", 0L));
            this.key(x + 148, 241, 148, "拒绝小组邀请", () -> this.action("decline", "", 0L, "", 0L));
            return;
        }
        String[] sectionIds = new String[]{"members", "plan", "tasks"};
        String[] sectionLabels = new String[]{"成员", "分配方案", "协作接单"};
        for (int i = 0; i < 3; ++i) {
            String id = sectionIds[i];
            this.c.choice(x + i * 101, 128, 94, sectionLabels[i], id.equals(this.section), () -> {
                this.remember();
                this.section = id;
                this.c.rebuild();
            });
        }
        if (this.section.equals("members")) {
            // One 16-pixel row per member in the members object's key order, with no paging.
            ArrayList<String> names = new ArrayList<>(this.members().keySet());
            for (int i = 0; i < names.size(); ++i) {
                String name = names.get(i);
                JsonObject member = this.members().getAsJsonObject(name);
                this.c.control(x, 159 + i * 16, w, 16, name + "  " + ComputerScreen.n(member, "percent") + "%  " + ComputerScreen.s(member, "duty"), "", "", ComputerUi.Kind.ROW, name.equals(this.person), true, () -> {
                    this.person(name);
                    this.c.rebuild();
                });
            }
            this.field("invite", x, 293, 213, "同事游戏名 / 待撤回邀请", "", 16);
            // Invite and remove are enabled only when the selected group carries the editable
            // flag.
            this.key(x + 219, 293, 77, "邀请", ComputerScreen.flag(selected, "editable"), () -> this.action("invite", this.value("invite"), 0L, "", 0L));
            // An empty invite field removes the selected member instead
            this.key(x, 320, 144, "移除 / 撤邀", ComputerScreen.flag(selected, "editable"), () -> this.action("remove", this.value("invite").isBlank() ? this.person : this.value("invite"), 0L, "", 0L));
            // Leaving is blocked only while the active task's status is SUBMITTED.
            this.key(x + 152, 320, 144, "退出小组", !ComputerScreen.s(selected, "activeTaskStatus").equals("SUBMITTED"), () -> this.action("leave", "", 0L, "", 0L));
        } else if (this.section.equals("plan")) {
            ArrayList<String> names = new ArrayList<>(this.members().keySet());
            // indexOf returns -1 when the selected member is not in the group, which disables both
            // arrows.
            int index = names.indexOf(this.person);
            this.key(x, 182, 30, "‹", index > 0, () -> {
                // The lambdas capture names and index from this build; rebuild() computes them
                // again for the new member.
                this.person(names.get(index - 1));
                this.c.rebuild();
            });
            this.key(x + w - 30, 182, 30, "›", index >= 0 && index + 1 < names.size(), () -> {
                this.person(names.get(index + 1));
                this.c.rebuild();
            });
            JsonObject member = ComputerScreen.obj(this.members(), this.person);
            this.field("percent", x, 229, 70, "比例 %", ComputerScreen.s(member, "percent"), 3);
            this.field("duty", x + 78, 229, w - 78, "分工", ComputerScreen.s(member, "duty"), 80);
            // Applies to every input now in fields, which at this point are just percent and duty.
            this.fields.values().forEach(field -> {
                field.f_93623_ = ComputerScreen.flag(selected, "editable") && !this.c.pending();
            });
            this.key(x, 263, w, "保存分配方案", ComputerScreen.flag(selected, "editable"), () -> {
                try {
                    // A blank or non-integer percent fails parsing and shows the status message
                    // instead of sending anything.
                    this.action("set", this.person, Long.parseLong(this.value("percent")), this.value("duty"), 0L);
                }
                catch (NumberFormatException e) {
                    this.c.status("比例须为 1—100 的整数");
                }
            });
            // True when the actor's name appears in the confirmed array, compared with
            // case-sensitive equals.
            boolean consent = ComputerScreen.array(selected, "confirmed").asList().stream().anyMatch(value -> value.getAsString().equals(ComputerScreen.s(this.c.data, "actor")));
            // Enabled only when the plan is ready, the actor has not confirmed, and no task is
            // active; the group's version is sent as the amount.
            this.key(x, 315, w, consent ? "已确认当前分配" : "确认分工和报酬比例", ComputerScreen.flag(selected, "planReady") && !consent && ComputerScreen.n(selected, "activeTask") == 0L, () -> this.action("confirm", "", ComputerScreen.n(selected, "version"), "", 0L));
        } else if (ComputerScreen.n(selected, "activeTask") > 0L) {
            this.key(x, 245, w, "进入任务工作台提交个人报告", () -> {
                CorporateComputerPages.Tasks page = new CorporateComputerPages.Tasks(this.c);
                page.selected = ComputerScreen.n(selected, "activeTask");
                this.c.push("tasks", page);
            });
        } else {
            // Eligible tasks for the current page, one 20-pixel row each.
            JsonArray eligible = ComputerScreen.array(this.c.data, "eligible");
            for (int i = 0; i < eligible.size(); ++i) {
                JsonObject candidate = eligible.get(i).getAsJsonObject();
                long id = ComputerScreen.n(candidate, "id");
                this.c.control(x, 158 + i * 20, w, 18, "#" + id + " · " + ComputerScreen.n(candidate, "reward") + " CR  " + ComputerScreen.s(candidate, "description"), "", "", ComputerUi.Kind.ROW, this.task == id, true, () -> {
                    this.task = id;
                    this.c.rebuild();
                });
            }
            // Paging only re-requests data; the page actually shown comes from the data through
            // update().
            this.key(x, 315, 51, "‹", this.taskPage > 0, () -> {
                --this.taskPage;
                this.open();
            });
            this.key(x + 245, 315, 51, "›", this.taskPage + 1 < ComputerScreen.n(this.c.data, "taskPages"), () -> {
                ++this.taskPage;
                this.open();
            });
            // Only the leader may claim, once every member has confirmed the plan
            this.key(x + 59, 315, 178, "确认接取所选任务", ComputerScreen.s(selected, "leader").equals(ComputerScreen.s(this.c.data, "actor")) && ComputerScreen.flag(selected, "planReady") && ComputerScreen.array(selected, "confirmed").size() == this.members().size() && eligible.asList().stream().anyMatch(value -> ComputerScreen.n(value.getAsJsonObject(), "id") == this.task && ComputerScreen.flag(value.getAsJsonObject(), "canClaim")), () -> this.action("claim", "", 0L, "", this.task));
        }
    }

    /**
     * Follows the same early exits as build() in the same order, so text and controls stay in
     * step.
     */
    public void draw(GuiGraphics context) {
        int x = 321;
        int w = 296;
        JsonObject selected = this.current();
        if (ComputerScreen.flag(this.c.data, "taskLocked")) {
            this.c.empty(context, 135, 126, 473, 162, "people", "先加入一个集团", "任务小组由本集团同事组成，不授予额外职务或管理权限。");
            return;
        }
        if (this.creating) {
            this.c.wrap(context, "为一次认真协作做好准备", x, 110, w, 2, ComputerScreen.ACCENT);
            this.c.wrap(context, "接受邀请与确认分成分别办理。比例合计 100%，全员确认后才可共同接取任务。", x, 254, w, 4, ComputerScreen.MUTED);
            return;
        }
        if (selected.size() == 0) {
            this.c.empty(context, x, 130, w, 150, "people", "一起完成下一项任务", "创建小组并邀请同事；分工和报酬比例需要每个人确认。");
            return;
        }
        this.c.text(context, ComputerScreen.s(selected, "name") + " · 组长 " + ComputerScreen.s(selected, "leader"), x, 105, w, ComputerScreen.ACCENT);
        if (ComputerScreen.flag(selected, "invited")) {
            this.c.wrap(context, ComputerScreen.s(selected, "leader") + " 邀请你加入小组。接受后仍需确认具体分工与报酬比例，不会自动接任务。", x, 158, w, 4, ComputerScreen.TEXT);
            return;
        }
        if (this.section.equals("plan")) {
            // The total is drawn in the accent colour only when it is exactly 100, and in gold
            // otherwise.
            this.c.text(context, "合计 " + ComputerScreen.n(selected, "total") + "% · 已确认 " + ComputerScreen.array(selected, "confirmed").size() + " / " + this.members().size(), x, 162, w, ComputerScreen.n(selected, "total") == 100L ? ComputerScreen.ACCENT : ComputerScreen.GOLD);
            this.c.text(context, this.person, x + 36, 188, w - 72, ComputerScreen.TEXT);
            this.c.text(context, "比例 %       具体分工", x, 213, w, ComputerScreen.MUTED);
            this.c.text(context, "接单后锁定名单和比例 · 奖励按真实任务结算", x, 297, w, ComputerScreen.MUTED);
        } else if (this.section.equals("tasks") && ComputerScreen.n(selected, "activeTask") > 0L) {
            this.c.wrap(context, "正在执行 #" + ComputerScreen.n(selected, "activeTask") + "。每名成员提交自己的报告，全员交付后进入主管验收。", x, 163, w, 4, ComputerScreen.TEXT);
        } else if (this.section.equals("tasks") && ComputerScreen.array(this.c.data, "eligible").isEmpty()) {
            this.c.empty(context, x, 161, w, 137, "check", "暂无可协作的公开任务", "管理层发布时须明确允许小组协作；不会强行改变单人任务。");
        }
    }
}
