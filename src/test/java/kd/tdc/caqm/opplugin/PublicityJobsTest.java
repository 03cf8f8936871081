/*
 * Tests publicity bill operations: submitcheck, submit, sendnotice, donecheck, rejectcheck, done
 * and reject, plus the changeresult operation on publicity results. Each bill's employee entries
 * point at result rows, so the tests check both the bill and its results after an operation. They
 * also check the messages and activity calls the host recorded. The people setup runs after the
 * fixture reset, because JUnit runs superclass @BeforeEach methods first.
 */
package kd.tdc.caqm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Recorder;

class PublicityJobsTest extends OpFixture {

    private static final String B = "caqm_publicitybill";
    private static final String R = "caqm_publicityresult";
    private static final String STALE = "当前单据状态已变更，请刷新页面。";

    /**
     * Ann maps to user 21 and Bob to user 22. The config row gives the notice scene its employee
     * template number.
     */
    @BeforeEach
    void people() {
        row("hrpi_employee", "id", 1L, "name", "Ann", "user", 21L);
        row("hrpi_employee", "id", 2L, "name", "Bob", "user", 22L);
        row("caqm_cermessconfig", "scene", "caqm_publicnoticeperiod", "number", "caqm_publicnoticeperiod_emp");
    }

    /**
     * Today shifted by the given days as an ISO date; negative values lie in the past.
     */
    private static String d(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    /** A bill whose employee rows point at the given results. */
    private static void bill(long id, String status, String begin, String end, long[] results, Object... more) {
        // Handler 7 and activityins id + 500 (bill 41 gets 541). Each result id becomes one
        // employee entry row, and extra field pairs are appended.
        Object[] fields = {"id", id, "publicitystatus", status, "begindate", begin, "enddate", end, "handler", 7L,
            "activityins", id + 500, "empentryentity",
            Arrays.stream(results).mapToObj(r -> entryRow("publicityresult", r)).toArray(DynamicObject[]::new)};
        Object[] all = Arrays.copyOf(fields, fields.length + more.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        row(B, all);
    }

    private static long[] rs(long... ids) {
        return ids;
    }

    private static void result(long id, String status, Object... more) {
        // The eight base entries are copied first, then the extra pairs. Every result belongs to
        // employee 1 (Ann) and has billno "P" + id.
        Object[] all = Arrays.copyOf(new Object[]{"id", id, "publicitystatus", status, "employee", 1L, "billno", "P" + id}, 8 + more.length);
        System.arraycopy(more, 0, all, 8, more.length);
        row(R, all);
    }

    @Test
    void submitCheckPasses() {
        bill(40, null, d(-1), d(5), rs(30));
        result(30, "1");
        OperationResult r = run(B, "submitcheck", ids(40L));
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("1|", f(R, 30, "publicitystatus", "publicitybillno"));
    }

    @Test
    void submitPublishesAndFinishesPastBills() {
        // Bill 40 covers today, bill 41 ended two days ago, and bill 42 starts in two days with a
        // billno already set.
        bill(40, null, d(-1), d(5), rs(30));
        bill(41, null, d(-9), d(-2), rs(31));
        bill(42, null, d(2), d(5), rs(32), "billno", "P-9");
        result(30, "1");
        result(31, "2");
        result(32, "1");
        OperationResult r = run(B, "submit", ids(40L, 41L, 42L));
        assertTrue(r.isSuccess(), errors(r));
        // Submitting bill 40 sets status 2, count 1, submitter 9 and a generated billno ending
        // 0001; its entry and result go to "4".
        assertEquals("2|1|9|caqm_publicitybill-0001", f(B, 40, "publicitystatus", "publicitynum", "submiter", "billno"));
        assertEquals("4", stored(B, 40).getDynamicObjectCollection("empentryentity").get(0).getString("publicitystatus"));
        assertEquals("4|caqm_publicitybill-0001|7|9", f(R, 30, "publicitystatus", "publicitybillno", "pubhandler", "submiter"));
        // The past bill goes straight to finished (3), its result to 5, and it receives the next
        // number, 0002.
        assertEquals("3|5|caqm_publicitybill-0002", f(B, 41, "publicitystatus") + "|" + f(R, 31, "publicitystatus", "publicitybillno"));
        // The future bill stays pending (1) with result status 3 and keeps its own billno P-9.
        assertEquals("1|3|P-9", f(B, 42, "publicitystatus") + "|" + f(R, 32, "publicitystatus", "publicitybillno"));
        // nested sendnotice for the running bill only; the finished bill's task is consented
        assertEquals(List.of("caqm_publicnoticeperiod_emp>[21]"), sent());
        assertEquals(30L, Recorder.messages().get(0).billId);
        // Task 541 is bill 41's activityins (41 + 500).
        assertEquals("[batchConsentTask[[541]]]", Recorder.activityCalls().toString());
    }

    @Test
    void sendNoticeToEmployeesAndOrgScope() {
        // A second config row for the same scene adds template T2.
        row("caqm_cermessconfig", "scene", "caqm_publicnoticeperiod", "number", "T2");
        // Org 62 is a child of 61, and Bob's talent file sits in 62, so bill 40's org row for 61
        // with sub-orgs reaches Bob (user 22).
        row("haos_adminorg", "id", 61L, "businessstatus", "1");
        row("haos_adminorg", "id", 62L, "parent", 61L, "businessstatus", "1");
        row("tdcs_talentfile", "employee", 2L, "affiliateadminorg", 62L, "datastatus", "1");
        bill(40, "2", d(-1), d(5), rs(30), "orgentryentity",
            new DynamicObject[]{entryRow("adminorgvid", 61L, "includesuborg", true)});
        bill(41, "2", d(-5), d(-1), rs(31));
        result(30, "4");
        result(31, "4");
        OperationResult r = run(B, "sendnotice", ids(40L, 41L));
        assertTrue(r.isSuccess(), errors(r));
        // Compared as a set, so send order and duplicate sends are ignored.
        assertEquals(Set.of("caqm_publicnoticeperiod_emp>[21]", "T2>[22]"), new HashSet<>(sent()));
        assertTrue(Recorder.messages().stream().anyMatch(m -> m.billId == 40L && m.url.endsWith("formPkId=40")));
    }

    @Test
    void doneCheckAndRejectCheckFollowStoredStatus() {
        // Bill 40 is running (2), bill 41 pending (1) and bill 42 finished (3).
        bill(40, "2", d(-1), d(5), rs(30));
        bill(41, "1", d(1), d(5), rs(31));
        bill(42, "3", d(-5), d(-1), rs(32));
        assertTrue(run(B, "donecheck", ids(40L)).isSuccess());
        assertEquals(STALE, errors(run(B, "donecheck", ids(41L))));
        // Each refused bill adds its own stale message.
        assertEquals(STALE + "|" + STALE, errors(run(B, "donecheck", ids(41L, 42L))));
        // rejectcheck accepts running and pending bills but refuses the finished one.
        assertTrue(run(B, "rejectcheck", ids(40L, 41L)).isSuccess());
        assertEquals(STALE, errors(run(B, "rejectcheck", ids(42L))));
        // An object whose id 99 was never stored is refused as no longer existing.
        DynamicObject gone = new DynamicObject(B);
        gone.set("id", 99L);
        assertEquals("数据已不存在。", errors(runOn(B, "donecheck", new DynamicObject[]{gone})));
    }

    @Test
    void doneFinishesBillAndRunningResults() {
        bill(40, "2", d(-1), d(5), rs(30, 31));
        result(30, "4", "publicitybillno", "P-1");
        result(31, "6", "publicitybillno", "P-1");
        // Bill 43 shares billno P-1 with both results. The consented task is its 543, not bill
        // 40's 540.
        row(B, "id", 43L, "billno", "P-1", "activityins", 543L);
        OperationResult r = run(B, "done", ids(40L));
        assertTrue(r.isSuccess(), errors(r));
        // Only the result at status 4 moves to 5; the one at 6 stays.
        assertEquals("3|5|6", f(B, 40, "publicitystatus") + "|" + f(R, 30, "publicitystatus") + "|" + f(R, 31, "publicitystatus"));
        assertFalse(f(B, 40, "pubdonetime").isEmpty());
        assertEquals("[batchConsentTask[[543]]]", Recorder.activityCalls().toString());
        // A bill already finished cannot be done again.
        assertFalse(run(B, "done", ids(40L)).isSuccess(), "already done");
    }

    @Test
    void rejectSendsResultsBackToWaiting() {
        bill(40, "1", d(1), d(5), rs(30, 31));
        // Result 30 sits at status 3 with begin date, handler and submitter set.
        result(30, "3", "begindate", d(1), "pubhandler", 7L, "submiter", 9L);
        result(31, "6");
        // The details variable becomes the bill's rejectdesc.
        OperationResult r = run(B, "reject", ids(40L), "details", "wrong list");
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("4|F|9|wrong list", f(B, 40, "publicitystatus", "billstatus", "rejecter", "rejectdesc"));
        // Result 30 returns to status 2 with those three fields cleared.
        assertEquals("2|||", f(R, 30, "publicitystatus", "begindate", "pubhandler", "submiter"));
        assertEquals("6", f(R, 31, "publicitystatus"));
    }

    @Test
    void changeResultChangesWaitingAndCountsOthers() {
        result(30, "1");
        result(31, "4");
        // primaryId carries the Base64-serialized set of result ids alongside the new result and
        // its description.
        OperationResult r = run(R, "changeresult", ids(30L, 31L), "primaryId",
            SerializationUtils.serializeToBase64(new HashSet<>(Set.of(30L, 31L))), "changeresult", "2", "changedescription", "late");
        assertTrue(r.isSuccess(), errors(r));
        // Only result 30, at status 1, takes the change; result 31 at status 4 is counted as
        // failed, and its billno is listed in the Base64 map returned as the message.
        assertEquals("2|late|9", f(R, 30, "changeresult", "changedescription", "changer"));
        assertEquals("", f(R, 31, "changeresult"));
        assertEquals(Map.of("successNum", 1, "totalNum", 2, "failNum", 1, "billnos", List.of("P31")),
            SerializationUtils.deSerializeFromBase64(r.getMessage()));
    }

    @Test
    void submitCheckRefusesStaleOrBadBills() {
        // Result 30 is at status 1, and results 31 to 37 are at status 4.
        result(30, "1");
        for (long id = 31; id < 38; id++) {
            result(id, "4");
        }
        // The bills hit, in turn: begin after end, only a missing result, one missing among
        // present results, one changed result, one changed among unchanged results, and six
        // changed results.
        bill(40, null, d(5), d(1), rs(30));
        bill(41, null, d(1), d(5), rs(99));
        bill(42, null, d(1), d(5), rs(30, 99));
        bill(43, null, d(1), d(5), rs(31));
        bill(44, null, d(1), d(5), rs(30, 31));
        bill(45, null, d(1), d(5), rs(30, 31, 32, 33, 34, 35, 36));
        // With six changed results, the message repeats the name for five of them and gives the
        // count 6.
        String[] expected = {"公示开始日期需小于/等于公示结束日期。", "公示员工信息不能为空，请录入至少一行数据。",
            "当前页面员工存在删除的情况，请退出页面，刷新后重新选择。", "当前页面员工的单据状态已变更，请重新选择。",
            "Ann的单据状态已变更，请重新选择。", "Ann、Ann、Ann、Ann、Ann等6人的单据状态已变更，请重新选择。"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], errors(run(B, "submit", ids(40L + i))));
        }
        // Result 30 stays untouched, although it appears in several refused bills.
        assertEquals("1|", f(R, 30, "publicitystatus", "publicitybillno"));
    }

    @Test
    void submitChecksEveryBillOfTheBatch() {
        // Bill 41 has reversed dates, bill 40 is valid, and bill 42's result is already at status
        // 4.
        bill(41, null, d(5), d(1), rs(31));
        bill(40, null, d(-1), d(5), rs(30));
        bill(42, null, d(-1), d(5), rs(32));
        result(30, "1");
        result(31, "1");
        result(32, "4");
        OperationResult r = run(B, "submit", ids(41L, 40L, 42L));
        // Errors follow the batch order of ids.
        assertEquals("公示开始日期需小于/等于公示结束日期。|当前页面员工的单据状态已变更，请重新选择。", errors(r));
        // Bill 40 is still submitted (result 30 goes to 4), while the refused bills 41 and 42 get
        // no billno.
        assertEquals("4|1|4", f(R, 30, "publicitystatus") + "|" + f(R, 31, "publicitystatus") + "|" + f(R, 32, "publicitystatus"));
        assertEquals("|", f(B, 41, "billno") + "|" + f(B, 42, "billno"));
    }
}
