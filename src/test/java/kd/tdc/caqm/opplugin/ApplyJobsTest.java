/*
 * Tests the operations on certification applications: submit and its refusals, terminate and
 * terminatebill, writeresult with result_takes_effect, the employee-side emp* operations and the
 * audit* steps. Before each test, people() stores employee 1 (user 101, superior employee 2,
 * company 81), employee 2 (user 102), standard S1 and level L1. app() builds every application on
 * that employee, standard and level. running() adds linked exams, schedules, reviews,
 * self-assessments, resolutions, publicity results and a workflow process, so terminate can be
 * checked to close each of them and notify each person involved.
 */
package kd.tdc.caqm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/** Certification application jobs on caqm_cerapplybill: submit, terminate, result, emp*, audit*. */
class ApplyJobsTest extends OpFixture {

    private static final String APP = "caqm_cerapplybill";

    /**
     * Runs before each test.
     */
    @BeforeEach
    void people() {
        row("hrpi_employee", "id", 1L, "user", 101L, "empposorgrel", 71L, "superior", 2L, "company", 81L);
        row("hrpi_employee", "id", 2L, "user", 102L, "empposorgrel", 72L);
        row("caqm_qualistandard", "id", 5L, "name", "S1");
        row("caqm_qualirankinfo", "id", 6L, "name", "L1");
    }

    /** Stores an application of E1 for S1/L1 with the given fields. */
    private static void app(long id, Object... fields) {
        // The eight fixed fields go first and the caller's fields after them; later entries such
        // as "employee", 2L replace earlier ones, as the terminate messages for application 11
        // confirm.
        Object[] all = new Object[fields.length + 8];
        System.arraycopy(new Object[]{"id", id, "employee", 1L, "cerstand", 5L, "cerlevel", 6L}, 0, all, 0, 8);
        System.arraycopy(fields, 0, all, 8, fields.length);
        // Calling app again with an id that is already stored rewrites that application, which
        // submitRefused relies on between its steps.
        row(APP, all);
    }

    private static String get(long id, String field) {
        return stored(APP, id).getString(field);
    }

    @Test
    void submit() {
        // An empty chain becomes the entity name alone, while a non-empty one gets "->" and the
        // entity name appended, as the assertions below check.
        app(10, "cerstatus", "1", "actvchain", "");
        app(11, "cerstatus", "1", "actvchain", "x", "employee", 2L);
        OperationResult r = run(APP, "submit", ids(10L, 11L));
        assertTrue(r.isSuccess());
        assertEquals("2|B|caqm_cerapplybill|1|9", get(10, "cerstatus") + "|" + get(10, "auditstatus") + "|"
                + get(10, "actvchain") + "|" + get(10, "isempcer") + "|" + get(10, "submiter"));
        assertEquals("x->caqm_cerapplybill", get(11, "actvchain"));
    }

    @Test
    void submitRefused() {
        app(10, "cerstatus", "2");
        // Each step rewrites application 10 and expects a different refusal: wrong status, wrong
        // initiator flag, an enabled record for the same standard and level, then a running
        // application for the same standard.
        assertTrue(errors(run(APP, "submit", ids(10L))).contains("状态已发生变更"));
        app(10, "cerstatus", "1", "isempcer", "2");
        assertTrue(errors(run(APP, "submit", ids(10L))).contains("员工本人发起"));
        app(10, "cerstatus", "1");
        // An enabled record of employee 1 for S1/L1; the refusal message names the standard and
        // level, "S1L1".
        row("caqm_cerrecord", "employee", 1L, "cerstandid", 5L, "cerlevelid", 6L, "isenable", "1");
        assertEquals("已有“S1L1”的任职资格，请勿重复发起。", errors(run(APP, "submit", ids(10L))));
        assertEquals("1", get(10, "cerstatus"));
        // The allowRepeatSubmit option set to "1" lets the same application through despite that
        // record.
        assertTrue(run(APP, "submit", ids(10L), "allowRepeatSubmit", "1").isSuccess());
        app(10, "cerstatus", "1");
        // Application 11 of the same employee and standard is already in status 2, which blocks
        // application 10.
        app(11, "cerstatus", "2");
        assertEquals("已存在“S1”的认证申请流程，请勿重复发起。", errors(run(APP, "submit", ids(10L))));
        assertEquals("1", get(10, "cerstatus"));
    }

