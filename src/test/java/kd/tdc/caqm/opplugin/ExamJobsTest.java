/*
 * Tests the exam-arrangement flow. caqm_examschedule arrangements are saved, prestarted and
 * started; starting creates caqm_cerexamine reviews for judged arrangements and caqm_cerresolution
 * bills. Further tests add or remove reviewers, change the resolver and submit batch arrangements.
 * Reviews, resolutions and self-assessments are then saved and submitted, and each operation's
 * refusals are checked. Field checks use f(), which joins the named fields of one stored row with
 * "|" and leaves a missing value empty, so "1|" means status 1 with no dealuser.
 */
package kd.tdc.caqm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Recorder;
import kd.bos.host.Store;

class ExamJobsTest extends OpFixture {

    private static final String ES = "caqm_examschedule";
    private static final String EX = "caqm_cerexamine";
    private static final String RS = "caqm_cerresolution";
    private static final String SA = "caqm_empselfassess";
    private static final String APP = "caqm_cerapplybill";
    private static final String BA = "caqm_batcharrange";
    private static final String S = "当前单据状态已发生变更，请重新打开页面。";

    /**
     * The examerIds and changeResoerMapStr options are passed as Base64-serialized values.
     */
    private static String b64(Serializable value) {
        return SerializationUtils.serializeToBase64(value);
    }

    /**
     * Lists every stored row of an entity; used to count rows and to find the single created
     * review.
     */
    private static List<DynamicObject> all(String entity) {
        return Store.get().query(entity, null);
    }

    /**
     * Shows the operation's errors as the failure message, so a refused run explains itself.
     */
    private static void assertOk(OperationResult r) {
        assertTrue(r.isSuccess(), errors(r));
    }

    @Test
    void arrangeSave() {
        row(ES, "id", 30L, "examinestatus", "1");
        assertOk(edit(ES, 30, "reviewlocation", "B"));
        assertEquals("B", f(ES, 30, "reviewlocation"));
    }

    @Test
    void arrangePreStartWritesNothing() {
        row(ES, "id", 30L, "examinestatus", "1", "judgeseval", true, "examerentity", new DynamicObject[]{entryRow("examername", "W")},
                "resoentry", new DynamicObject[]{entryRow("resoemployee", 3L)}, "reviewduration", 60);
        assertOk(run(ES, "prestart", ids(30L)));
        // prestart only checks: the status stays 1 and no dealuser is written.
        assertEquals("1|", f(ES, 30, "examinestatus", "dealuser"));
    }

    @Test
    void arrangeStartCreatesReviewsAndResolutions() {
        // Arrangement 30 is judged with one examiner whose user is 2; arrangement 31 is not
        // judged, and each has one resolution row.
        row(ES, "id", 30L, "cerapply", 10L, "examinestatus", "1", "judgeseval", true, "bos_resoer", 3L, "reviewduration", 60,
                "examerentity", new DynamicObject[]{entryRow("entityexamerbosuser", 2L, "examername", "W")},
                "resoentry", new DynamicObject[]{entryRow("resoemployee", 3L)});
        row(ES, "id", 31L, "cerapply", 11L, "examinestatus", "1", "judgeseval", false, "bos_resoer", 4L,
                "resoentry", new DynamicObject[]{entryRow("resoemployee", 3L)});
        assertOk(run(ES, "start", ids(30L, 31L)));
        assertEquals("2|9|W", f(ES, 30, "examinestatus", "dealuser", "examertxt"));
        assertEquals("3", f(ES, 31, "examinestatus"));
        assertEquals("30|10|2|1", f(EX, all(EX).get(0).getLong("id"), "examschedule", "cerapply", "handler", "examinestatus"));
        // One resolution is created for each arrangement, judged or not, while only the judged one
        // gets a review and a message to user 2.
        assertEquals(2, all(RS).size());
        assertEquals(List.of("caqm_arrtoexamine>[2]"), sent());
    }

