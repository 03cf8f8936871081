/*
 * Runs the appeal bill, appeal communication bill and appeal handling bill operations against the
 * fixture Store, then reads rows back to check status fields, removed rows, dismissed and sent
 * messages, and workflow revocation calls. Each test seeds rows with row, runs an operation by ids
 * with run or on edited objects with runOn, and asserts on the outcome. The status tests also
 * check that a refused operation writes nothing and records no activity.
 */
package kd.tdc.caqm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Recorder;
import kd.bos.host.Store;

/** Employee appeal, appeal communication and appeal handling operations. */
class AppealJobsTest extends OpFixture {

    private static final String AP = "caqm_cerappealbill";
    private static final String CM = "caqm_appealcommbill";
    private static final String DL = "caqm_appealdeal";
    /**
     * This refusal text is expected from the state checks of save, unsubmit, validate, pass and
     * reject.
     */
    private static final String S = "当前单据状态已发生变更，请重新打开页面。";

    /** The stored field as text, or "gone" when the row was removed. */
    private static String valueOrGone(String entity, long id, String field) {
        // stored gives null for a deleted row, which becomes "gone" so one joined string can
        // assert several fields at once.
        DynamicObject row = stored(entity, id);
        return row == null ? "gone" : row.getString(field);
    }

    private static List<String> dismissed() {
        // Collects the ids of recorded messages marked dismissed, as strings so they compare with
        // List.of("80").
        return Recorder.messages().stream().filter(m -> m.dismissed).map(m -> m.billId + "")
                .collect(Collectors.toList());
    }

    /** Two handling bills 90/91 on appeals 70/71 (dealstatus d70), apps 10/11, employees 1/2 with users 101/102. */
    private static void deals(String d70) {
        // Appeal 70's dealstatus is the parameter, so tests choose open "1" or handled "2"; appeal
        // 71 stays open, comm 80 is open and comm 81 submitted.
        row("hrpi_employee", "id", 1L, "user", 101L);
        row("hrpi_employee", "id", 2L, "user", 102L);
        row("caqm_cerapplybill", "id", 10L, "cerresult", "2");
        row("caqm_cerapplybill", "id", 11L, "cerresult", "2");
        row(AP, "id", 70L, "appealstatus", "2", "dealstatus", d70);
        row(AP, "id", 71L, "appealstatus", "2", "dealstatus", "1");
        row(DL, "id", 90L, "cerappeal", 70L, "cerapply", 10L, "employee", 1L);
        row(DL, "id", 91L, "cerappeal", 71L, "cerapply", 11L, "employee", 2L);
        row(CM, "id", 80L, "cerappeal", 70L, "commstatus", "1");
        row(CM, "id", 81L, "cerappeal", 71L, "commstatus", "2");
    }

    @Test
    void appealSaveWritesTheEditedDraft() {
        row(AP, "id", 70L, "appealstatus", "1");
        DynamicObject edit = stored(AP, 70L);
        edit.set("appealreason", "why");
        // runOn passes the edited object itself, so the stored row changes only if save writes it
        // back.
        assertTrue(runOn(AP, "save", new DynamicObject[] {edit}).isSuccess());
        assertEquals("why", valueOrGone(AP, 70L, "appealreason"));
    }

    @Test
    void appealSubmitFilesEveryBill() {
        row("caqm_cerapplybill", "id", 10L, "cerresult", "2");
        row(AP, "id", 70L, "appealstatus", "1", "cerapply", 10L);
        row(AP, "id", 71L, "appealstatus", "1", "cerapply", 10L);
        assertTrue(run(AP, "submit", ids(70L, 71L)).isSuccess());
        // Both bills move to appealstatus "2" with dealstatus "1", and the equal appealtime values
        // show that one time is stamped for the whole batch.
        assertEquals("2/1", valueOrGone(AP, 71L, "appealstatus") + "/" + valueOrGone(AP, 71L, "dealstatus"));
        assertEquals(valueOrGone(AP, 70L, "appealtime"), valueOrGone(AP, 71L, "appealtime"));
    }

    @Test
    void appealUnsubmitResetsDropsOpenCommsAndRevokes() {
        row(AP, "id", 70L, "appealstatus", "2", "dealstatus", "1", "billstatus", "B", "handler", 9L);
        row(CM, "id", 80L, "cerappeal", 70L, "commstatus", "1");
        row(CM, "id", 82L, "cerappeal", 70L, "commstatus", "2");
        assertTrue(run(AP, "unsubmit", ids(70L)).isSuccess());
        // Unsubmit returns the appeal to draft "1" and billstatus "A" and clears dealstatus and
        // handler.
        assertEquals("1/A/null/null", valueOrGone(AP, 70L, "appealstatus") + "/" + valueOrGone(AP, 70L, "billstatus") + "/"
                + valueOrGone(AP, 70L, "dealstatus") + "/" + valueOrGone(AP, 70L, "handler"));
        // Only the open comm 80 is deleted and its message dismissed; the submitted comm 82 is
        // kept.
        assertEquals("gone/2", valueOrGone(CM, 80L, "id") + "/" + valueOrGone(CM, 82L, "commstatus"));
        assertEquals(List.of("80"), dismissed());
        // The workflow is revoked once, for appeal 70 with its earlier handler 9.
        assertEquals("batchRevocation[[70], 9]", Recorder.activityCalls().get(0).toString());
    }

