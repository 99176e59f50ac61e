/*
 * Declares mailbox operations over corporate state: a per-actor view for a query, marking mail
 * read, posting by category with a management rank and extra recipients, recording a request's
 * result, and a visibility check. They share the Mail record and the LIMIT constant.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonObject;

import java.util.Set;

public final class CorporateMailbox {
    public static final int LIMIT = 256;

    static void validate(CorporateService.State state) {
    }

    public static JsonObject view(CorporateService.Actor actor, String query) {
        return null;
    }

    static String markRead(CorporateService.Tx tx, CorporateService.Actor actor,
                           CorporateService.Request request) {
        return null;
    }

    static void post(CorporateService.Tx tx, String category, String title, String body,
                     int managementRank, String... extraRecipients) {
    }

    static void record(CorporateService.Tx tx, CorporateService.Request request, String result) {
    }

    static boolean visible(CorporateService.Company company, CorporateService.Actor actor,
                           Mail mail) {
        return false;
    }

    private static boolean matchesRequest(CorporateService.Request request, Mail mail) {
        return false;
    }

    private static boolean matchesRecord(long now, CorporateJobs.Application item) {
        return false;
    }

    private static boolean matchesRecordTask(long now, TaskService.Task item) {
        return false;
    }

    private static String clip(String value, int limit) {
        return null;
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
    }
}