    @Test
    void addExamerCreatesReviewAndTodo() {
        row(ES, "id", 30L, "cerapply", 10L, "examinestatus", "2");
        // examerIds carries a serialized list of user ids; here user 7 gets a review linked to
        // schedule 30 and application 10, and a to-do message.
        assertOk(run(ES, "addexamer", ids(30L), "arrangeBillId", "30", "examerIds", b64(new ArrayList<>(List.of(7L)))));
        assertEquals("30|10|7|1", f(EX, all(EX).get(0).getLong("id"), "examschedule", "cerapply", "handler", "examinestatus"));
        assertEquals(List.of("caqm_arrtoexamine>[7]"), sent());
    }

    @Test
    void delExamerDismissesAndDeletes() {
        row(ES, "id", 30L, "examinestatus", "2");
        row(EX, "id", 40L, "examschedule", 30L, "handler", 7L);
        row(EX, "id", 41L, "examschedule", 30L, "handler", 6L);
        // Only the review whose handler is 7 is dismissed and deleted; review 41 for user 6
        // remains.
        assertOk(run(ES, "delexamer", ids(30L), "arrangeBillId", "30", "examerIds", b64(new ArrayList<>(List.of(7L)))));
        assertNull(stored(EX, 40));
        assertEquals(1, all(EX).size());
        assertEquals("[dismiss caqm_arrtoexamine bill=40]", String.valueOf(Recorder.messages()));
    }

    @Test
    void changeResoerReassignsResolution() {
        row(APP, "id", 10L, "resoer", 3L);
        row(APP, "id", 11L, "resoer", 3L);
        row(ES, "id", 30L, "cerapply", 10L, "judgeseval", false);
        row(ES, "id", 31L, "cerapply", 11L, "judgeseval", false);
        row(RS, "id", 50L, "cerapply", 10L, "activityins", 601L);
        row(RS, "id", 51L, "cerapply", 11L, "activityins", 602L);
        Map<String, Object> map = new HashMap<>(Map.of("bos_resoer", 8L, "resoertxt", "Li"));
        // The map is cast because b64 takes a Serializable.
        assertOk(run(ES, "changeresoer", ids(30L, 31L), "changeResoerMapStr", b64((Serializable) map)));
        // The new resolver 8 is written to the application, and the text to the arrangement; both
        // resolution tasks go to user 8.
        assertEquals("8", f(APP, 10, "resoer"));
        assertEquals("Li", f(ES, 30, "resoertxt"));
        assertEquals("[assignTask[601, [8], null], assignTask[602, [8], null]]", String.valueOf(Recorder.activityCalls()));
    }

    private static void batchData() {
        row("hrpi_employee", "id", 51L, "name", "Qian");
        row("caqm_cergroup", "id", 70L);
        row("bos_user", "id", 8L, "name", "Boss");
        // Member 81 maps to platform user 6, while member 82 maps to employee 52.
        row("caqm_cermember", "id", 81L, "bosuser", 6L, "examername", "Sun");
        row("caqm_cermember", "id", 82L, "examemployee", 52L, "examername", "Li");
        row(ES, "id", 30L, "employee", 51L, "cerapply", 10L, "examinestatus", "1");
        row(ES, "id", 31L, "employee", 51L, "cerapply", 11L, "examinestatus", "1");
    }

    /**
     * Wraps one line in a new batch bill, so each bill passed to runOn carries one arrangement.
     */
    private static DynamicObject batch(DynamicObject line) {
        DynamicObject bill = new DynamicObject(BA);
        bill.getDynamicObjectCollection("examerentity").add(line);
        return bill;
    }

    /**
     * A judged line for arrangement 30: group 70, resolver member 82, duration 60 and examiner
     * member 81.
     */
    private static DynamicObject judgedLine() {
        DynamicObject line = entryRow("arrangeinfo_entry", 30L, "group_entry", 70L, "judgeseval", true,
                "resoer_entry", 82L, "reviewduration_entry", 60);
        line.getDynamicObjectCollection("examer_entry").add(entryRow("fbasedataid", 81L));
        return line;
    }

