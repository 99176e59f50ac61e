/*
 * Runs material-delivery tasks for a company: managers publish them, players claim them, preview
 * what they can hand in, confirm the delivery, or cancel. Every entry point first calls allowed,
 * then reads a fresh ledger snapshot, decodes it into state and wraps that in a Tx whose save
 * writes it back. Two in-memory maps keyed by player UUID hold short-lived tokens. View issues a
 * publish permit that the permit path of publish must present, and preview issues a pending
 * delivery that confirm uses once. Task fingerprints tie each token to the exact task state the
 * player saw, so any change in between makes the later call fail.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;
import cn.evtaro.deadworldeconomy.TaskMaterialDelivery;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class MaterialTaskService {
    /**
     * One pending delivery per player UUID. A new preview replaces the previous one, and confirm
     * removes it before checking it, so each token can be used once. Entries carry a
     * System.nanoTime expiry.
     */
    private static Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();
    /**
     * One publish permit per player UUID. View issues it, and a publish on the permit path removes
     * it once it has been checked.
     */
    private static Map<UUID, PublishPermit> PUBLISH = new ConcurrentHashMap<>();

    private MaterialTaskService() {}

    public static void clear() {
        PENDING.clear();
        PUBLISH.clear();
    }

    /**
     * Removes only this player's outstanding permit and pending delivery; other players' tokens
     * stay until they expire or are replaced.
     */
    public static void clear(UUID player) {
        PENDING.remove(player);
        PUBLISH.remove(player);
    }

    /**
     * Guard that every public operation runs before touching the ledger. The f_8924_.m_18695_()
     * condition must be true, and the lookup by this player's UUID (m_20148_) must return this
     * very ServerPlayer object, not another object with the same UUID; otherwise require rejects
     * the call.
     */
    static void allowed(ServerPlayer player) {
        CorporateService.require(player.f_8924_.m_18695_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player,
                "账本与真实玩家连接不在同一权威线程，未扣款");
    }

    /**
     * Looks the task up by id in that company's task list and throws IllegalArgumentException when
     * it is absent. It reads state.companies.get(company) directly, so callers check the company
     * code first, through tx or COMPANIES.
     */
    static TaskService.Task find(CorporateService.State state, String company, long task) {
        return state.companies.get(company).tasks.stream()
                .filter(item -> item.id == task)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("任务不存在，未开始收货"));
    }

    /**
     * Participation here means an exact match with the single assignee name; no other member of
     * the task counts.
     */
    public static boolean participant(TaskService.Task task, String player) {
        return task.assignee.equals(player);
    }

    private static String fingerprint(TaskService.Task task) {
        return task.id + ":" + task.assignee + ":" + task.status + ":"
                + CorporateService.GSON.toJson(task.materials);
    }

    /**
     * Rejects unknown company codes before building the Tx. The Tx records the snapshot revision
     * that this read was based on.
     */
    private static CorporateService.Tx tx(CorporateLedgerApi.Snapshot snapshot, CorporateService.State state,
            String company, CorporateService.Actor actor) {
        CorporateService.require(CorporateLedgerApi.COMPANIES.contains(company), "集团不存在");
        return new CorporateService.Tx(snapshot.revision(), state, state.companies.get(company), actor);
    }

    private static String save(CorporateService.Tx tx, String message) {
        return CorporateService.save(tx, message);
    }

    /**
     * Entry for the phone view. It passes revision 0 because the permit path never compares
     * revisions, and it forwards the client's request id and permit token.
     */
    public static String publishFromView(ServerPlayer player, String company, String materialPublishRequest,
            String permitToken, CorporateService.Request request,
            List<TaskMaterialDelivery.Requirement> requirements, boolean public_collection) {
        return publish(player, company, 0L, permitToken, materialPublishRequest, request, requirements,
                public_collection);
    }

    /**
     * Serializes the whole request, the requirement list and the public flag, joined by "|". A
     * repeated request id carrying any different content then fails the fingerprint comparison.
     */
    private static String publicationFingerprint(CorporateService.Request request,
            List<TaskMaterialDelivery.Requirement> requirements, boolean public_collection) {
        return CorporateService.GSON.toJson(request) + "|" + CorporateService.GSON.toJson(requirements)
                + "|" + public_collection;
    }

    /**
     * Hands out the player's still-valid permit for this connection and company again (a picker's or
     * another page's view must not make the screen's permit stale), otherwise a fresh random token.
     * 600000000000 ns is 10 minutes. Expired permits of all players are swept out on every issue.
     */
    private static String publishPermit(ServerPlayer player, String company) {
        long now = System.nanoTime();
        // 先清理已过期的发布确认
        PUBLISH.values().removeIf(permit -> now > permit.expires());
        PublishPermit held = PUBLISH.get(player.m_20148_());
        if (held != null && held.connection() == player && held.company().equals(company)) return held.token();
        PublishPermit issued = new PublishPermit(UUID.randomUUID().toString(), company, player,
                now + 600000000000L);
        PUBLISH.put(player.m_20148_(), issued);
        return issued.token();
    }

    public static String claim(ServerPlayer player, String company, long task, String group) {
        allowed(player);
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        CorporateService.State state = CorporateService.read(snapshot);
        CorporateService.Actor actor = CorporateMod.actor(player);
        CorporateService.Tx service = tx(snapshot, state, company, actor);
        TaskService.Task found = find(state, company, task);
        CorporateService.require(found.status.equals("OPEN")
                && found.live()
                && TaskService.mayClaim(service.company, actor, found, service.now),
                "原件任务已变化或你不能承接，请先查询任务再接包");
        if (!group.isBlank()) return save(service, TaskGroupService.act(service, actor,
                new CorporateService.Request("task_group_claim", group, "", 0L, 0, 0, 0, found.id, "", "")));
        found.assignee = actor.name();
        found.status = "TODO";
        TaskDeadlines.start(found.timing, service.now, found.materials);
        service.log("任务 #" + found.id + " 真实物资已由 " + actor.name()
                + " 在任务表接包，交付后再收货");
        return save(service, "已承接原件任务 #" + found.id + "，未预扣员工物品");
    }

    /**
     * Only the assignee may preview. The inventory check runs against missingRequirements, so
     * amounts already delivered are not asked for again. The stored Pending keeps the fingerprint
     * and this exact preview, and confirm later delivers those quantities rather than scanning the
     * inventory again.
     */
    public static JsonObject preview(ServerPlayer player, String company, long task) {
        allowed(player);
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        CorporateService.State state = CorporateService.read(snapshot);
        CorporateService.Actor actor = CorporateMod.actor(player);
        CorporateService.require(CorporateLedgerApi.COMPANIES.contains(company), "集团不存在");
        TaskService.Task found = find(state, company, task);
        CorporateService.require(participant(found, actor.name()), "物资库存只对任务参与者显示");
        CorporateService.require(found.materials != null, "该任务不是物资任务");
        TaskMaterialDelivery.Preview inventory = TaskMaterialDelivery.preview(player,
                found.materials.missingRequirements());
        // 丢弃已过期的交付确认
        PENDING.values().removeIf(pending -> System.nanoTime() > pending.expires());
        // 90000000000 ns is 90 seconds. This put overwrites any earlier pending token of the
        // caller.
        Pending pending = new Pending(UUID.randomUUID().toString(), company, found.id, fingerprint(found),
                inventory, System.nanoTime() + 90000000000L);
        PENDING.put(player.m_20148_(), pending);
        JsonObject json = new JsonObject();
        json.addProperty("taskId", Long.valueOf(found.id));
        json.addProperty("token", pending.token());
        json.addProperty("fingerprint", pending.fingerprint());
        json.add("quantities", CorporateService.GSON.toJsonTree(inventory.quantities()));
        json.add("materials", CorporateService.GSON.toJsonTree(found.materials));
        json.addProperty("receiver", company + " 集团配送仓");
        json.add("shares", CorporateService.GSON.toJsonTree(found.groupShares == null ? Map.of() : found.groupShares));
        return json;
    }

    /**
     * Sets CANCELLED, pays the remaining reward to the claimant (split over a group) and logs the
     * reason inside the caller's Tx, which the caller saves. Nothing in this method moves items back
     * to anyone.
     */
    static String compensate(CorporateService.Tx context, TaskService.Task target,
            String reason) {
        long rest = TaskDeadlines.remaining(target);
        Map<String, Long> payments = TaskGroupService.grouped(target) ? TaskGroupService.split(rest, target.groupShares)
                : Map.of(target.assignee, rest);
        payments.forEach((payee, amount) -> { if (amount > 0) context.move("C:" + context.symbol, "P:" + payee, "CR", amount); });
        target.status = "CANCELLED";
        target.materialCompensated = true;
        target.review = reason.trim();
        target.reviewed = context.now;
        TaskGroupService.finish(context.company, target);
        String receipt = "任务 #" + target.id + " 已取消：" + reason + "；剩余 " + rest + " CR 补偿承接方";
        context.log(receipt);
        return receipt + "，未重复预扣员工物品";
    }

    /**
     * The client's revision must equal the snapshot revision exactly, so a cancel sent from an
     * older page fails even if this task itself is unchanged. The task must also be live, and
     * mayReview must allow the caller. It then settles as task_cancel does (refund or compensate)
     * and saves once.
     */
    public static String cancel(ServerPlayer player, String company, long task, String reason, long revision) {
        allowed(player);
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        CorporateService.State state = CorporateService.read(snapshot);
        CorporateService.Actor actor = CorporateMod.actor(player);
        CorporateService.Tx service = tx(snapshot, state, company, actor);
        TaskService.Task found = find(state, company, task);
        CorporateService.require(snapshot.revision() == revision && found.live()
                && TaskUserReview.mayReview(service.company, actor, found), "任务已变化，未取消任务");
        return save(service, TaskService.act(service, actor,
                new CorporateService.Request("task_cancel", "", "", 0L, 0, 0, 0, found.id, reason, "")));
    }

    /**
     * Revision-checked path. It passes an empty token and an empty request id, so businessRevision
     * must match the snapshot and no publication receipt is stored.
     */
    public static String publish(ServerPlayer player, String company, long businessRevision,
            CorporateService.Request request, List<TaskMaterialDelivery.Requirement> requirements,
            boolean public_collection) {
        return publish(player, company, businessRevision, "", "", request, requirements,
                public_collection);
    }

    /**
     * Both public entry points end here. With no permit token, the snapshot revision must equal
     * businessRevision. With a token, the revision is not compared, and the request id guards
     * against repeats instead. The shared checks require a user actor, rank MANAGER or above, and
     * an action of task_create or task_publish. Public collection is allowed only for task_publish
     * with zero periods.
     */
    private static String publish(ServerPlayer player, String company, long businessRevision,
            String permitToken, String materialPublishRequest, CorporateService.Request request,
            List<TaskMaterialDelivery.Requirement> requirements, boolean public_collection) {
        allowed(player);
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        if (permitToken.isEmpty()) {
            CorporateService.require(snapshot.revision() == businessRevision, "页面已更新，请重新确认发布");
        }
        CorporateService.State state = CorporateService.read(snapshot);
        CorporateService.Actor actor = CorporateMod.actor(player);
        CorporateService.Tx service = tx(snapshot, state, company, actor);
        TaskUserReview.requireUser(actor);
        CorporateService.require(CorporateService.rank(service.company, actor) >= CorporateService.Role.MANAGER.ordinal(),
                "仅主管及以上可发布物资委托");
        CorporateService.require(Set.of("task_create", "task_publish").contains(request.action()), "物资发布操作无效");
        CorporateService.require(!public_collection || request.action().equals("task_publish") && request.periods() == 0,
                "面向所有玩家的委托应公开发布，不能发放任职贡献点");
        // The materials are built from the requirements before any state is changed.
        TaskMaterials expected = TaskMaterials.create(requirements);
        String fingerprint = publicationFingerprint(request, requirements, public_collection);
        // Repeat handling: first look for a stored receipt under the publisher UUID and request
        // id, then for a task carrying the same request id and publisher. If either exists and the
        // content is the same, the earlier task number is returned. If the content differs, the
        // request is rejected. In both cases no second task is created.
        if (!permitToken.isEmpty()) {
            TaskService.MaterialPublicationReceipt previous = service.company.materialPublications.get(
                    player.m_20148_() + ":" + materialPublishRequest);
            if (previous != null) {
                CorporateService.require(fingerprint.equals(previous.fingerprint), "同一发布确认的内容已变化，请刷新并重新核对");
                return "该物资委托已发布 #" + previous.task + "，未重复预留报酬";
            }
            for (TaskService.Task candidate : service.company.tasks) {
                if (materialPublishRequest.equals(candidate.materialPublishRequest)
                        && player.m_20148_().toString().equals(candidate.materialPublisherUuid)) {
                    CorporateService.require(fingerprint.equals(candidate.materialPublishFingerprint), "同一发布确认的内容已变化，请刷新并重新核对");
                    return "该物资委托已发布 #" + candidate.id + "，未重复预留报酬";
                }
            }
            // Only a request not yet published reaches this point. The permit must be for this
            // connection object and this company, carry this token, and be within its expiry. The
            // receipt archive is capped at 8192 entries.
            PublishPermit permit = PUBLISH.get(player.m_20148_());
            CorporateService.require(permit != null && permit.connection() == player && permit.company().equals(company)
                    && permit.token().equals(permitToken) && System.nanoTime() <= permit.expires(),
                    "发布确认已过期，请刷新后重新核对；未扣款");
            CorporateService.require(service.company.materialPublications.size() < 8192,
                    "物资发布凭证档案已满，请管理员检查归档；未扣款");
            // The permit is used up here, so a second submit with the same token and request id is
            // answered by the repeat checks above.
            PUBLISH.remove(player.m_20148_());
        }
        String result = TaskService.act(service, actor, request);
        // Takes the last task in the list as the one that act has just created.
        TaskService.Task publication = service.company.tasks.get(service.company.tasks.size() - 1);
        publication.materials = expected;
        expected.fund = publication.funder;
        publication.externalMaterial = public_collection;
        publication.materialPublishRequest = materialPublishRequest;
        // Fingerprint and publisher UUID are stored only on the permit path. Tasks from the
        // revision-checked path keep an empty publisher, which never matches a UUID in the repeat
        // loop.
        publication.materialPublishFingerprint = permitToken.isEmpty() ? "" : fingerprint;
        publication.materialPublisherUuid = permitToken.isEmpty() ? "" : player.m_20148_().toString();
        if (!permitToken.isEmpty()) {
            TaskService.MaterialPublicationReceipt receipt = new TaskService.MaterialPublicationReceipt();
            receipt.publisher = player.m_20148_().toString();
            receipt.request = materialPublishRequest;
            receipt.fingerprint = fingerprint;
            receipt.task = publication.id;
            // The key "<publisher uuid>:<request id>" is the same one the repeat lookup reads.
            service.company.materialPublications.put(receipt.publisher + ":" + materialPublishRequest, receipt);
        }
        return save(service, result + "；物资收齐后待用户验收，分批交付累计入库");
    }

    public static String confirm(ServerPlayer player, String token) {
        allowed(player);
        Pending pending = PENDING.remove(player.m_20148_());
        CorporateService.require(pending != null && pending.token().equals(token) && System.nanoTime() <= pending.expires(),
                "交付确认已过期或已经使用，请重新预览");
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        CorporateService.State state = CorporateService.read(snapshot);
        CorporateService.Actor actor = CorporateMod.actor(player);
        CorporateService.Tx service = tx(snapshot, state, pending.company(), actor);
        TaskService.Task task = find(state, pending.company(), pending.task());
        CorporateService.require(task.status.equals("TODO") && participant(task, actor.name())
                && fingerprint(task).equals(pending.fingerprint()), "任务已变化，请重新预览；未收走物资");
        TaskDeadlines.active(task, service.now);
        task.materials.add(actor.name(), pending.inventory().quantities(), service.now);
        String result = "任务 #" + task.id + " 已收到 " + pending.inventory().quantities() + "，存入 "
                + service.symbol + " 集团配送仓";
        if (task.materials.complete()) {
            TaskUserReview.delivered(service, task);
            result += "；物资已入库，奖励仍预留，等待用户验收后付款";
        }
        service.log(result);
        // State is serialized after every change above, then handed to commit together with the
        // previewed inventory, the snapshot revision and the Tx moves. A failed result is raised
        // through require with its own message.
        CorporateLedgerApi.Result applied = TaskMaterialDelivery.commit(player, pending.inventory(),
                snapshot.revision(), CorporateService.GSON.toJsonTree(state).getAsJsonObject(),
                service.moves, service.symbol, "任务 #" + task.id + " 真实物资交付");
        CorporateService.require(applied.ok(), applied.message());
        return result;
    }

    /**
     * Lists tasks that have materials and that the caller may see: public OPEN tasks, tasks
     * assigned to the caller, or tasks TaskService.visible allows. Each entry is the task JSON
     * with computed flags added and the two identity fields removed. The time-based flags use
     * System.currentTimeMillis because no Tx is built here.
     */
    public static JsonObject view(ServerPlayer player, String company) {
        allowed(player);
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        CorporateService.State state = CorporateService.read(snapshot);
        CorporateService.Actor actor = CorporateMod.actor(player);
        CorporateService.require(CorporateLedgerApi.COMPANIES.contains(company), "集团不存在");
        CorporateService.Company target = state.companies.get(company);
        JsonArray tasks = new JsonArray();
        for (TaskService.Task task : target.tasks) {
            if (task.materials != null
                    && ((task.externalMaterial && task.status.equals("OPEN"))
                    || participant(task, actor.name())
                    || TaskService.visible(target, actor, task))) {
                JsonObject json = CorporateService.GSON.toJsonTree(task).getAsJsonObject();
                json.addProperty("canClaim", TaskService.mayClaim(
                        target, actor, task, System.currentTimeMillis()));
                json.addProperty("canSubmit", task.status.equals("TODO")
                        && participant(task, actor.name())
                        && !TaskDeadlines.due(task, System.currentTimeMillis()));
                json.addProperty("payable", TaskDeadlines.remaining(task));
                json.remove("userAssignmentIdentity");
                json.remove("userReviewIdentity");
                json.addProperty("reviewByUser", true);
                json.addProperty("reviewPayable", TaskUserReview.reviewPayable(task));
                json.addProperty("canCancel", task.live()
                        && TaskUserReview.mayReview(target, actor, task));
                tasks.add(json);
            }
        }
        JsonObject root = new JsonObject();
        root.addProperty("company", company);
        root.addProperty("revision", snapshot.revision());
        root.addProperty("actor", actor.name());
        // Users ranked MANAGER or above also get a publish permit. Each view call reissues it and
        // so replaces their previous one.
        boolean canPublish = GovernanceReviewAuthority.isUser(actor)
                && CorporateService.rank(target, actor)
                >= CorporateService.Role.MANAGER.ordinal();
        root.addProperty("canPublish", canPublish);
        if (canPublish) {
            root.addProperty("publishPermit", publishPermit(player, company));
        }
        root.add("tasks", tasks);
        root.add("groups", java.util.Objects.requireNonNullElseGet(TaskGroupService.view(target, actor), JsonArray::new));
        return root;
    }

    /**
     * Everything confirm needs without trusting the client again: company, task id, fingerprint at
     * preview time and the exact inventory preview.
     */
    private record Pending(String token, String company, long task, String fingerprint,
            TaskMaterialDelivery.Preview inventory, long expires) {}

    /**
     * Keeps the connection object, so a permit is refused to any other ServerPlayer object with
     * the same UUID.
     */
    private record PublishPermit(String token, String company, ServerPlayer connection, long expires) {}
}
