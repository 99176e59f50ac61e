/*
 * Unread notices of the corporate apps. Entry is one notice row of a noticeView reply; the server
 * builds the rows for a player and acknowledges notice_read_batch.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonObject;

public final class CorporateNotices {
    private CorporateNotices() {}

    /** The noticeView JSON for the actor: company and notices[]. */
    static JsonObject view(CorporateLedgerApi.Snapshot snapshot, CorporateService.Actor actor, String company) {
        throw new UnsupportedOperationException("J9");
    }

    /** Acknowledges a notice_read_batch request. */
    static String read(CorporateService.Tx tx, CorporateService.Actor actor, CorporateService.Request request) {
        throw new UnsupportedOperationException("J9");
    }

    public record Entry(String key, String kind, String label, long stamp) {}
}