    @Test
    void batchSubmitAppliesEveryBill() {
        batchData();
        // A plain line for arrangement 31 that names platform user 8 directly as resolver and has
        // no examiners.
        DynamicObject plain = entryRow("arrangeinfo_entry", 31L, "bos_resoer_entry", 8L, "reviewduration_entry", 30);
        assertOk(runOn(BA, "submit", new DynamicObject[]{batch(judgedLine()), batch(plain)}));
        // Member 81 supplies examertxt "Sun"; member 82 supplies resoer 82, empresoer 52 and
        // resoertxt "Li".
        assertEquals("2|70|Sun|82|52|Li|60", f(ES, 30, "examinestatus", "cergroup", "examertxt", "resoer", "empresoer", "resoertxt", "reviewduration"));
        // The unjudged arrangement goes to status 3, and its resoertxt "Boss" is the name of user
        // 8.
        assertEquals("3|8|Boss|30", f(ES, 31, "examinestatus", "bos_resoer", "resoertxt", "reviewduration"));
        // Only member 81's user 6 gets a review message, and both batch bills are stored.
        assertEquals(List.of("caqm_arrtoexamine>[6]"), sent());
        assertEquals(2, all(BA).size());
    }

    @Test
    void arrangeBeRejectResetsOverdue() {
        row(APP, "id", 10L, "isoverdue", "1");
        row(ES, "id", 30L, "cerapply", 10L);
        row(APP, "id", 12L, "isoverdue", "1");
        // Application 12 has no arrangement and application 10 has one; both have their overdue
        // flag cleared.
        assertOk(run(APP, "arrangebereject", ids(12L, 10L)));
        assertEquals("0|0", f(APP, 12, "isoverdue") + "|" + f(APP, 10, "isoverdue"));
    }

    @Test
    void examineSave() {
        row(EX, "id", 40L, "examinestatus", "1", "handler", USER);
        assertOk(edit(EX, 40, "opinion", "ok"));
        assertEquals("ok", f(EX, 40, "opinion"));
    }

    @Test
    void examineSubmitLastReviewMovesToResolution() {
        row(APP, "id", 10L, "isoverdue", "1");
        row(ES, "id", 30L, "cerapply", 10L, "judgeseval", true, "examinestatus", "2", "dealuser", 5L);
        // Review 40 was created 36 hours earlier, which gives a dealduration of "2" in the
        // assertion below.
        row(EX, "id", 40L, "cerapply", 10L, "examschedule", 30L, "examinestatus", "1", "handler", USER,
                "createtime", new Date(System.currentTimeMillis() - 36 * 3600_000L));
        row(EX, "id", 41L, "cerapply", 10L, "examschedule", 30L, "examinestatus", "1", "handler", USER);
        // Review 42 is already done, so submitting 40 and 41 leaves none open.
        row(EX, "id", 42L, "cerapply", 10L, "examschedule", 30L, "examinestatus", "2");
        row(RS, "id", 50L, "cerapply", 10L);
        assertOk(run(EX, "submit", ids(40L, 41L)));
        // "2|9|2|2": review 40 is done with handler 9 and dealduration 2, and review 41 is done as
        // well.
        assertEquals("2|9|2|2", f(EX, 40, "examinestatus", "handler", "dealduration") + "|" + f(EX, 41, "examinestatus"));
        assertEquals("3", f(ES, 30, "examinestatus"));
        // The application gets actvstatus 1 and loses its overdue flag, and resolution 50 gets a
        // modify time.
        assertEquals("1|0", f(APP, 10, "actvstatus", "isoverdue"));
        assertFalse(f(RS, 50, "modifytime").isEmpty());
    }

    @Test
    void resolutionSave() {
        row(RS, "id", 50L, "resostatus", "1");
        assertOk(edit(RS, 50, "resocontent", "c"));
        assertEquals("c", f(RS, 50, "resocontent"));
    }

