/*
 * Exercises the qualification-review operations on caqm_qualexamine bills through the OpFixture
 * harness. Each test seeds rows, runs one operation by key on ids or on given rows with text
 * variables, then checks the stored fields, the recorded activity and workflow calls, and the sent
 * messages. The task-list keys (pass, nopass, reject) are expected to call the activity service
 * with the bills' instance ids. The bill keys (passbill, nopassbill, rejectbill, validatebill) act
 * on the review and application rows directly.
 */
package kd.tdc.caqm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Recorder;

class QualJobsTest extends OpFixture {

    private static final String Q = "caqm_qualexamine";
    private static final String APP = "caqm_cerapplybill";
    /**
     * The chain stored on bill 20 and both applications; reject and rejectbill are expected to cut
     * it back to its first node, caqm_cerapplybill.
     */
    private static final String CHAIN = "caqm_cerapplybill->caqm_qualexamine";
    /**
     * Exact error text expected when a task-list key meets a bill whose stored qualstatus is
     * already 2; it says the bill has finished review or been terminated and must not be processed
     * again.
     */
    private static final String DONE_MSG = "单据已完成审查或已终止，请勿重复操作。";
    /**
     * Exact error text expected from every bill key when the row passed in no longer matches the
     * stored status; it asks the user to reopen the page because the bill's state has changed.
     */
    private static final String STALE_MSG = "当前单据状态已发生变更，请重新打开页面。";

    @BeforeEach
    void people() {
        // Employee 1 (user 101) has employee 2 as superior, and employee 2 (user 102) has none. So
        // a nopass on both bills expects three messages: 101 and the leader 102 for bill 20, and
        // only 102 for bill 21.
        row("hrpi_employee", "id", 1L, "user", 101L, "empposorgrel", 71L, "superior", 2L);
        row("hrpi_employee", "id", 2L, "user", 102L, "empposorgrel", 72L);
        // Review bills 20 and 21 start at qualstatus 1 and point to applications 10 and 11 and to
        // instances 501 and 502, the ids the activity calls must carry.
        row(Q, "id", 20L, "qualstatus", "1", "employee", 1L, "instanceid", 501L, "cerapply", 10L, "actvchain", CHAIN);
        row(Q, "id", 21L, "qualstatus", "1", "employee", 2L, "instanceid", 502L, "cerapply", 11L);
        // Both applications start with cerstatus 2, the full chain and isoverdue 1, so tests can
        // see the bill keys change them.
        row(APP, "id", 10L, "cerstatus", "2", "actvchain", CHAIN, "isoverdue", "1");
        row(APP, "id", 11L, "cerstatus", "2", "actvchain", CHAIN, "isoverdue", "1");
    }

    /**
     * Renders the recorded activity calls as one string, e.g. [batchConsentTask[[501, 502]]] for a
     * single call whose one argument is the list of instance ids.
     */
    private static String acts() {
        return String.valueOf(Recorder.activityCalls());
    }

    @Test
    void passConsentsTasks() {
        OperationResult r = run(Q, "pass", ids(20L, 21L), "qualopinion", "ok");
        assertTrue(r.isSuccess(), errors(r));
        // The expected string lists the named fields in order, joined by "|"; bill 20's isoverdue
        // is expected to be written as 0.
        assertEquals("2|1|ok|9|C|C|0", f(Q, 20, "qualstatus", "qualresult", "qualopinion", "qualhandler", "billstatus", "auditstatus", "isoverdue"));
        assertEquals("2|1", f(Q, 21, "qualstatus", "qualresult"));
        // Both bills passed in one run must give one batch call holding both instance ids, not one
        // call per bill.
        assertEquals("[batchConsentTask[[501, 502]]]", acts());
    }