    /** Stores two running applications with linked reviews, exams, arrangements, resolutions. */
    private static void running() {
        // Application 10 is still in audit (cerauditstatus 1), while application 11 has finished
        // it (cerauditstatus 2) and has a longer activity chain.
        app(10, "cerstatus", "2", "cerauditstatus", "1", "actvchain", "caqm_cerapplybill");
        app(11, "cerstatus", "2", "cerauditstatus", "2", "employee", 2L,
                "actvchain", "caqm_cerapplybill->caqm_cerauditflowbill");
        // The handlers of these activity instances receive termination messages: 103 for the
        // schedule and 105 for the qualification exam.
        row("tdcs_activityins", "id", 30L, "handlers", new DynamicObject[]{entryRow("fbasedataid", 103L)});
        row("tdcs_activityins", "id", 31L, "handlers", new DynamicObject[]{entryRow("fbasedataid", 105L)});
        row("caqm_cerexamine", "id", 20L, "cerapply", 10L, "examinestatus", "1", "handler", 104L);
        row("caqm_examschedule", "id", 21L, "cerapply", 10L, "examinestatus", "2", "activityins", 30L);
        row("caqm_qualexamine", "id", 22L, "cerapply", 11L, "qualstatus", "1", "activityins", 31L);
        row("caqm_empselfassess", "id", 23L, "cerapply", 10L, "selfassstatus", "1");
        row("caqm_cerresolution", "id", 24L, "cerapply", 11L, "dealuser", 106L);
        row("caqm_publicityresult", "id", 25L, "cerapply", 10L, "publicitystatus", "1");
        // The workflow process is linked by businesskey "11", the application id as text, and its
        // approver 108 is notified when application 11 ends.
        row("wf_processinst", "id", 26L, "businesskey", "11", "inprocess", true, "approvers", "108");
    }

    @Test
    void terminate() {
        running();
        assertTrue(run(APP, "terminate", ids(10L, 11L), "terreason", "left").isSuccess());
        // companyhis 81 is copied from employee 1's company, and only the application still in
        // audit moves from cerauditstatus 1 to 3.
        assertEquals("4|3|left|81", get(10, "cerstatus") + "|" + get(10, "cerauditstatus") + "|"
                + get(10, "terreason") + "|" + get(10, "companyhis"));
        assertEquals("4|2", get(11, "cerstatus") + "|" + get(11, "cerauditstatus"));
        assertEquals("3", stored("caqm_cerexamine", 20).getString("examinestatus"));
        assertEquals("5F", stored("caqm_examschedule", 21).getString("examinestatus")
                + stored("caqm_examschedule", 21).getString("billstatus"));
        assertEquals("3F", stored("caqm_qualexamine", 22).getString("qualstatus")
                + stored("caqm_qualexamine", 22).getString("billstatus"));
        assertEquals("3", stored("caqm_empselfassess", 23).getString("selfassstatus"));
        assertEquals("3", stored("caqm_cerresolution", 24).getString("resostatus"));
        assertEquals("6", stored("caqm_publicityresult", 25).getString("publicitystatus"));
        // Messages follow the id order. Application 10 notifies employee user 101, then superior
        // user 102, schedule handler 103 and exam handler 104. Application 11 notifies employee
        // user 102, then activity handler 105, resolution dealuser 106 and workflow approver 108.
        assertEquals(List.of("caqm_terminate_employee>[101]", "caqm_terminate_audit>[102]",
                "caqm_terminate_audit>[103]", "caqm_terminate_audit>[104]", "caqm_terminate_employee>[102]",
                "caqm_terminate_audit>[105]", "caqm_terminate_audit>[106]", "caqm_terminate_audit>[108]"), sent());
    }