    @Test
    void resolutionSubmitCompletesArrangement() {
        row(APP, "id", 10L, "isoverdue", "1");
        row(APP, "id", 11L, "isoverdue", "1");
        row(ES, "id", 30L, "examinestatus", "3");
        row(ES, "id", 31L, "examinestatus", "3");
        row(RS, "id", 50L, "examschedule", 30L, "cerapply", 10L, "resostatus", "1", "resoresult", "1");
        row(RS, "id", 51L, "examschedule", 31L, "cerapply", 11L, "resostatus", "1", "resoresult", "2");
        assertOk(run(RS, "submit", ids(50L, 51L)));
        assertEquals("2|2", f(RS, 50, "resostatus") + "|" + f(RS, 51, "resostatus"));
        assertEquals("4|4", f(ES, 30, "examinestatus") + "|" + f(ES, 31, "examinestatus"));
        // Each resolution's resoresult is copied to its application's cerresoluteresult: "1" for
        // 10 and "2" for 11; application 10 also loses its overdue flag and gets modifier 9.
        assertEquals("1|0|9|2", f(APP, 10, "cerresoluteresult", "isoverdue", "modifier") + "|" + f(APP, 11, "cerresoluteresult"));
    }

    @Test
    void selfAssessSave() {
        row(SA, "id", 60L, "selfassstatus", "1");
        assertOk(edit(SA, 60, "content", "c"));
        assertEquals("c", f(SA, 60, "content"));
    }

    @Test
    void selfAssessSubmit() {
        row(SA, "id", 60L, "selfassstatus", "1");
        row(SA, "id", 61L, "selfassstatus", "1");
        assertOk(run(SA, "submit", ids(60L, 61L)));
        // Each submitted self-assessment reaches status 2; 60 is checked for isselfemp 1 and
        // modifier 9.
        assertEquals("2|1|9|2", f(SA, 60, "selfassstatus", "isselfemp", "modifier") + "|" + f(SA, 61, "selfassstatus"));
    }

    @Test
    void changedStoredStatusRefusesSave() {
        row(ES, "id", 30L, "examinestatus", "2");
        // Arrangements use their own message once started or ended, unlike the shared stale-status
        // message S.
        assertEquals("当前员工的考核流程已启动/终止，请刷新状态。", errors(edit(ES, 30, "reviewlocation", "B")));
        row(EX, "id", 40L, "examinestatus", "2", "handler", USER);
        row(EX, "id", 41L, "examinestatus", "1", "handler", 7L);
        assertEquals(S, errors(run(EX, "submit", ids(40L))));
        assertEquals(S, errors(edit(EX, 41, "opinion", "x")));
        row(RS, "id", 50L, "resostatus", "2");
        assertEquals(S, errors(run(RS, "submit", ids(50L))));
        row(SA, "id", 60L, "selfassstatus", "3");
        assertEquals(S, errors(edit(SA, 60, "content", "x")));
        // None of the refused edits stored anything, and the refused submits kept status 2.
        assertEquals("||", f(ES, 30, "reviewlocation") + "|" + f(EX, 41, "opinion") + "|" + f(SA, 60, "content"));
        assertEquals("2|2", f(EX, 40, "examinestatus") + "|" + f(RS, 50, "resostatus"));
    }

    @Test
    void startValidatorChecksEveryRule() {
        // This one row breaks every start rule: status 2, judged without examiner or resolver
        // rows, a begin time in the past and a duration above 1000.
        row(ES, "id", 31L, "examinestatus", "2", "judgeseval", true, "reviewduration", 1001, "reviewbegintime", "2001-01-01");
        OperationResult r = run(ES, "start", ids(31L));
        // All failures are reported in one run, joined with "|", starting with the general start
        // failure message.
        assertEquals("启动失败。单据未完成信息录入，或流程状态已发生变更。|请按要求填写“考核评委”。|请按要求填写“决议评委”"
                + "|请确保“评价开始时间”大于当前时间。|“评价时长”须在[0,1000]之间。", errors(r));
        assertEquals("2|", f(ES, 31, "examinestatus", "dealuser"));
        // With the cerarrange_not_need_examer parameter set to "true", prestart accepts a judged
        // arrangement that has no examiner rows.
        row("tdcs_commcfgparam", "id", 1L, "number", "cerarrange_not_need_examer", "value", "true");
        row(ES, "id", 32L, "examinestatus", "1", "judgeseval", true, "resoentry", new DynamicObject[]{entryRow("resoemployee", 3L)});
        assertOk(run(ES, "prestart", ids(32L)));
    }