    @Test
    void appealDeleteRemovesDraftsUnlessCancelled() {
        row(AP, "id", 71L, "appealstatus", "1", "billstatus", "A");
        row(AP, "id", 72L, "appealstatus", "1", "billstatus", "A");
        // The isopcancel option "1" makes delete fail and leaves bill 71 in place; without the
        // option both drafts are removed.
        assertFalse(run(AP, "delete", ids(71L), "isopcancel", "1").isSuccess());
        assertEquals("71", valueOrGone(AP, 71L, "id"));
        assertTrue(run(AP, "delete", ids(71L, 72L)).isSuccess());
        assertEquals("gone/gone", valueOrGone(AP, 71L, "id") + "/" + valueOrGone(AP, 72L, "id"));
    }

    @Test
    void commSaveAndSubmit() {
        row(CM, "id", 80L, "commstatus", "1");
        row(CM, "id", 81L, "commstatus", "1");
        DynamicObject edit = stored(CM, 80L);
        edit.set("commcontent", "ok");
        assertTrue(runOn(CM, "save", new DynamicObject[] {edit}).isSuccess());
        assertEquals("ok", valueOrGone(CM, 80L, "commcontent"));
        assertTrue(run(CM, "submit", ids(80L, 81L)).isSuccess());
        assertEquals("2/2", valueOrGone(CM, 80L, "commstatus") + "/" + valueOrGone(CM, 81L, "commstatus"));
        // Submit stamps handletime on the submitted comms.
        assertNotNull(stored(CM, 81L).getDate("handletime"));
    }

    @Test
    void dealValidatePassesOpenAppeals() {
        deals("2");
        OperationResult result = run(DL, "validate", ids(91L));
        // Appeal 71 is still open ("1"), so deal 91 passes; deal 90 points at the handled appeal
        // 70 and is refused.
        assertTrue(result.isSuccess(), errors(result));
        assertEquals(S, errors(run(DL, "validate", ids(90L))));
    }

    @Test
    void dealCommCreatesCommsForNewCommersOfEveryBill() {
        deals("1");
        row(CM, "id", 83L, "cerappeal", 70L, "handler", 101L, "commstatus", "2");
        // Employee 1 (user 101) already has a comm on appeal 70, so 70 only gets user 102; appeal
        // 71 gets both users; commer 5 has no employee row and gets nothing.
        assertTrue(run(DL, "comm", ids(90L, 91L), "commers", "1,2,5").isSuccess());
        // Created comm ids start at 1000, which separates them from the seeded rows.
        List<DynamicObject> made = Store.get().query(CM, null).stream()
                .filter(c -> c.getLong("id") >= 1000L).collect(Collectors.toList());
        assertEquals("70>102,71>101,71>102", made.stream().map(c -> c.getLong("cerappeal") + ">" + c.getLong("handler"))
                .sorted().collect(Collectors.joining(",")));
        // One message is sent per new comm, three in all.
        assertEquals(3, sent().size());
        assertTrue(sent().containsAll(List.of("caqm_appealcomm>[101]", "caqm_appealcomm>[102]")));
    }

    @Test
    void dealPassMarksAppealAndApplyAndAbandonsOpenComms() {
        deals("1");
        assertTrue(run(DL, "pass", ids(90L, 91L)).isSuccess());
        // Pass marks both appeals handled and records appeal 71 on apply 11.
        assertEquals("2/2", valueOrGone(AP, 70L, "dealstatus") + "/" + valueOrGone(AP, 71L, "dealstatus"));
        assertEquals("1/71", valueOrGone("caqm_cerapplybill", 11L, "isappreal") + "/" + valueOrGone("caqm_cerapplybill", 11L, "cerappealid"));
        // The open comm 80 moves to "3" while the submitted comm 81 keeps "2".
        assertEquals("3/2", valueOrGone(CM, 80L, "commstatus") + "/" + valueOrGone(CM, 81L, "commstatus"));
        // One message is sent per handled bill, to users 101 and 102 in bill order.
        assertEquals(List.of("caqm_candeal>[101]", "caqm_candeal>[102]"), sent());
    }

