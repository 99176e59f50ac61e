/*
 * Unread notices of the corporate apps. Entry is one notice row of a noticeView reply.
 */
package cn.evtaro.dwcorporate;

public final class CorporateNotices {
    private CorporateNotices() {}

    public record Entry(String key, String kind, String label, long stamp) {}
}
