/*
 * Declares public company chat limits (up to 200 messages, 300 characters of text and a send
 * interval of 2000) and a Message record. The record holds a numeric id, sender, recipient, text,
 * creation time and role label. Its other static methods take service state, transactions, actors
 * and requests, or a ledger snapshot, and return strings, JSON or booleans.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CorporateChat {
    public static final int MAX_MESSAGES = 200;
    public static final int MAX_TEXT = 300;
    public static final long SEND_INTERVAL = 2_000L;
    /** An image message: the id of a photo the sender owns. */
    static final java.util.regex.Pattern PHOTO = java.util.regex.Pattern.compile("\\[\\[photo:([0-9a-fA-F-]{36})\\]\\]");
    /** The labels a stored message may carry: a member's role, a recruitment post, a defence report. */
    private static Set<String> ROLE_LABELS = new HashSet<>(List.of("招聘", "领地防御"));
    static { Arrays.stream(CorporateService.Role.values()).forEach(role -> ROLE_LABELS.add(role.label)); }
    private CorporateChat() {}

    public record Message(long id, String sender, String recipient, String text,
                          long created, String roleLabel) {
        /**
         * The explicit canonical constructor assigns each component exactly as given, with no
         * checks or copies.
         */
        public Message(long id, String sender, String recipient, String text, long created, String roleLabel) {
            this.id = id;
            this.sender = sender;
            this.recipient = recipient;
            this.text = text;
            this.created = created;
            this.roleLabel = roleLabel;
        }
    }

    static void validate(CorporateService.State state) {
        for (CorporateService.Company company : state.companies.values()) {
            check(company.chat.size() <= MAX_MESSAGES, "集团通讯记录超出上限");
            for (Message message : company.chat)
                check((message.sender().equals("system") || validPlayer(message.sender()))
                        && (message.recipient().isEmpty() || validPlayer(message.recipient()))
                        && validText(message.text()) && ROLE_LABELS.contains(message.roleLabel()), "集团通讯记录无效");
        }
    }

    /**
     * chat_send and chat_image: a message to the channel (target "") or to one active colleague.
     * An image message carries the id of a photo the sender owns, as [[photo:id]].
     */
    static String send(CorporateService.Tx tx, CorporateService.Actor actor,
                       CorporateService.Request request) {
        CorporateService.Member self = tx.company.members.get(actor.name());
        check(self != null && isVisibleMember(self), "仅本集团在职成员可以使用集团通讯");
        String recipient = request.target().isBlank() ? "" : CorporateLedgerApi.playerKey(request.target().trim());
        check(recipient != null && (recipient.isEmpty() || !recipient.equals(actor.name())
                && tx.company.members.containsKey(recipient) && isVisibleMember(tx.company.members.get(recipient))), "私聊对象须为本集团在职同事");
        String text = request.action().equals("chat_image") ? "[[photo:" + request.photo() + "]]" : request.text().strip();
        if (request.action().equals("chat_image")) check(PhotoStore.owns(actor.name(), request.photo()), "只能发送自己相册中的照片");
        check(!text.isEmpty(), "消息不能为空");
        check(text.codePointCount(0, text.length()) <= MAX_TEXT, "消息最多 " + MAX_TEXT + " 字");
        check(validText(text), "消息含有不支持的字符");
        check(tx.now - lastSent(tx.company, actor.name()) >= SEND_INTERVAL, "发送过于频繁，请稍后再试");
        append(tx.company, new Message(0, actor.name(), recipient, text, tx.now, self.role.label));
        return recipient.isEmpty() ? "已发送到集团频道" : "已私信 " + recipient;
    }

    /** The territory-defence side reports an attack to every company's defence channel. */
    public static void appendDefenseReport(CorporateService.State state, String attacker,
            String building, String blockName, long coordinates) {
        String text = "领地警报：" + attacker + " 攻击了 " + building + " 的 " + blockName + "（坐标 " + coordinates + "）";
        for (CorporateService.Company company : state.companies.values())
            append(company, new Message(0, "system", "", text, System.currentTimeMillis(), "领地防御"));
    }

    /** A recruitment post to the channel, from MANAGER up. */
    static String recruit(CorporateService.Tx tx, CorporateService.Actor actor,
                          CorporateService.Request request) {
        check(CorporateService.rank(tx.company, actor) >= CorporateService.Role.MANAGER.ordinal(), "主管及以上职级可以发布招聘");
        String text = request.text().strip();
        check(!text.isEmpty() && text.length() <= MAX_TEXT && validText(text), "招聘内容无效");
        append(tx.company, new Message(0, actor.name(), "", text, tx.now, "招聘"));
        return "招聘已发布到集团频道";
    }

    /** The chat of the actor's employer: channel, defence reports and the actor's private messages. */
    public static JsonObject view(CorporateLedgerApi.Snapshot ledger,
                                  CorporateService.Actor actor) {
        CorporateService.State state = CorporateService.read(ledger);
        Optional<String> employer = CorporateService.employer(state, actor.name());
        JsonObject out = new JsonObject();
        out.addProperty("chatView", true);
        out.addProperty("chatLocked", employer.isEmpty());
        out.addProperty("actor", actor.name());
        out.addProperty("chatCompany", employer.orElse(""));
        JsonArray messages = new JsonArray(), members = new JsonArray();
        employer.map(state.companies::get).ifPresent(company -> {
            for (Message message : company.chat)
                if (message.recipient().isEmpty() || message.sender().equals(actor.name()) || message.recipient().equals(actor.name()))
                    messages.add(CorporateService.GSON.toJsonTree(message));
            company.members.values().stream().filter(CorporateChat::isVisibleMember).forEach(member -> addMember(members, member));
        });
        out.add("chatMessages", messages);
        out.add("chatMembers", members);
        return out;
    }

    private static void append(CorporateService.Company company, Message message) {
        long id = company.chat.isEmpty() ? 1 : company.chat.getLast().id() + 1;
        company.chat.add(new Message(id, message.sender(), message.recipient(), message.text(), message.created(), message.roleLabel()));
        while (company.chat.size() > MAX_MESSAGES) company.chat.remove(0);
    }

    /** When the player last sent to the company chat, 0 when never. */
    static long lastSent(CorporateService.Company company, String player) {
        for (int i = company.chat.size() - 1; i >= 0; i--)
            if (company.chat.get(i).sender().equals(player)) return company.chat.get(i).created();
        return 0L;
    }

    private static boolean validPlayer(String name) { return name != null && name.equals(CorporateLedgerApi.playerKey(name)); }

    private static boolean validText(String text) { return text != null && text.codePoints().allMatch(CorporateChat::isAllowedCodePoint); }

    private static void check(boolean ok, String error) { if (!ok) throw new IllegalArgumentException(error); }

    /** Line breaks and printable characters; no other control, format, surrogate or private-use code point. */
    private static boolean isAllowedCodePoint(int cp) {
        if (cp == '\n') return true;
        int type = Character.getType(cp);
        return Character.isValidCodePoint(cp) && type != Character.CONTROL && type != Character.FORMAT
                && type != Character.SURROGATE && type != Character.PRIVATE_USE && type != Character.UNASSIGNED;
    }

    private static void addMember(JsonArray members, CorporateService.Member member) {
        JsonObject row = new JsonObject();
        row.addProperty("name", member.name);
        row.addProperty("roleLabel", member.role.label);
        members.add(row);
    }

    private static boolean isVisibleMember(CorporateService.Member member) { return member.active && member.role != null; }

    private static boolean matchesEntry(CorporateService.Tx tx,
                                        Map.Entry<?, ?> entry) { return false; }
}
