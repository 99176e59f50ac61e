/*
 * Background reports that reviewers may buy on a pending job application, and who may review
 * applications at all.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CompanyIdentity;
import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import java.util.ArrayList;
import java.util.List;

final class RecruitmentBackground {
    /** CR the reviewer pays into the company bank for one report. */
    private static final long PRICE = 50;

    private RecruitmentBackground() {}

    /** A purchased background report, stored on the application and shown in the jobs view. */
    static final class Report {
        String buyer = "";
        long price;
        long purchased;
        String summary = "";
    }

    /** Accepts an application without a report; a stored report is checked. */
    static void validate(Report report) {
        if (report == null) return;
        CorporateService.require(report.buyer != null && report.buyer.equals(CorporateLedgerApi.playerKey(report.buyer))
                && report.price >= 0 && report.purchased > 0 && report.summary != null
                && report.summary.length() <= 1024, "背景调查报告异常");
    }

    /** Buys the applicant's employment record for a pending application; review fields stay untouched. */
    static String purchase(CorporateService.Tx tx, CorporateService.Actor actor, CorporateService.Request request,
                           CorporateJobs.Application item) {
        CorporateService.require(mayReview(tx.company, actor), "仅本公司主管及以上可以购买背景调查");
        CorporateService.require(!item.player.equals(actor.name()), "不能调查自己的应聘");
        CorporateService.require(item.background == null, "该应聘已有背景调查报告");
        CorporateService.require(tx.wallet("P:" + actor.name()).bank() >= price(),
                "个人余额不足，背景调查需 " + price() + " CR");
        tx.move("P:" + actor.name(), "B:" + tx.symbol, "CR", price());
        Report report = new Report();
        report.buyer = actor.name();
        report.price = price();
        report.purchased = tx.now;
        report.summary = summary(tx.state, item.player);
        item.background = report;
        tx.log(actor.name() + " 购买 " + item.player + " 的背景调查（" + price() + " CR）");
        return "已购买 " + item.player + " 的背景调查报告，" + price() + " CR 计入集团公账";
    }

    /** Former and current memberships, the cross-company cooldown and earlier applications. */
    private static String summary(CorporateService.State state, String player) {
        List<String> lines = new ArrayList<>();
        int applications = 0;
        for (var entry : state.companies.entrySet()) {
            CorporateService.Member member = entry.getValue().members.get(player);
            if (member != null) lines.add(CompanyIdentity.name(entry.getKey()) + "：" + member.role.label
                    + (member.active ? "（在职）" : "（已离职）"));
            for (CorporateJobs.Application item : entry.getValue().jobApplications)
                if (item.player.equals(player)) applications++;
        }
        String id = state.employment.identities.get(player);
        CorporateEmployment.Departure departure = id == null ? null : state.employment.departures.get(id);
        if (lines.isEmpty()) lines.add("无任职记录");
        if (departure != null) lines.add("最近离职：" + CompanyIdentity.name(departure.company));
        lines.add("累计应聘 " + applications + " 次");
        return String.join("；", lines);
    }

    /** Active members of the company from MANAGER up review its job applications. */
    static boolean mayReview(CorporateService.Company company, CorporateService.Actor actor) {
        return company != null && CorporateService.rank(company, actor) >= CorporateService.Role.MANAGER.ordinal();
    }

    static long price() {
        return PRICE;
    }
}