    @Test
    void noPassTerminatesAndMessages() {
        OperationResult r = run(Q, "nopass", ids(20L, 21L), "qualopinion", "no diploma");
        assertTrue(r.isSuccess(), errors(r));
        // The opinion text is expected to be stored as both terreason and qualopinion, with
        // cerstatus 4.
        assertEquals("2|2|4|no diploma|no diploma|9|C", f(Q, 20, "qualstatus", "qualresult", "cerstatus", "terreason", "qualopinion", "terminater", "billstatus"));
        assertEquals("4", f(Q, 21, "cerstatus"));
        // employee 2 has no supervisor: only the employee is messaged
        assertEquals(List.of("caqm_qualexamine_empdisapprove>[101]", "caqm_qualexamine_leaddisapprove>[102]",
                "caqm_qualexamine_empdisapprove>[102]"), sent());
        assertEquals("[batchTerminateTask[[501, 502]]]", acts());
    }

    @Test
    void rejectDropsChainNode() {
        OperationResult r = run(Q, "reject", ids(20L), "qualopinion", "redo");
        assertTrue(r.isSuccess(), errors(r));
        // Reject clears qualstatus and qualresult, stores the opinion as qualrejectreason and cuts
        // the chain to its first node.
        assertEquals("||redo|caqm_cerapplybill|9|0", f(Q, 20, "qualstatus", "qualresult", "qualrejectreason", "actvchain", "qualhandler", "isoverdue"));
        assertEquals("[batchRejectTask[[501]]]", acts());
    }

    @Test
    void passBillClosesBill() {
        OperationResult r = run(Q, "passbill", ids(20L, 21L), "qualopinion", "ok");
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("2|1|ok|C|9", f(Q, 20, "qualstatus", "qualresult", "qualopinion", "billstatus", "modifier"));
        assertEquals("2|1|C", f(Q, 21, "qualstatus", "qualresult", "billstatus"));
        // The bill keys are not expected to reach the activity service or send any message on
        // pass.
        assertEquals("[]", acts());
        assertTrue(sent().isEmpty());
    }

    @Test
    void noPassBillTerminatesApplication() {
        // Only application 10 gets a running process, so the workflow record must show an
        // inProcess check for both applications but an abandon only for 10.
        row("wf_processinst", "id", 900L, "businesskey", "10", "inprocess", true);
        OperationResult r = run(Q, "nopassbill", ids(20L, 21L), "qualopinion", "x");
        assertTrue(r.isSuccess(), errors(r));
        // The bill key sets qualstatus 3, unlike the 2 that the task-list nopass sets.
        assertEquals("3|2|x|C", f(Q, 20, "qualstatus", "qualresult", "qualopinion", "billstatus"));
        assertEquals("4|x|C|C|9|0", f(APP, 10, "cerstatus", "terreason", "billstatus", "auditstatus", "terminater", "isoverdue"));
        assertEquals("4", f(APP, 11, "cerstatus"));
        // The seeded process row must also be switched off in the store.
        assertEquals("false", f("wf_processinst", 900, "inprocess"));
        // only the running process of application 10 is abandoned
        assertEquals("[inProcess[10], abandonByBusienssKey[10], inProcess[11]]", String.valueOf(Recorder.workflowCalls()));
        assertEquals(List.of("caqm_qualexamine_empdisapprove>[101]", "caqm_qualexamine_leaddisapprove>[102]",
                "caqm_qualexamine_empdisapprove>[102]"), sent());
    }

    @Test
    void rejectBillTakesReasonPerBill() {
        // rejectParams maps bill id to its reason as JSON. Bill 21 has no entry: it is still
        // rejected and application 11's chain is still cut, but its reason stays empty.
        OperationResult r = run(Q, "rejectbill", ids(20L, 21L), "rejectParams", "{\"20\":{\"reason\":\"photo\"}}");
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("||photo|9", f(Q, 20, "qualstatus", "qualresult", "qualrejectreason", "modifier"));
        assertEquals("|", f(Q, 21, "qualstatus", "qualrejectreason"));
        assertEquals("caqm_cerapplybill|0", f(APP, 10, "actvchain", "isoverdue"));
        assertEquals("caqm_cerapplybill", f(APP, 11, "actvchain"));
    }