    @Test
    void batchCheckRefusesIncompleteOrChangedRows() {
        batchData();
        DynamicObject line = judgedLine();
        // Clearing the resolver of an otherwise complete line is enough for a refusal.
        line.set("resoer_entry", null);
        assertEquals("请按要求填写“决议评委”。", errors(runOn(BA, "submit", new DynamicObject[]{batch(line)})));
        // A batch bill with no lines is refused.
        assertEquals("请按要求填写“考核员工”。", errors(runOn(BA, "submit", new DynamicObject[]{new DynamicObject(BA)})));
        row(ES, "id", 30L, "employee", 51L, "examinestatus", "2");
        DynamicObject two = batch(judgedLine());
        two.getDynamicObjectCollection("examerentity").add(entryRow("arrangeinfo_entry", 31L, "bos_resoer_entry", 8L));
        // One arrangement in a batch whose status has changed refuses the whole bill, and the
        // message names its employee.
        assertEquals("“Qian”的单据状态已发生变更，请重新选择。", errors(runOn(BA, "submit", new DynamicObject[]{two})));
        assertTrue(all(BA).isEmpty());
        // No batch bill is stored, and neither arrangement gets the batch's group or resolver.
        assertEquals("2||1|", f(ES, 30, "examinestatus", "cergroup") + "|" + f(ES, 31, "examinestatus", "bos_resoer"));
    }

    @Test
    void examinerChangesWithoutInputOrMatchDoNothing() {
        row(ES, "id", 30L, "examinestatus", "2");
        row(EX, "id", 40L, "examschedule", 30L, "handler", 6L);
        // addexamer without examerIds creates nothing, and delexamer for user 7 matches no review,
        // since review 40 belongs to user 6.
        assertOk(run(ES, "addexamer", ids(30L), "arrangeBillId", "30"));
        assertOk(run(ES, "delexamer", ids(30L), "arrangeBillId", "30", "examerIds", b64(new ArrayList<>(List.of(7L)))));
        assertEquals(1, all(EX).size());
        assertTrue(Recorder.messages().isEmpty());
    }

    @Test
    void resoerChangeWaitsForOpenReviews() {
        row("hrpi_employee", "id", 50L, "user", 4L);
        row(APP, "id", 10L, "resoer", 3L);
        row(ES, "id", 30L, "cerapply", 10L, "judgeseval", true);
        row(EX, "id", 40L, "cerapply", 10L, "examinestatus", "1");
        row(RS, "id", 50L, "cerapply", 10L, "activityins", 601L);
        Map<String, Object> map = new HashMap<>(Map.of("resoer", 1L, "empresoer", 50L));
        // The resoer value 1 is not used as the new resolver; the application takes 4, the user of
        // employee 50.
        assertOk(run(ES, "changeresoer", ids(30L), "changeResoerMapStr", b64((Serializable) map)));
        assertEquals("4", f(APP, 10, "resoer"));
        assertEquals("50", f(ES, 30, "empresoer"));
        // Review 40 is still open, so the resolution task is not reassigned.
        assertTrue(Recorder.activityCalls().isEmpty());
    }

    @Test
    void examineSubmitWithOpenReviewsKeepsArrangement() {
        row(APP, "id", 10L, "isoverdue", "1");
        row(ES, "id", 30L, "cerapply", 10L, "judgeseval", true, "examinestatus", "2");
        row(EX, "id", 40L, "cerapply", 10L, "examschedule", 30L, "examinestatus", "1", "handler", USER);
        row(EX, "id", 41L, "cerapply", 10L, "examschedule", 30L, "examinestatus", "1");
        assertOk(run(EX, "submit", ids(40L)));
        assertEquals("2|1", f(EX, 40, "examinestatus") + "|" + f(EX, 41, "examinestatus"));
        // Review 41 stays open, so the arrangement stays in status 2 and the application keeps its
        // overdue flag.
        assertEquals("2|1", f(ES, 30, "examinestatus") + "|" + f(APP, 10, "isoverdue"));
    }
}
