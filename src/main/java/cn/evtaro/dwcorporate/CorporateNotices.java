/*
 * Unread notices of the corporate apps. Entry is one notice row of a noticeView reply. The server
 * builds each player's notices from what is unread for it (mail, pending job applications, its
 * tasks), pushes them at join and whenever they change, and notice_read_batch marks keys read.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class CorporateNotices {
    /** The notices JSON last pushed to each player, by ledger key. */
    private static final Map<String, String> SENT = new ConcurrentHashMap<>();
    private static long checked = -1;

    private CorporateNotices() {}

    public record Entry(String key, String kind, String label, long stamp) {}

    /**
     * Everything that would be unread for the actor in its company, before its reads: visible
     * unread mail (`mail:<SYM>:<id>`), pending applications for a reviewer (`jobs`), chat from
     * others (`chat:<SYM>:channel|defense|<sender>`), pool tasks, its returned tasks and its issued
     * tasks awaiting review.
     */
    private static List<Entry> candidates(CorporateService.State state, CorporateService.Actor actor, long now) {
        List<Entry> out = new ArrayList<>();
        String symbol = CorporateService.employer(state, actor.name()).orElse(null);
        if (symbol == null) return out;
        CorporateService.Company company = state.companies.get(symbol);
        for (CorporateMailbox.Mail mail : company.mail)
            if (!mail.readBy.contains(actor.name()) && CorporateMailbox.visible(company, actor, mail))
                out.add(new Entry("mail:" + symbol + ":" + mail.id, "territory_defense".equals(mail.sourceType)
                        && mail.sourceChatId > 0 ? "mail:defense" : "mail:" + symbol, mail.title, mail.id));
        long latest = company.jobApplications.stream().filter(item -> item.status.equals("PENDING") && now < item.expires)
                .mapToLong(item -> item.created).max().orElse(0);
        if (latest > 0 && RecruitmentBackground.mayReview(company, actor))
            out.add(new Entry("jobs:" + symbol, "jobs", "招聘收件箱", latest));
        Map<String, Entry> chat = new LinkedHashMap<>();
        for (CorporateChat.Message message : company.chat) {
            boolean defense = message.sender().equals("system") && message.recipient().isEmpty() && message.roleLabel().equals("领地防御");
            String conversation = defense ? "defense" : message.recipient().isEmpty() ? "channel" : message.sender();
            if (!message.sender().equals(actor.name()) && (message.recipient().isEmpty() || message.recipient().equals(actor.name())))
                chat.put(conversation, new Entry("chat:" + symbol + ":" + conversation, defense ? "chat:defense" : message.recipient().isEmpty()
                        ? "chat:channel" : "chat:private", defense ? "领地防御" : message.recipient().isEmpty() ? "集团频道" : message.sender(), message.created()));
        }
        out.addAll(chat.values());
        for (TaskService.Task task : company.tasks) {
            String kind = task.status.equals("OPEN") && task.publicPool && !actor.name().equals(task.issuer) ? "task:pool"
                    : task.status.equals("REWORK") && actor.name().equals(task.assignee) ? "task:mine"
                    : task.status.equals("SUBMITTED") && actor.name().equals(task.issuer) ? "task:review" : null;
            if (kind != null) out.add(new Entry("task:" + symbol + ":" + task.id, kind, "#" + task.id,
                    Math.max(task.created, Math.max(task.submitted, task.reviewed))));
        }
        return out;
    }

    /** {noticeView, company, notices[]}: the candidates the actor has not read up to their stamp. */
    static JsonObject view(CorporateService.State state, CorporateService.Actor actor) {
        JsonObject out = new JsonObject();
        out.addProperty("noticeView", true);
        out.addProperty("company", CorporateService.employer(state, actor.name()).orElse(CorporateLedgerApi.COMPANIES.getFirst()));
        Map<String, Long> reads = state.noticeReads.getOrDefault(actor.name(), Map.of());
        JsonArray notices = new JsonArray();
        for (Entry entry : candidates(state, actor, System.currentTimeMillis()))
            if (reads.getOrDefault(entry.key(), -1L) < entry.stamp()) notices.add(CorporateService.GSON.toJsonTree(entry));
        out.add("notices", notices);
        return out;
    }

    /**
     * notice_read_batch: text is `[[key, stamp], …]` (at most 12). Mail keys mark the mail read;
     * other keys are read up to their stamp. Commits only when something changed.
     */
    static String read(CorporateService.Actor actor, CorporateService.Request request) {
        JsonArray pairs;
        try {
            pairs = JsonParser.parseString(request.text()).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("通知确认无效");
        }
        CorporateService.require(pairs.size() <= 12, "一次最多确认 12 条通知");
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        CorporateService.State state = CorporateService.read(snapshot);
        String symbol = CorporateService.employer(state, actor.name()).orElse(CorporateLedgerApi.COMPANIES.getFirst());
        CorporateService.Tx tx = new CorporateService.Tx(snapshot, state, symbol, actor.name(), CorporateService.validatedRealTime());
        Map<String, Long> candidates = new LinkedHashMap<>();
        candidates(state, actor, tx.now).forEach(entry -> candidates.put(entry.key(), entry.stamp()));
        Map<String, Long> reads = new LinkedHashMap<>(state.noticeReads.getOrDefault(actor.name(), Map.of()));
        reads.keySet().retainAll(candidates.keySet());
        boolean changed = false;
        for (JsonElement element : pairs) {
            JsonArray pair = element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
            CorporateService.require(pair.size() == 2, "通知确认无效");
            String key = pair.get(0).getAsString();
            if (!candidates.containsKey(key)) continue;
            if (key.startsWith("mail:")) {
                long id = candidates.get(key);
                changed |= tx.company.mail.stream().filter(mail -> mail.id == id).findFirst()
                        .map(mail -> mail.readBy.add(actor.name())).orElse(false);
            } else if (reads.getOrDefault(key, -1L) < pair.get(1).getAsLong()) {
                reads.put(key, Math.min(pair.get(1).getAsLong(), candidates.get(key)));
                changed = true;
            }
        }
        if (!changed) return "";
        state.noticeReads.put(actor.name(), reads);
        CorporateMailbox.validate(state);
        return CorporateService.save(tx, "通知已读");
    }

    /**
     * Server tick, once a second: after a ledger change, each online player whose notices differ
     * from the last pushed gets them.
     */
    static void push(MinecraftServer server) {
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        if (snapshot.revision() == checked) return;
        checked = snapshot.revision();
        CorporateService.State state = CorporateService.read(snapshot);
        for (ServerPlayer player : server.m_6846_().m_11314_()) send(player, state, false);
    }

    /** A player joins: its notices go out whatever was pushed before. */
    static void join(ServerPlayer player) {
        send(player, CorporateService.read(CorporateLedgerApi.snapshot()), true);
    }

    static void clear() {
        SENT.clear();
        checked = -1;
    }

    private static void send(ServerPlayer player, CorporateService.State state, boolean always) {
        CorporateService.Actor actor = CorporateMod.actor(player);
        if (actor.name() == null) return;
        String json = view(state, actor).toString();
        if (json.equals(SENT.put(actor.name(), json)) && !always) return;
        CorporateMod.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new CorporatePackets.View("notices", true, false, "", json));
    }
}
