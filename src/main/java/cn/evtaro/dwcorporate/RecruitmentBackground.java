/*
 * Background reports that reviewers may buy on a pending job application, and who may review
 * applications at all.
 */
package cn.evtaro.dwcorporate;

final class RecruitmentBackground {
    private RecruitmentBackground() {}

    /** A purchased background report, stored on the application and shown in the jobs view. */
    static final class Report {}

    /** Accepts an application without a report; a stored report is checked. */
    static void validate(Report report) {
        if (report == null) return;
        throw new UnsupportedOperationException("J7");
    }

    static String purchase(CorporateService.Tx tx, CorporateService.Actor actor, CorporateService.Request request,
                           CorporateJobs.Application item) {
        throw new UnsupportedOperationException("J7");
    }

    /** Active members of the company from MANAGER up review its job applications. */
    static boolean mayReview(CorporateService.Company company, CorporateService.Actor actor) {
        return company != null && CorporateService.rank(company, actor) >= CorporateService.Role.MANAGER.ordinal();
    }

    static long price() {
        throw new UnsupportedOperationException("J7");
    }
}