    @Test
    void terminateRefused() {
        running();
        // Application 11 is put back to status 1, which terminate refuses.
        app(11, "cerstatus", "1");
        OperationResult r = run(APP, "terminate", ids(11L), "terreason", "x");
        assertEquals("只可终止认证流程中的单据。", errors(r));
        assertNull(get(11, "terreason"));
        // With isopcancel set to "1" the run fails, and neither the application nor its exam
        // changes, and nothing is sent.
        r = run(APP, "terminate", ids(10L), "isopcancel", "1");
        assertFalse(r.isSuccess());
        assertEquals("2|1", get(10, "cerstatus") + "|" + stored("caqm_cerexamine", 20).getString("examinestatus"));
        assertTrue(sent().isEmpty());
    }

    @Test
    void terminateBill() {
        running();
        // Only application 11 ends and gets 4 messages; application 10 and its exam keep their
        // state.
        assertTrue(run(APP, "terminatebill", ids(11L, 10L)).isSuccess());
        assertEquals("4|3", get(11, "cerstatus") + "|" + stored("caqm_qualexamine", 22).getString("qualstatus"));
        assertEquals("2|1", get(10, "cerstatus") + "|" + stored("caqm_cerexamine", 20).getString("examinestatus"));
        assertEquals(4, sent().size());
    }

    @Test
    void terminateBillValidate() {
        app(10, "cerstatus", "2");
        // The validation run succeeds without changing the status or setting a modifier.
        assertTrue(run(APP, "terminatebillvalidate", ids(10L)).isSuccess());
        assertEquals("2", get(10, "cerstatus"));
        assertNull(get(10, "modifier"));
        app(10, "cerstatus", "4");
        assertEquals("当前单据状态已发生变更，请重新打开页面。", errors(run(APP, "terminatebillvalidate", ids(10L))));
    }

    @Test
    void writeResult() {
        // The stored modifier 109 stays after writeresult, as the assertion below shows.
        app(10, "cerstatus", "2", "cerresoluteresult", "1", "modifier", 109L);
        row("caqm_cerresolution", "id", 20L, "cerapply", 10L, "opinion", "good");
        row("caqm_publicityresult", "id", 21L, "cerapply", 10L, "adminorghis", 82L);
        assertTrue(run(APP, "writeresult", ids(10L)).isSuccess());
        // writeresult creates a record for application 10 with the resolution's opinion "good".
        DynamicObject rec = Store.get().query("caqm_cerrecord", null).get(0);
        assertEquals("10|1|1|good", rec.getString("applyid") + "|" + rec.getString("cerresult") + "|"
                + rec.getString("isenable") + "|" + rec.getString("ceropinion"));
        assertEquals("3|1|5|109", get(10, "cerstatus") + "|" + get(10, "cerresult") + "|"
                + get(10, "currcerstand") + "|" + get(10, "modifier"));
        assertEquals(List.of("caqm_result_approve>[101]"), sent());
        // The publicity result is rewritten with changeresult "2"; result_takes_effect then sets
        // cerresult 2 without sending anything.
        row("caqm_publicityresult", "id", 21L, "cerapply", 10L, "changeresult", "2");
        assertTrue(run(APP, "result_takes_effect", ids(10L)).isSuccess());
        assertEquals("2", get(10, "cerresult"));
        assertEquals(1, sent().size());
        // A second writeresult sends the disapprove message and still leaves a single record.
        run(APP, "writeresult", ids(10L));
        assertEquals("caqm_result_disapprove>[101]", sent().get(1));
        assertEquals(1, Store.get().query("caqm_cerrecord", null).size());
    }

    @Test
    void empDelete() {
        app(11, "cerstatus", "1", "billstatus", "A", "isempcer", "2");
        app(12, "cerstatus", "1", "billstatus", "A", "isempcer", "2");
        assertTrue(run(APP, "empdelete", ids(11L, 12L)).isSuccess());
        // Both draft applications started by the employee are deleted.
        assertNull(stored(APP, 11));
        assertNull(stored(APP, 12));
    }

