/*
 * Holds shared static state for rescue contracts and offers static entry points to publish,
 * preview, confirm, view, sweep and clear them. The contracts live in the ledger's corporate JSON
 * under rescueContractsV1 and change only through a ledger commit, with the escrow movements
 * (P:owner → E:order at publish, E:order → participants and refund at settlement). The static
 * state is a cache: handover previews (offers) and the last preview time per player, both keyed by
 * UUID, and the next due time per contract, loaded once and kept by remember; sweep settles what is
 * due, stop forgets it all.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;
import cn.evtaro.deadworldeconomy.TaskMaterialDelivery;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RescueService {
    /**
     * Record cap of 512, visible across the package rather than kept private.
     */
    static final int MAX_RECORDS = 512;
    /**
     * Fixed key string, private to this class.
     */
    private static final String KEY = "rescueContractsV1";
    private static final int PAGE = 12;
    private static final long PREVIEW_MILLIS = 60_000L, PREVIEW_INTERVAL = 1_000L;
    private static final String TERMS = "个人救援委托条款：报酬从发布者个人账户托管，不使用集团或政府资金。公开期内指定好友或任务小组可申请；"
            + "发布者确认全部申请者后开始行动期限，并向参与者开放会合点、护送终点及照片。补给委托由执行者整批交出准确原物品，确认交接即把托管报酬平分给全部执行者。"
            + "任何一方可提出分配方案（执行方合计 CR，其余退款），发布者与全部执行者同意后立即结清；提出协商不重置期限。"
            + "公开期内无人确认或撤回：全额退款。行动期满未交接：补给全额退款；护送以发布者到达终点（8格内）为完成，按接受时的条款付清，否则退款。";
    /**
     * Static and non-final, so the map is shared by every caller; stop clears it.
     */
    private static Map<UUID, Offer> OFFERS = new ConcurrentHashMap<>();
    private static Map<UUID, Long> LAST = new ConcurrentHashMap<>();
    private static Map<String, Long> DUE = new ConcurrentHashMap<>();
    private static Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    private static Logger LOG = LoggerFactory.getLogger("dwcorporate");
    private static boolean loaded;
    private static long nextFailureLog;

    private RescueService() {}

    /**
     * Mutable holder pairing one contract with its material requirements, a publication string and
     * a map from string keys to long payment amounts. All fields are public and stay null until
     * assigned.
     */
    public static final class Entry {
        public RescueRules.Contract contract;
        public List<TaskMaterialDelivery.Requirement> requirements;
        public String publication;
        public Map<String, Long> payments;
    }

    /**
     * Immutable snapshot of one pending offer. It holds the order and version it targets, the
     * recipient player, a private preview, a token and an until time. The connection is typed as
     * Object, so any value fits there.
     */
    private record Offer(Object connection, String order, long version,
            ServerPlayer recipient, TaskMaterialDelivery.PrivatePreview preview,
            String token, long until) {}

    private static String who(ServerPlayer player) {
        return CorporateLedgerApi.playerKey(player.m_36316_().getName());
    }

    private static void need(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body == null ? null : body.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
    }

    /** A whole number from 0 up; -1 when missing or not one. */
    private static long number(JsonObject body, String key) {
        try {
            return Math.max(-1L, Long.parseLong(text(body, key)));
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    private static JsonObject records(JsonObject root) {
        if (!root.has(KEY) || !root.get(KEY).isJsonObject()) root.add(KEY, new JsonObject());
        JsonObject records = root.getAsJsonObject(KEY);
        if (!records.has("contracts") || !records.get("contracts").isJsonObject()) records.add("contracts", new JsonObject());
        return records;
    }

    static Entry read(JsonElement element) {
        Entry entry = JSON.fromJson(element, Entry.class);
        if (entry.contract == null) entry.contract = new RescueRules.Contract();
        if (entry.requirements == null) entry.requirements = new ArrayList<>();
        if (entry.publication == null) entry.publication = "";
        if (entry.payments == null) entry.payments = new LinkedHashMap<>();
        return entry;
    }

    private static String escrow(String order) {
        return "E:" + order;
    }

    private static CorporateLedgerApi.Movement movement(String from, String to, long amount) {
        return new CorporateLedgerApi.Movement(from, to, CorporateLedgerApi.CURRENCY, amount);
    }

    /** Writes the entry into the snapshot's corporate JSON, dropping the oldest closed records past MAX_RECORDS. */
    private static void stage(CorporateLedgerApi.Snapshot snapshot, Entry entry) {
        JsonObject contracts = records(snapshot.corporate()).getAsJsonObject("contracts");
        contracts.add(entry.contract.id, JSON.toJsonTree(entry));
        for (String id : new ArrayList<>(contracts.keySet())) {
            if (contracts.size() <= MAX_RECORDS) break;
            if (!read(contracts.get(id)).contract.live()) contracts.remove(id);
        }
        need(contracts.size() <= MAX_RECORDS, "进行中的委托已达上限，请稍后再发布");
    }

    private static void remember(RescueRules.Contract contract) {
        if (contract.due() > 0) DUE.put(contract.id, contract.due());
        else DUE.remove(contract.id);
        if (!contract.live()) OFFERS.values().removeIf(offer -> offer.order().equals(contract.id));
    }

    private static void commit(CorporateLedgerApi.Snapshot snapshot, Entry entry,
            List<CorporateLedgerApi.Movement> movements, String action, String detail) {
        stage(snapshot, entry);
        CorporateLedgerApi.Result result = CorporateLedgerApi.commit(snapshot.revision(), snapshot.corporate(), movements, action, detail);
        need(result.ok(), result.message());
        remember(entry.contract);
    }

    /** Closes the contract with the settlement: the movements out of its escrow, recorded in payments. */
    private static List<CorporateLedgerApi.Movement> settlement(Entry entry, RescueRules.Settlement settlement) {
        RescueRules.Contract contract = entry.contract;
        List<CorporateLedgerApi.Movement> moves = new ArrayList<>();
        settlement.payments.forEach((player, amount) -> {
            if (amount > 0) moves.add(movement(escrow(contract.id), "P:" + player, amount));
            entry.payments.put(player, amount);
        });
        if (settlement.refund > 0) moves.add(movement(escrow(contract.id), "P:" + contract.owner, settlement.refund));
        entry.payments.put(contract.owner, settlement.refund);
        contract.status = settlement.outcome;
        contract.closed = settlement.at;
        contract.version++;
        return moves;
    }

    private static boolean member(CorporateLedgerApi.Snapshot snapshot, String group, String player) {
        return member(CorporateService.read(snapshot), group, player);
    }

    private static boolean member(CorporateService.State state, String group, String player) {
        TaskGroupService.Group found = group(state, group);
        return found != null && found.members != null && found.members.containsKey(player);
    }

    /** The task group with this id in any company, or null. */
    private static TaskGroupService.Group group(CorporateService.State state, String id) {
        for (CorporateService.Company company : state.companies.values()) {
            TaskGroupService.Group found = id.isBlank() ? null : TaskGroupService.find(company, id);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean scope(CorporateLedgerApi.Snapshot snapshot, ServerPlayer player,
            RescueRules.Contract contract) {
        return scope(snapshot, player, contract, CorporateService.read(snapshot));
    }

    /**
     * Same as the three-argument scope overload but with an extra CorporateService.State argument.
     */
    private static boolean scope(CorporateLedgerApi.Snapshot snapshot, ServerPlayer player,
            RescueRules.Contract contract, CorporateService.State state) {
        String self = who(player);
        if (contract.party(self)) return true;
        if (!contract.status.equals("OPEN")) return false;
        return contract.scope.equals("GROUP") ? member(state, contract.group, self) : contract.audience.contains(self);
    }

    private static RescueRules.Point location(ServerPlayer player) {
        return new RescueRules.Point(player.m_9236_().m_46472_().m_135782_().toString(), (int) Math.floor(player.m_20185_()),
                (int) Math.floor(player.m_20186_()), (int) Math.floor(player.m_20189_()));
    }

    private static boolean at(ServerPlayer player, RescueRules.Point point) {
        return player != null && location(player).distance(point) <= RescueRules.NEAR;
    }

    /** The online player with this ledger key, looked up on the player's server (or the running one). */
    private static ServerPlayer online(ServerPlayer player, String id) {
        MinecraftServer server = player != null ? player.f_8924_ : ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        for (ServerPlayer other : server.m_6846_().m_11314_()) if (id.equals(who(other))) return other;
        return null;
    }

    private static String hash(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))).substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long minutes(JsonObject body, String key) {
        long minutes = number(body, key);
        need(minutes >= 1 && minutes <= 1440, "公开与行动时间须为1—1440现实分钟");
        return minutes;
    }

    static String publish(ServerPlayer actor, JsonObject body, long now) {
        String owner = who(actor), requestId = text(body, "requestId");
        need(owner != null, "玩家账户无效");
        need(number(body, "acknowledgedRules") == 1, "请先阅读并确认委托条款");
        need(!requestId.isEmpty() && requestId.length() <= 64, "发布请求无效，请重新核对");
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        JsonObject records = records(snapshot.corporate());
        Entry entry = new Entry();
        entry.publication = hash(owner + ":" + requestId);
        // The same draft sent again (after a lost reply) names the contract it already published.
        for (Map.Entry<String, JsonElement> stored : records.getAsJsonObject("contracts").entrySet())
            if (entry.publication.equals(read(stored.getValue()).publication)) return stored.getKey();
        RescueRules.Contract contract = entry.contract = new RescueRules.Contract();
        entry.requirements = new ArrayList<>();
        entry.payments = new LinkedHashMap<>();
        contract.owner = owner;
        contract.title = text(body, "title");
        need(!contract.title.isEmpty(), "请填写公开标题");
        need(contract.title.length() <= 60, "公开标题最多60字");
        contract.details = text(body, "details");
        need(contract.details.length() <= 1000, "完成条件最多1000字");
        contract.reward = number(body, "reward");
        need(contract.reward >= 1 && contract.reward <= RescueRules.MAX_REWARD, "个人报酬须为1—1000000 CR");
        long publicMinutes = minutes(body, "publicMinutes");
        contract.completionMinutes = minutes(body, "completionMinutes");
        contract.type = text(body, "type");
        contract.scope = text(body, "scope");
        contract.meeting = location(actor);
        if (contract.type.equals("SUPPLY")) {
            JsonElement items = body.get("requirements");
            need(items != null && items.isJsonArray() && !items.getAsJsonArray().isEmpty(), "请配置至少一种准确原物资");
            for (JsonElement item : items.getAsJsonArray()) {
                JsonObject row = item.isJsonObject() ? item.getAsJsonObject() : new JsonObject();
                String key = text(row, "item");
                long count = number(row, "count");
                need(!key.isEmpty() && key.length() <= 4000, "物品型号无效");
                need(count >= 1 && count <= 1_000_000, "数量须为1—1000000");
                need(entry.requirements.stream().noneMatch(r -> r.item().equals(key)), "同一物品只能列一次");
                entry.requirements.add(new TaskMaterialDelivery.Requirement(key, (int) count));
            }
            need(entry.requirements.size() <= RescueRules.MAX_ITEMS, "最多16种准确物品");
        } else {
            need(contract.type.equals("ESCORT"), "委托类型无效");
            contract.destination = new RescueRules.Point(contract.meeting.dimension, (int) signed(body, "x"), (int) signed(body, "y"), (int) signed(body, "z"));
            need(contract.destination.y >= -64 && contract.destination.y <= 320, "终点 Y 须在 -64—320 之间");
            need(contract.meeting.distance(contract.destination) >= RescueRules.MIN_DISTANCE, "护送终点须与会合点相距至少32格");
        }
        if (contract.scope.equals("INVITED")) {
            for (String name : text(body, "audience").split("[,，;；\\s]+")) {
                if (name.isEmpty()) continue;
                String key = CorporateLedgerApi.playerKey(name);
                need(key != null, "游戏名无效：" + name);
                need(!key.equals(owner), "不能邀请自己");
                if (!contract.audience.contains(key)) contract.audience.add(key);
            }
            need(!contract.audience.isEmpty(), "请填写指定好友游戏名");
            need(contract.audience.size() <= RescueRules.MAX_PARTICIPANTS, "最多指定8名好友");
        } else {
            need(contract.scope.equals("GROUP"), "可见范围无效");
            contract.group = text(body, "group");
            validateGroup(snapshot, contract);
        }
        contract.photo = text(body, "photo");
        need(contract.photo.isEmpty() || PhotoStore.validId(contract.photo) && PhotoStore.owns(owner, contract.photo), "照片须来自本人相册");
        need(snapshot.balance("P:" + owner) >= contract.reward, "个人余额不足 " + contract.reward + " CR，无法托管");
        long next = Math.max(1L, number(records, "next"));
        records.addProperty("next", next + 1);
        contract.id = "R" + next;
        contract.created = now;
        contract.publicUntil = now + publicMinutes * 60_000L;
        commit(snapshot, entry, List.of(movement("P:" + owner, escrow(contract.id), contract.reward)), "个人救援委托托管", owner + " 发布 " + contract.id);
        return contract.id;
    }

    /** A whole number that may be negative (a coordinate). */
    private static long signed(JsonObject body, String key) {
        try {
            long value = Long.parseLong(text(body, key));
            need(Math.abs(value) <= 30_000_000, "坐标超出世界范围");
            return value;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("请填写护送终点坐标 X / Y / Z（整数）");
        }
    }

    static String operate(ServerPlayer player, String action, JsonObject body, long now) {
        String self = who(player);
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        JsonElement stored = records(snapshot.corporate()).getAsJsonObject("contracts").get(text(body, "id"));
        need(stored != null, "委托不存在或已清理");
        Entry entry = read(stored);
        RescueRules.Contract contract = entry.contract;
        need(number(body, "version") == contract.version, "委托已变化，请刷新核对后再操作");
        need(contract.live(), "委托已结束");
        boolean running = contract.status.equals("ACTIVE") || contract.status.equals("DISPUTED");
        List<CorporateLedgerApi.Movement> moves = new ArrayList<>();
        String message;
        switch (action) {
            case "propose" -> {
                need(contract.status.equals("OPEN") && now < contract.publicUntil, "委托已不再招募");
                need(!contract.owner.equals(self), "不能承接自己发布的委托");
                need(!contract.participants.contains(self), "你已申请该委托");
                need(scope(snapshot, player, contract), "你不在该委托的可见范围内");
                String group = text(body, "group");
                List<String> joining = new ArrayList<>(List.of(self));
                if (!group.isEmpty()) {
                    CorporateService.State state = CorporateService.read(snapshot);
                    need(member(state, group, self), "你不是该任务小组的成员");
                    need(!groupLocked(snapshot, group), "该任务小组正在执行其他救援委托");
                    need(contract.participantGroup.isEmpty(), "该委托已有小组申请");
                    joining = new ArrayList<>(group(state, group).members.keySet());
                    contract.participantGroup = group;
                }
                need(!joining.contains(contract.owner), "发布者不能作为执行者");
                for (String person : joining) if (!contract.participants.contains(person)) contract.participants.add(person);
                need(contract.participants.size() <= RescueRules.MAX_PARTICIPANTS, "参与者最多8人");
                message = "已申请承接，等待发布者确认参与者";
            }
            case "accept" -> {
                need(contract.owner.equals(self), "只有发布者可以确认参与者");
                need(contract.status.equals("OPEN"), "委托已开始");
                need(!contract.participants.isEmpty(), "尚无申请者");
                contract.status = "ACTIVE";
                contract.deadline = now + contract.completionMinutes * 60_000L;
                message = "已确认 " + contract.participants.size() + " 名参与者，约定位置与照片已向他们开放";
            }
            case "offer" -> {
                need(running, "委托不在执行中");
                need(contract.party(self), "只有发布者和执行者可以提出分配");
                long amount = number(body, "amount");
                need(amount >= 0 && amount <= contract.reward, "分配金额须为0—" + contract.reward + " CR");
                contract.offer = amount;
                contract.offerBy = self;
                contract.agreed.clear();
                contract.agreed.add(self);
                message = "已提出分配方案：执行方合计 " + amount + " CR，待其他参与者同意";
            }
            case "agree" -> {
                need(running, "委托不在执行中");
                need(contract.party(self), "只有发布者和执行者可以同意分配");
                need(!contract.offerBy.isEmpty(), "尚无待同意的分配方案");
                need(!contract.agreed.contains(self), "你已同意该方案");
                contract.agreed.add(self);
                if (contract.agreedByAll()) {
                    moves = settlement(entry, RescueRules.Settlement.split(contract, contract.offer, "SETTLED", now));
                    message = "全体同意，已结清：执行方合计 " + contract.offer + " CR，退款 " + (contract.reward - contract.offer) + " CR";
                } else message = "已同意，等待其他参与者";
            }
            case "dispute" -> {
                need(running, "委托不在执行中");
                need(contract.party(self), "只有发布者和执行者可以提出协商");
                String reason = text(body, "reason");
                need(!reason.isEmpty() && reason.length() <= 200, "请填写协商原因（最多200字）");
                contract.status = "DISPUTED";
                contract.reason = reason;
                contract.disputeBy = self;
                contract.offer = 0;
                contract.offerBy = "";
                contract.agreed.clear();
                message = "已提出协商，期限不变；请提出分配方案";
            }
            case "revoke" -> {
                need(contract.owner.equals(self), "只有发布者可以撤回");
                if (contract.status.equals("OPEN")) {
                    RescueRules.Settlement refund = new RescueRules.Settlement("REVOKED", now);
                    refund.refund = contract.reward;
                    moves = settlement(entry, refund);
                    message = "已撤回，退回托管 " + contract.reward + " CR";
                } else {
                    need(!contract.revoked, "位置与照片已撤回");
                    contract.revoked = true;
                    message = "已停止提供位置与照片，合同报酬不变";
                }
            }
            default -> throw new IllegalArgumentException("未知委托操作");
        }
        if (contract.live()) contract.version++;
        commit(snapshot, entry, moves, "个人救援委托", self + " " + action + " " + contract.id);
        if (!contract.live()) file(contract);
        return message;
    }

    /** Files a closed contract with the civic record, once for each participant. */
    private static void file(RescueRules.Contract contract) {
        if (contract.deadline == 0) return;
        for (String participant : contract.participants) {
            JsonObject json = JSON.toJsonTree(contract).getAsJsonObject();
            json.addProperty("recipient", participant);
            json.addProperty("completed", contract.closed);
            CivicRecords.rescue(json, contract);
        }
    }

    /**
     * The public overload takes a ledger snapshot; the package-visible one below takes only the
     * group string.
     */
    public static boolean groupLocked(CorporateLedgerApi.Snapshot snapshot, String group) {
        if (group == null || group.isBlank() || snapshot.corporate() == null) return false;
        for (JsonElement stored : records(snapshot.corporate().deepCopy()).getAsJsonObject("contracts").asMap().values()) {
            RescueRules.Contract contract = read(stored).contract;
            if (contract.live() && group.equals(contract.participantGroup)) return true;
        }
        return false;
    }

    static boolean groupLocked(String group) {
        return groupLocked(CorporateLedgerApi.snapshot(), group);
    }

    private static void validateGroup(CorporateLedgerApi.Snapshot snapshot, RescueRules.Contract contract) {
        need(!contract.group.isEmpty(), "请填写任务小组编号");
        need(group(CorporateService.read(snapshot), contract.group) != null, "任务小组不存在：" + contract.group);
    }

    static JsonObject preview(ServerPlayer player, String order, long version, long now) {
        Long last = LAST.get(player.m_20148_());
        need(last == null || now - last >= PREVIEW_INTERVAL || now < last, "预览过于频繁，请稍候");
        LAST.put(player.m_20148_(), now);
        JsonElement stored = records(CorporateLedgerApi.snapshot().corporate()).getAsJsonObject("contracts").get(order);
        need(stored != null, "委托不存在或已清理");
        Entry entry = read(stored);
        RescueRules.Contract contract = entry.contract;
        need(contract.type.equals("SUPPLY"), "只有补给委托交接物品");
        need(contract.status.equals("ACTIVE"), "委托不在执行中");
        need(contract.participants.contains(who(player)), "只有已确认的执行者可以交接");
        need(contract.version == version, "委托已变化，请刷新核对");
        ServerPlayer recipient = online(player, contract.owner);
        need(recipient != null, "发布者不在线，无法交接");
        TaskMaterialDelivery.Preview preview = TaskMaterialDelivery.preview(player, entry.requirements);
        JsonArray quantities = new JsonArray();
        for (int i = 0; i < entry.requirements.size(); i++) {
            TaskMaterialDelivery.Requirement requirement = entry.requirements.get(i);
            need(preview.quantities().get(i) >= requirement.count(), "背包主栏的准确物品不足：" + requirement.item() + " "
                    + preview.quantities().get(i) + " / " + requirement.count());
            quantities.add(preview.quantities().get(i));
        }
        String token = UUID.randomUUID().toString();
        OFFERS.put(player.m_20148_(), new Offer(player, order, version, recipient,
                new TaskMaterialDelivery.PrivatePreview(preview, recipient.m_20148_()), token, now + PREVIEW_MILLIS));
        JsonObject json = new JsonObject();
        json.addProperty("id", order);
        json.addProperty("version", version);
        json.addProperty("recipient", contract.owner);
        json.addProperty("reward", contract.reward);
        json.addProperty("token", token);
        json.addProperty("until", now + PREVIEW_MILLIS);
        json.add("quantities", quantities);
        return json;
    }

    static String confirm(ServerPlayer player, String token, long now) {
        Offer offer = OFFERS.get(player.m_20148_());
        need(offer != null && offer.token().equals(token) && offer.connection() == player, "交接预览不存在，请重新预览");
        if (now > offer.until()) {
            OFFERS.remove(player.m_20148_());
            need(false, "交接预览已过期，请重新预览");
        }
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        JsonElement stored = records(snapshot.corporate()).getAsJsonObject("contracts").get(offer.order());
        need(stored != null, "委托不存在或已清理");
        Entry entry = read(stored);
        RescueRules.Contract contract = entry.contract;
        need(contract.version == offer.version() && contract.status.equals("ACTIVE"), "委托已变化，请重新预览");
        need(online(player, contract.owner) == offer.recipient(), "发布者不在线，无法交接");
        OFFERS.remove(player.m_20148_());
        List<CorporateLedgerApi.Movement> moves = settlement(entry, RescueRules.Settlement.split(contract, contract.reward, "COMPLETED", now));
        stage(snapshot, entry);
        CorporateLedgerApi.Result result = TaskMaterialDelivery.commit(player, offer.preview(), offer.recipient(), snapshot.revision(),
                snapshot.corporate(), moves, "个人救援交接");
        need(result.ok(), result.message());
        remember(contract);
        file(contract);
        return "已交接并结算：执行方合计 " + contract.reward + " CR";
    }

    public static JsonObject handle(ServerPlayer player, String action, JsonObject body) {
        long now = System.currentTimeMillis();
        String selected = text(body, "id"), message = "";
        JsonObject preview = null;
        boolean okay = true;
        try {
            switch (action) {
                case "view" -> {}
                case "publish" -> {
                    selected = publish(player, body, now);
                    message = "已发布 " + selected + "，个人托管 " + text(body, "reward") + " CR";
                }
                case "preview" -> {
                    preview = preview(player, selected, number(body, "version"), now);
                    message = "请核对交接明细，" + PREVIEW_MILLIS / 1000 + " 秒内确认";
                }
                case "confirm" -> message = confirm(player, text(body, "token"), now);
                default -> message = operate(player, action, body, now);
            }
        } catch (IllegalArgumentException refused) {
            okay = false;
            message = refused.getMessage();
        } catch (RuntimeException failure) {
            logFailure(failure);
            okay = false;
            message = "委托服务暂不可用：" + failure.getMessage();
        }
        JsonObject root = view(player, selected, body);
        root.addProperty("okay", okay);
        root.addProperty("message", message);
        if (preview != null) root.add("preview", preview);
        return root;
    }

    public static JsonObject view(ServerPlayer player, String order) {
        return view(player, order, new JsonObject());
    }

    /** The list of the request's filter and page, the selected contract in full, the player's groups and the terms. */
    private static JsonObject view(ServerPlayer player, String order, JsonObject root) {
        String self = who(player), filter = text(root, "filter");
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        CorporateService.State state = CorporateService.read(snapshot);
        List<Entry> rows = new ArrayList<>();
        Entry selected = null;
        for (JsonElement stored : records(snapshot.corporate()).getAsJsonObject("contracts").asMap().values()) {
            Entry entry = read(stored);
            RescueRules.Contract contract = entry.contract;
            boolean shown = switch (filter) {
                case "MINE" -> contract.party(self);
                case "ACTIVE" -> contract.live() && contract.party(self);
                case "CLOSED" -> !contract.live() && contract.party(self);
                default -> contract.status.equals("OPEN") && scope(snapshot, player, contract, state);
            };
            if (shown) rows.add(0, entry);
            if (contract.id.equals(order) && scope(snapshot, player, contract, state)) selected = entry;
        }
        int pages = Math.max(1, (rows.size() + PAGE - 1) / PAGE), page = Math.clamp(number(root, "page"), 0, pages - 1);
        JsonArray contracts = new JsonArray();
        for (Entry entry : rows.subList(page * PAGE, Math.min(rows.size(), (page + 1) * PAGE))) contracts.add(visible(player, entry, false));
        JsonArray groups = new JsonArray();
        String employer = CorporateService.employer(state, self).orElse("");
        JsonArray mine = employer.isEmpty() ? null : TaskGroupService.view(state.companies.get(employer), new CorporateService.Actor(self, false));
        if (mine != null) for (JsonElement group : mine)
            if (group.isJsonObject() && member(state, text(group.getAsJsonObject(), "id"), self)) groups.add(group);
        JsonObject view = new JsonObject();
        view.addProperty("page", page);
        view.addProperty("pages", pages);
        view.addProperty("selectedId", selected == null ? "" : selected.contract.id);
        view.add("selected", selected == null ? new JsonObject() : visible(player, selected, true));
        view.add("contracts", contracts);
        view.add("groups", groups);
        view.addProperty("self", self);
        view.addProperty("terms", TERMS);
        return view;
    }

    /** A contract as the player may see it: the summary, and in full the conditions; places and photo only once authorised. */
    private static JsonObject visible(ServerPlayer player, Entry entry, boolean full) {
        RescueRules.Contract contract = entry.contract;
        String self = who(player);
        boolean authorised = contract.owner.equals(self) || contract.participants.contains(self) && !contract.status.equals("OPEN");
        JsonObject json = new JsonObject();
        json.addProperty("id", contract.id);
        json.addProperty("title", contract.title);
        json.addProperty("reward", contract.reward);
        json.addProperty("status", contract.status);
        json.addProperty("owner", contract.owner);
        json.addProperty("type", contract.type);
        json.addProperty("deadline", contract.status.equals("OPEN") ? contract.publicUntil : contract.deadline);
        json.addProperty("photo", canReadPhoto(player, contract.id, contract) ? contract.photo : "");
        json.addProperty("mine", contract.owner.equals(self));
        json.addProperty("version", contract.version);
        json.addProperty("offer", contract.offer);
        json.addProperty("offerBy", contract.offerBy);
        json.add("participants", JSON.toJsonTree(contract.participants));
        json.add("agreed", JSON.toJsonTree(contract.agreed));
        json.add("requirements", JSON.toJsonTree(entry.requirements));
        if (!full) return json;
        json.addProperty("scope", contract.scope);
        json.addProperty("group", contract.group);
        json.addProperty("participantGroup", contract.participantGroup);
        json.addProperty("completionMinutes", contract.completionMinutes);
        json.addProperty("created", contract.created);
        json.addProperty("closed", contract.closed);
        json.addProperty("reason", contract.reason);
        json.addProperty("disputeBy", contract.disputeBy);
        json.addProperty("revoked", contract.revoked);
        json.addProperty("details", authorised ? contract.details : "");
        if (authorised && (!contract.revoked || contract.owner.equals(self))) {
            if (contract.meeting != null) json.add("meeting", JSON.toJsonTree(contract.meeting));
            if (contract.destination != null) json.add("destination", JSON.toJsonTree(contract.destination));
        }
        if (!contract.live()) json.add("payments", JSON.toJsonTree(entry.payments));
        return json;
    }

    /** By the contract's id, or by a photo id (PhotoStore asks so): some contract with it lets the player read its photo. */
    public static boolean canReadPhoto(ServerPlayer player, String order) {
        for (JsonElement stored : records(CorporateLedgerApi.snapshot().corporate()).getAsJsonObject("contracts").asMap().values()) {
            RescueRules.Contract contract = read(stored).contract;
            if ((contract.id.equals(order) || contract.photo.equals(order)) && canReadPhoto(player, order, contract)) return true;
        }
        return false;
    }

    /** The owner always; an accepted participant until the owner revokes. */
    private static boolean canReadPhoto(ServerPlayer player, String order, RescueRules.Contract contract) {
        String self = who(player);
        return !contract.photo.isEmpty() && (contract.owner.equals(self)
                || contract.participants.contains(self) && !contract.status.equals("OPEN") && !contract.revoked);
    }

    public static void sweep(long now) {
        if (!loaded) {
            for (JsonElement stored : records(CorporateLedgerApi.snapshot().corporate()).getAsJsonObject("contracts").asMap().values())
                remember(read(stored).contract);
            loaded = true;
        }
        OFFERS.values().removeIf(offer -> offer.until() < now);
        for (Map.Entry<String, Long> due : new ArrayList<>(DUE.entrySet())) {
            if (due.getValue() > now) continue;
            try {
                CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
                JsonElement stored = records(snapshot.corporate()).getAsJsonObject("contracts").get(due.getKey());
                if (stored == null) {
                    DUE.remove(due.getKey());
                    continue;
                }
                Entry entry = read(stored);
                RescueRules.Contract contract = entry.contract;
                if (!contract.live() || contract.due() > now) {
                    remember(contract);
                    continue;
                }
                // By the terms at acceptance: an escort whose owner stands at the destination is paid in full.
                boolean arrived = contract.type.equals("ESCORT") && !contract.status.equals("OPEN")
                        && at(online(null, contract.owner), contract.destination);
                List<CorporateLedgerApi.Movement> moves = settlement(entry,
                        RescueRules.Settlement.split(contract, arrived ? contract.reward : 0L, arrived ? "COMPLETED" : "EXPIRED", now));
                commit(snapshot, entry, moves, "个人救援委托到期", contract.id);
                file(contract);
            } catch (RuntimeException failure) {
                logFailure(failure);
            }
        }
    }

    /** At most one log line a minute, so a failure repeated every tick does not flood the log. */
    private static void logFailure(RuntimeException failure) {
        long now = System.currentTimeMillis();
        if (now < nextFailureLog) return;
        nextFailureLog = now + 60_000L;
        LOG.warn("Rescue contracts: {}", failure.toString(), failure);
    }

    public static void logout(UUID id) {
        OFFERS.remove(id);
        OFFERS.values().removeIf(offer -> offer.recipient().m_20148_().equals(id));
        LAST.remove(id);
    }

    public static void stop() {
        OFFERS.clear();
        LAST.clear();
        DUE.clear();
        loaded = false;
        nextFailureLog = 0L;
    }

}