    @Test
    void validateBillWritesNothing() {
        OperationResult r = run(Q, "validatebill", ids(20L));
        assertTrue(r.isSuccess(), errors(r));
        // Validate only checks: the status stays 1 and no result is written.
        assertEquals("1|", f(Q, 20, "qualstatus", "qualresult"));
    }

    @Test
    void taskListOpsRefuseReviewedBillsAndCancel() {
        // Reseeds bill 21 at qualstatus 2 so every task-list key must refuse it with DONE_MSG.
        row(Q, "id", 21L, "qualstatus", "2", "employee", 2L, "instanceid", 502L);
        for (String key : new String[] {"pass", "nopass", "reject"}) {
            OperationResult r = run(Q, key, ids(21L), "qualopinion", "again");
            assertFalse(r.isSuccess());
            assertEquals(DONE_MSG, errors(r));
            // With isopcancel 1 on a valid bill, the run is expected to fail with no error text
            // and write nothing, as the checks after the loop confirm.
            r = run(Q, key, ids(20L), "qualopinion", "again", "isopcancel", "1");
            assertFalse(r.isSuccess());
            assertEquals("", errors(r));
        }
        assertEquals("1|", f(Q, 20, "qualstatus", "qualopinion"));
        assertEquals("2|", f(Q, 21, "qualstatus", "qualopinion"));
        assertEquals("[]", acts());
        assertTrue(sent().isEmpty());
    }

    @Test
    void billOpsCheckStoredStatusAndCancel() {
        // The row is taken while qualstatus is still 1, then the store is moved to 3, so the row
        // passed to runOn is stale against the stored one.
        DynamicObject open = stored(Q, 21L);
        row(Q, "id", 21L, "qualstatus", "3", "cerapply", 11L);
        for (String key : new String[] {"passbill", "nopassbill", "rejectbill", "validatebill"}) {
            OperationResult r = runOn(Q, key, new DynamicObject[] {open}, "qualopinion", "late");
            assertFalse(r.isSuccess());
            assertEquals(STALE_MSG, errors(r));
        }
        for (String key : new String[] {"passbill", "nopassbill"}) {
            // isopcancel 1 is expected to cancel passbill and nopassbill too, with nothing
            // written.
            assertFalse(run(Q, key, ids(20L), "qualopinion", "x", "isopcancel", "1").isSuccess());
        }
        assertEquals("1|", f(Q, 20, "qualstatus", "qualopinion"));
        assertEquals("3|", f(Q, 21, "qualstatus", "qualopinion"));
        // Application 11 keeps its status and full chain, so neither the stale nor the cancelled
        // runs reached the application.
        assertEquals("2|" + CHAIN, f(APP, 11, "cerstatus", "actvchain"));
        assertTrue(sent().isEmpty());
    }

    @Test
    void rejectWithoutReasonKeepsStoredReason() {
        // Bill 21 is reseeded with the stored reason "old" and no application; a reject without
        // qualopinion must keep that reason rather than blank it.
        row(Q, "id", 21L, "qualstatus", "1", "qualrejectreason", "old", "instanceid", 502L);
        assertTrue(run(Q, "reject", ids(21L)).isSuccess());
        assertEquals("|old|", f(Q, 21, "qualstatus", "qualrejectreason", "actvchain"));
        // Reseeded again, this time with application 11, so rejectbill without rejectParams has an
        // application to update and must also keep the stored reason.
        row(Q, "id", 21L, "qualstatus", "1", "qualrejectreason", "old", "cerapply", 11L);
        assertTrue(run(Q, "rejectbill", ids(21L)).isSuccess());
        assertEquals("|old", f(Q, 21, "qualstatus", "qualrejectreason"));
    }
}