    @Test
    void empSave() {
        DynamicObject draft = new DynamicObject(APP);
        draft.set("employee", 1L);
        assertTrue(runOn(APP, "empsave", new DynamicObject[]{draft}).isSuccess());
        // The save assigns the new primary key onto the draft object itself, which is then used to
        // read the stored row.
        long id = (Long) draft.getPkValue();
        assertEquals("1|2", get(id, "cerstatus") + "|" + get(id, "isempcer"));
    }

    @Test
    void empSubmit() {
        app(11, "cerstatus", "1", "isempcer", "2", "actvchain", "");
        assertTrue(run(APP, "empsubmit", ids(11L)).isSuccess());
        assertEquals("2|caqm_empapplybill|3|0|9", get(11, "cerstatus") + "|" + get(11, "actvchain") + "|"
                + get(11, "isempcer") + "|" + get(11, "isoverdue") + "|" + get(11, "submiter"));
    }

    @Test
    void empRefused() {
        app(11, "cerstatus", "2", "billstatus", "A");
        // Each refusal depends on one field: a status other than 1, a billstatus showing the flow
        // already started, or an application started by HR.
        assertTrue(errors(run(APP, "empdelete", ids(11L))).contains("仅可删除待提交"));
        app(11, "cerstatus", "1", "billstatus", "G");
        assertTrue(errors(run(APP, "empdelete", ids(11L))).contains("已经发起过流程"));
        app(11, "cerstatus", "1", "isempcer", "1");
        assertTrue(errors(run(APP, "empdelete", ids(11L))).contains("HR发起"));
        assertTrue(errors(run(APP, "empsubmit", ids(11L))).contains("HR发起"));
        app(11, "cerstatus", "2", "isempcer", "2");
        // empsave on an application already in status 2 is refused and leaves it unchanged.
        assertTrue(errors(run(APP, "empsave", ids(11L))).contains("状态已发生变更"));
        assertEquals("2", get(11, "cerstatus"));
    }

    @Test
    void empBeReject() {
        app(11, "isoverdue", "1");
        app(12, "isoverdue", "1");
        assertTrue(run(APP, "empbereject", ids(11L, 12L)).isSuccess());
        assertEquals("0|0|9", get(11, "isoverdue") + "|" + get(12, "isoverdue") + "|" + get(12, "modifier"));
        // Clearing the overdue flag sends no message.
        assertTrue(sent().isEmpty());
    }

    @Test
    void auditCreate() {
        app(10, "actvchain", "caqm_cerapplybill");
        assertTrue(run(APP, "auditcreate", ids(10L)).isSuccess());
        // The audit bill is appended to the chain, and both actvstatus and cerauditstatus are set.
        assertEquals("caqm_cerapplybill->caqm_cerauditflowbill|2|1", get(10, "actvchain") + "|"
                + get(10, "actvstatus") + "|" + get(10, "cerauditstatus"));
    }

    @Test
    void auditDisapprove() {
        app(10, "cerauditstatus", "1", "isoverdue", "1");
        assertTrue(run(APP, "auditdisapprove", ids(10L)).isSuccess());
        assertEquals("2|2|2|0", get(10, "cerauditresult") + "|" + get(10, "cerauditstatus") + "|"
                + get(10, "cerresult") + "|" + get(10, "isoverdue"));
        // The employee's user 101 and the superior's user 102 are both told of the refusal, in
        // that order.
        assertEquals(List.of("caqm_auditdisapprove_employee>[101]", "caqm_auditdisapprove_superior>[102]"), sent());
    }

    @Test
    void auditLeave() {
        app(10, "cerauditstatus", "1");
        assertTrue(run(APP, "auditleave", ids(10L)).isSuccess());
        assertEquals("2", get(10, "cerauditstatus"));
    }
}