    @Test
    void dealRefuseEndsAppealAndItsWorkflow() {
        deals("1");
        // Seeds a running workflow instance keyed by appeal id 70, which refuse must end.
        row("wf_processinst", "id", 500L, "businesskey", "70", "inprocess", true);
        assertTrue(run(DL, "refuse", ids(90L), "reason", "no grounds").isSuccess());
        // Refuse terminates appeal 70 ("4"), marks it handled, sets billstatus F, stores the
        // reason and records handler 9.
        assertEquals("4/2/F/no grounds/9", valueOrGone(AP, 70L, "appealstatus") + "/" + valueOrGone(AP, 70L, "dealstatus") + "/"
                + valueOrGone(AP, 70L, "billstatus") + "/" + valueOrGone(AP, 70L, "refuseopinion") + "/" + valueOrGone(AP, 70L, "handler"));
        assertEquals("3/B", valueOrGone(CM, 80L, "commstatus") + "/" + valueOrGone(CM, 80L, "billstatus"));
        assertFalse(stored("wf_processinst", 500L).getBoolean("inprocess"));
        assertEquals(List.of("caqm_cantdeal>[101]"), sent());
    }

    @Test
    void dealRejectReturnsAppealsAndDropsAllComms() {
        deals("1");
        assertTrue(run(DL, "reject", ids(90L, 91L), "rejectParams", "{\"90\":{\"reason\":\"add proof\"}}").isSuccess());
        assertEquals("1/G/add proof/null", valueOrGone(AP, 71L, "appealstatus") + "/" + valueOrGone(AP, 71L, "auditstatus") + "/"
                + valueOrGone(AP, 71L, "rejectopinion") + "/" + valueOrGone(AP, 71L, "dealstatus"));
        // Reject deletes both comms whatever their status and dismisses both of their messages.
        assertEquals("gone/gone", valueOrGone(CM, 80L, "id") + "/" + valueOrGone(CM, 81L, "id"));
        assertEquals(List.of("80", "81"), dismissed().stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void appealStatusChecksRefuseAndWriteNothing() {
        // Apply 10 already has cerresult "1", so submitting appeal 72 is refused with the
        // no-appeal message.
        row("caqm_cerapplybill", "id", 10L, "cerresult", "1");
        row(AP, "id", 70L, "appealstatus", "2", "dealstatus", "2", "cerapply", 10L);
        row(AP, "id", 71L, "appealstatus", "1", "cerapply", 10L, "billstatus", "G");
        row(AP, "id", 72L, "appealstatus", "1", "cerapply", 10L);
        // Appeal 70 is already handled, so save is refused; unsubmit of 70 is refused as accepted,
        // and unsubmit of the draft 72 is refused with S.
        assertEquals(S, errors(run(AP, "save", ids(70L))));
        assertEquals("您的认证结果已更新为“通过”，无需申诉。", errors(run(AP, "submit", ids(72L))));
        assertEquals("申诉申请已被受理，不可撤销。", errors(run(AP, "unsubmit", ids(70L))));
        assertEquals(S, errors(run(AP, "unsubmit", ids(72L))));
        // Deleting 70 (not a draft) and 71 (billstatus G) gives two refusals, expected joined by
        // "|" in bill order.
        assertEquals("删除失败，仅可删除待提交的单据。|该单据已经发起过流程，不可删除。", errors(run(AP, "delete", ids(70L, 71L))));
        // Every appeal status is unchanged and no revocation was called.
        assertEquals("2/1/1", valueOrGone(AP, 70L, "appealstatus") + "/" + valueOrGone(AP, 72L, "appealstatus") + "/" + valueOrGone(AP, 71L, "appealstatus"));
        assertTrue(Recorder.activityCalls().isEmpty());
    }

    @Test
    void commAndDealStatusChecksRefuseAndWriteNothing() {
        deals("2");
        // With appeal 70 handled, pass and reject on deal 90 are refused, and neither the appeal
        // nor comm 80 changes.
        assertEquals(S, errors(run(DL, "pass", ids(90L))));
        assertEquals(S, errors(run(DL, "reject", ids(90L))));
        assertEquals("2/1", valueOrGone(AP, 70L, "dealstatus") + "/" + valueOrGone(CM, 80L, "commstatus"));
        // Comm 81 is already submitted, so submit is refused and handletime stays empty.
        assertEquals("该单据已被处理，请重新打开页面。", errors(run(CM, "submit", ids(81L))));
        assertNull(stored(CM, 81L).get("handletime"));
        // Comm without a commers option succeeds but creates no comm and sends no message.
        assertTrue(run(DL, "comm", ids(91L)).isSuccess());
        assertEquals(2, Store.get().query(CM, null).size());
        assertTrue(Recorder.messages().isEmpty());
    }
}
