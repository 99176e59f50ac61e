/*
 * Declares mailbox operations over corporate state: a per-actor view for a query, marking mail
 * read, posting by category with a management rank and extra recipients, recording a request's
 * result, and a visibility check. They share the Mail record and the LIMIT constant.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CompanyIdentity;
import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CorporateMailbox {
    public static final int LIMIT = 256;

    /** Each company keeps at most LIMIT mails, ids rising, every part present. */
    static void validate(CorporateService.State state) {
        for (CorporateService.Company company : state.companies.values()) {
            check(company.mail != null && company.mail.size() <= LIMIT, "集团邮箱超出上限");
            long last = 0;
            for (Mail mail : company.mail) {
                check(mail != null && mail.id > last && mail.category != null && mail.title != null
                        && mail.body != null && mail.sender != null && mail.sourceType != null
                        && mail.recipients != null && mail.readBy != null
                        && mail.managementRank >= 0 && mail.managementRank < CorporateService.Role.values().length,
                        "集团邮件档案异常");
                last = mail.id;
            }
        }
    }

    /**
     * The mailbox of the actor's employer (else of the company the query names): the mail the
     * actor may see, newest first, read per actor; locked for anyone who is not an active member.
     */
    public static JsonObject view(CorporateService.Actor actor, String query) {
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        CorporateService.State state = CorporateService.read(snapshot);
        String symbol = CorporateService.employer(state, actor.name())
                .orElse(query != null && state.companies.containsKey(query) ? query : CorporateLedgerApi.COMPANIES.getFirst());
        CorporateService.Company company = state.companies.get(symbol);
        int rank = CorporateService.rank(company, actor);
        JsonObject out = new JsonObject();
        out.addProperty("mailView", true);
        out.addProperty("revision", snapshot.revision());
        out.addProperty("symbol", symbol);
        out.addProperty("actor", actor.name());
        out.addProperty("name", CompanyIdentity.name(symbol));
        out.addProperty("role", rank < 0 ? "" : CorporateService.Role.values()[rank].label);
        out.addProperty("mailLocked", rank < 0);
        out.addProperty("canReviewJobs", RecruitmentBackground.mayReview(company, actor));
        out.addProperty("canResign", rank >= 0);
        JsonArray rows = new JsonArray();
        int unread = 0;
        for (int i = company.mail.size() - 1; rank >= 0 && i >= 0; i--) {
            Mail mail = company.mail.get(i);
            if (!visible(company, actor, mail)) continue;
            boolean read = mail.readBy.contains(actor.name());
            if (!read) unread++;
            JsonObject row = new JsonObject();
            row.addProperty("id", mail.id);
            row.addProperty("title", mail.title);
            row.addProperty("read", read);
            row.addProperty("time", mail.time);
            row.addProperty("sender", mail.sender);
            row.addProperty("body", mail.body);
            row.addProperty("category", mail.category);
            row.addProperty("sourceType", mail.sourceType);
            row.addProperty("sourceChatId", mail.sourceChatId);
            rows.add(row);
        }
        out.addProperty("unread", unread);
        out.add("mail", rows);
        return out;
    }

    /** mail_read: the mail whose id the request's taskId names, visible to the actor, is read by it. */
    static String markRead(CorporateService.Tx tx, CorporateService.Actor actor,
                           CorporateService.Request request) {
        Mail mail = tx.company.mail.stream().filter(item -> matchesRequest(request, item)).findFirst()
                .filter(item -> visible(tx.company, actor, item)).orElseThrow(CorporateMailbox::notFoundError);
        mail.readBy.add(actor.name());
        return "已读：" + mail.title;
    }

    /** Files a mail in the transaction's company from its actor; the oldest beyond LIMIT is dropped. */
    static void post(CorporateService.Tx tx, String category, String title, String body,
                     int managementRank, String... extraRecipients) {
        List<Mail> box = tx.company.mail;
        Mail mail = new Mail();
        mail.id = box.isEmpty() ? 1 : Math.addExact(box.getLast().id, 1);
        mail.time = tx.now;
        mail.category = category;
        mail.title = clip(title, 80);
        mail.body = clip(body, 600);
        mail.sender = tx.actor.name() == null ? "系统" : tx.actor.name();
        mail.managementRank = Math.clamp(managementRank, 0, CorporateService.Role.values().length - 1);
        mail.recipients = new LinkedHashSet<>();
        for (String recipient : extraRecipients) {
            String key = recipient == null ? null : CorporateLedgerApi.playerKey(recipient);
            if (key != null) mail.recipients.add(key);
        }
        // The sender knows what it sent.
        mail.readBy = new LinkedHashSet<>(Set.of(mail.sender));
        box.add(mail);
        while (box.size() > LIMIT) box.remove(0);
    }

    /**
     * Files the result of the action as mail for the job applications and tasks it touched (those
     * it created or reviewed at the transaction's time), to their players and the ranks that
     * manage them.
     */
    static void record(CorporateService.Tx tx, CorporateService.Request request, String result) {
        for (CorporateJobs.Application item : tx.company.jobApplications)
            if (matchesRecord(tx.now, item))
                post(tx, "招聘", "应聘 #" + item.id + " · " + item.player, result
                        + (item.notice.isBlank() || item.notice.equals(result) ? "" : "\n" + item.notice),
                        CorporateService.Role.MANAGER.ordinal(), item.player);
        for (TaskService.Task item : tx.company.tasks)
            if (matchesRecordTask(tx.now, item))
                post(tx, "任务", "任务 #" + item.id + " · " + item.description, result,
                        CorporateService.Role.CEO.ordinal(), item.issuer, item.assignee);
    }

    /** Its recipients, and active members at or above its management rank. */
    static boolean visible(CorporateService.Company company, CorporateService.Actor actor,
                           Mail mail) {
        return actor.name() != null && mail.recipients.contains(actor.name())
                || CorporateService.rank(company, actor) >= mail.managementRank;
    }

    private static boolean matchesRequest(CorporateService.Request request, Mail mail) {
        return request.taskId() == mail.id;
    }

    private static boolean matchesRecord(long now, CorporateJobs.Application item) {
        return item.created == now || item.reviewed == now;
    }

    private static boolean matchesRecordTask(long now, TaskService.Task item) {
        return item.created == now || item.submitted == now || item.reviewed == now;
    }

    private static String clip(String value, int limit) {
        String text = value == null ? "" : value.strip();
        return text.length() <= limit ? text : text.substring(0, limit - 1) + "…";
    }

    /**
     * Turns a failed condition into an IllegalArgumentException carrying the message.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    /**
     * Creates the not-found exception without throwing it, leaving the caller to decide where to
     * throw.
     */
    private static IllegalArgumentException notFoundError() {
        return new IllegalArgumentException("邮件不存在");
    }

    /**
     * recipients and readBy are sets, so each name appears at most once in either.
     */
    public static final class Mail {
        public long id;
        public long time;
        public String category;
        public String title;
        public String body;
        public String sender;
        public int managementRank;
        public Set<String> recipients;
        public Set<String> readBy;
        /** Where the mail comes from: "territory_defense" with the defense chat message id, else "". */
        public String sourceType = "";
        public long sourceChatId;
    }
}
