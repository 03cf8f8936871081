/*
 * Tests the appeal-review operations end to end: each test seeds stored rows, runs one operation
 * on a list of ids (run), an in-memory bill (runOn) or a single field change (edit), then reads
 * the stored rows back. Several fields are usually joined with "|" so one assertion covers them.
 * The cases follow an arrangement through save, startreview, consent or changeresoer, its exam
 * bills and resolution bill, and finally writeresult on the appeal bill, plus the batch audit and
 * the refusals. Messages are checked through sent() and task reassignments through the recorded
 * activity calls.
 */
package kd.tdc.caqm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Recorder;
import kd.bos.host.Store;

class AppealReviewJobsTest extends OpFixture {

    private static final String ARR = "caqm_appealarrange";
    private static final String EXAM = "caqm_appealexambill";
    private static final String RESO = "caqm_appealresobill";
    /**
     * Message the operations return when a bill's stored status no longer allows the operation;
     * the save, submit and edit refusals below all compare against it.
     */
    private static final String S = "当前单据状态已发生变更，请重新打开页面。";

    /**
     * Reads one field of a stored arrangement as a string so that several fields can be
     * concatenated into one expected value.
     */
    private static String arr(long id, String field) {
        return stored(ARR, id).getString(field);
    }

    /**
     * Builds a map from alternating key and value arguments and serializes it to Base64, the form
     * passed as the changeResoerMapStr option; map("resoluteuser", 19L, "resortxt", "Wang") gives
     * {resoluteuser=19, resortxt=Wang}. Keys must be Strings or the cast fails, and an odd count
     * throws at kv[i + 1].
     */
    private static String map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return SerializationUtils.serializeToBase64(m);
    }

    /**
     * Turns each recorded activity call into its string form, such as "assignTask[701, [19],
     * null]", so whole lists can be compared.
     */
    private static List<String> activity() {
        return Recorder.activityCalls().stream().map(Object::toString).toList();
    }

    @Test // save fills the resolvers from the first resolution row of each arrangement
    void save() {
        row(ARR, "id", 100L, "arrangestatus", "1", "resoentry", rows(entryRow("resoctteeper", 502L, "resoemployee", 602L)));
        row(ARR, "id", 101L, "arrangestatus", "1", "resoentry", rows(entryRow("resoctteeper", 503L, "resoemployee", 603L)));
        // Both arrangements are saved in one run, and one field is checked on each: 502 comes from
        // row 100's resolution row and 603 from row 101's, so each arrangement takes its own
        // values.
        assertTrue(run(ARR, "save", ids(100L, 101L)).isSuccess());
        assertEquals(502L, stored(ARR, 100).getLong("cttresoer"));
        assertEquals(603L, stored(ARR, 101).getLong("empresoer"));
    }

    @Test // startreview: judged arrangement gets exam bills and messages, the other goes to resolution
    void startReview() {
        row("caqm_cerappealbill", "id", 70L);
        row("caqm_cerappealbill", "id", 71L);
        // Arrangement 100 is judged and has one examiner row whose user is 6; arrangement 101 is
        // not judged and has no examiners.
        row(ARR, "id", 100L, "billno", "AR-1", "cerappeal", 70L, "arrangestatus", "1", "judgeseval", true,
                "examerentity", rows(entryRow("examername", "A", "entityexamerbosuser", 6L)));
        row(ARR, "id", 101L, "billno", "AR-2", "cerappeal", 71L, "arrangestatus", "1", "judgeseval", false);
        assertTrue(run(ARR, "startreview", ids(100L, 101L)).isSuccess());
        // "2|A|9|3": the judged arrangement moves to status 2 with examertxt taken from the
        // examiner name, while the unjudged one goes straight to status 3.
        assertEquals("2|A|9|3", arr(100, "arrangestatus") + "|" + arr(100, "examertxt") + "|" + arr(100, "dealuser") + "|" + arr(101, "arrangestatus"));
        // Each appeal bill's actvstatus follows its arrangement: 1 for the judged one, 2 for the
        // one sent to resolution.
        assertEquals("1", stored("caqm_cerappealbill", 70).getString("actvstatus"));
        assertEquals("2", stored("caqm_cerappealbill", 71).getString("actvstatus"));
        // Exactly one exam bill is expected; it takes the arrangement's billno "AR-1", is handled
        // by examiner user 6 and starts in status 1.
        DynamicObject exam = Store.get().query(EXAM, null).get(0);
        assertEquals("AR-1|6|1", exam.getString("billno") + "|" + exam.getLong("handler") + "|" + exam.getString("appealexamstatus"));
        assertEquals(List.of("caqm_appealexam>[6]"), sent());
    }

    @Test // consent moves the arrangements to resolution
    void consent() {
        row(ARR, "id", 100L, "arrangestatus", "2");
        row(ARR, "id", 101L, "arrangestatus", "2");
        assertTrue(run(ARR, "consent", ids(100L, 101L)).isSuccess());
        assertEquals("33", arr(100, "arrangestatus") + arr(101, "arrangestatus"));
    }

    @Test // changeresoer sets the resolver and reassigns the resolution task of every arrangement
    void changeResolver() {
        row(ARR, "id", 100L, "billno", "AR-1", "cerappeal", 70L, "arrangestatus", "2", "judgeseval", false);
        row(ARR, "id", 101L, "billno", "AR-2", "cerappeal", 71L, "arrangestatus", "2", "judgeseval", false);
        row(RESO, "id", 120L, "cerappeal", 70L, "activityins", 701L);
        row(RESO, "id", 121L, "cerappeal", 71L, "activityins", 702L);
        // Options are passed to run as a name followed by its value.
        assertTrue(run(ARR, "changeresoer", ids(100L, 101L), "changeResoerMapStr", map("resoluteuser", 19L, "resortxt", "Wang")).isSuccess());
        assertEquals("19|Wang|3|3", arr(100, "resoluteuser") + "|" + arr(100, "resortxt") + "|" + arr(100, "arrangestatus")
                + "|" + arr(101, "arrangestatus"));
        // The resolution tasks are found through the shared appeal bill (70 gives activity 701, 71
        // gives 702) and each is reassigned to user 19, in the order of the ids.
        assertEquals(List.of("assignTask[701, [19], null]", "assignTask[702, [19], null]"), activity());
    }

    @Test // resolver by member: user of its employee; reviews pending keep the status; no resolution: no task call
    void changeResolverByMember() {
        row("hrpi_employee", "id", 602L, "user", 20L);
        row(ARR, "id", 100L, "billno", "AR-1", "arrangestatus", "2", "judgeseval", true);
        row(EXAM, "id", 110L, "billno", "AR-1", "appealexamstatus", "1");
        // The member id 502 is passed, yet resoluteuser becomes 20, the user of employee 602; exam
        // bill 110 shares the billno "AR-1" and is still pending in status 1.
        run(ARR, "changeresoer", ids(100L), "changeResoerMapStr", map("resolutemem", 502L, "empresoer", 602L, "cttresoer", 502L));
        // With a review still pending, the arrangement stays in status 2, and since no resolution
        // bill exists no task is reassigned.
        assertEquals("20|502|2", arr(100, "resoluteuser") + "|" + arr(100, "cttresoer") + "|" + arr(100, "arrangestatus"));
        assertTrue(activity().isEmpty());
    }

    @Test // audit applies the batch rows, starts the arrangements and consents the unjudged one
    void batchAudit() {
        row("caqm_cermember", "id", 502L, "examername", "M2", "examemployee", 602L);
        row("hrpi_employee", "id", 602L, "name", "Li", "user", 20L);
        row("caqm_cerappealbill", "id", 70L);
        row(ARR, "id", 100L, "billno", "AR-1", "cerappeal", 70L, "employee", 602L, "arrangestatus", "1");
        // The batch bill is built in memory with a single appealentity row pointing at arrangement
        // 100, and runOn takes the object itself rather than ids.
        DynamicObject batch = new DynamicObject("caqm_appealbatcharrange");
        DynamicObject e = batch.getDynamicObjectCollection("appealentity").addNew();
        e.set("arrangeinfo_entry", 100L);
        e.set("group_entry", 40L);
        e.set("resoer_entry", 502L);
        e.set("reviewduration_entry", 30);
        assertTrue(runOn("caqm_appealbatcharrange", "audit", rows(batch)).isSuccess());
        // Member 502 supplies resortxt "M2" and, through employee 602, resoluteuser 20; the
        // arrangement is not judged, so it ends in status 3 and its appeal bill in actvstatus 2.
        assertEquals("3|40|502|20|M2|30", arr(100, "arrangestatus") + "|" + arr(100, "appealgroup") + "|" + arr(100, "resolutemem")
                + "|" + arr(100, "resoluteuser") + "|" + arr(100, "resortxt") + "|" + arr(100, "reviewduration"));
        assertEquals("2", stored("caqm_cerappealbill", 70).getString("actvstatus"));
    }

    @Test // the reviewer saves the review; a review of another handler is refused
    void examSave() {
        // Review 110 belongs to the running user USER and review 111 to user 5, so only the first
        // may be edited.
        row(EXAM, "id", 110L, "appealexamstatus", "1", "handler", USER);
        row(EXAM, "id", 111L, "appealexamstatus", "1", "handler", 5L);
        OperationResult r = edit(EXAM, 110, "opinion", "fair");
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("fair", stored(EXAM, 110).getString("opinion"));
        assertEquals(S, errors(edit(EXAM, 111, "opinion", "x")));
        // The refused edit must leave nothing stored.
        assertNull(stored(EXAM, 111).get("opinion"));
    }

    @Test // every review submitted is done; the last one consents its arrangement as the deal user
    void examSubmit() {
        row(ARR, "id", 100L, "billno", "AR-1", "arrangestatus", "2", "dealuser", 5L);
        row(ARR, "id", 101L, "billno", "AR-2", "arrangestatus", "2", "dealuser", 5L);
        // Review 109 has no cerappealarr link; it is still marked done, and no arrangement is
        // touched for it.
        row(EXAM, "id", 109L, "billno", "AR-0", "appealexamstatus", "1", "handler", USER);
        row(EXAM, "id", 110L, "billno", "AR-1", "cerappealarr", 100L, "appealexamstatus", "1", "handler", USER);
        row(EXAM, "id", 111L, "billno", "AR-2", "cerappealarr", 101L, "appealexamstatus", "1", "handler", USER);
        assertTrue(run(EXAM, "submit", ids(109L, 110L, 111L)).isSuccess());
        assertEquals("222", stored(EXAM, 109).getString("appealexamstatus") + stored(EXAM, 110).getString("appealexamstatus")
                + stored(EXAM, 111).getString("appealexamstatus"));
        // Each arrangement's only review is submitted, so both move to status 3 even though their
        // dealuser is 5.
        assertEquals("33", arr(100, "arrangestatus") + arr(101, "arrangestatus"));
    }

    @Test // a review still pending leaves the arrangement in review
    void examSubmitWithPendingReview() {
        row(ARR, "id", 100L, "billno", "AR-1", "arrangestatus", "2");
        row(EXAM, "id", 110L, "billno", "AR-1", "cerappealarr", 100L, "appealexamstatus", "1", "handler", USER);
        // A second review of the same arrangement, handled by user 8, stays open, so submitting
        // 110 alone must leave arrangement 100 in status 2.
        row(EXAM, "id", 111L, "billno", "AR-1", "cerappealarr", 100L, "appealexamstatus", "1", "handler", 8L);
        assertTrue(run(EXAM, "submit", ids(110L)).isSuccess());
        assertEquals("2", arr(100, "arrangestatus"));
    }

    @Test // the resolution is saved; a resolved one is refused
    void resoSave() {
        row(RESO, "id", 120L, "appealresostatus", "1");
        // Resolution 121 is already in status 2, so its edit is refused.
        row(RESO, "id", 121L, "appealresostatus", "2");
        assertTrue(edit(RESO, 120, "opinion", "fair").isSuccess());
        assertEquals("fair", stored(RESO, 120).getString("opinion"));
        assertEquals(S, errors(edit(RESO, 121, "opinion", "x")));
        assertNull(stored(RESO, 121).get("opinion"));
    }

    @Test // submitting resolutions closes their arrangements
    void resoSubmit() {
        row(ARR, "id", 100L, "arrangestatus", "3");
        row(ARR, "id", 101L, "arrangestatus", "3");
        row(RESO, "id", 120L, "cerappealarr", 100L, "appealresostatus", "1");
        row(RESO, "id", 121L, "cerappealarr", 101L, "appealresostatus", "1");
        assertTrue(run(RESO, "submit", ids(120L, 121L)).isSuccess());
        // Both resolutions reach status 2; only 121 is checked here, and both arrangements reach
        // status 4.
        assertEquals("2", stored(RESO, 121).getString("appealresostatus"));
        assertEquals("44", arr(100, "arrangestatus") + arr(101, "arrangestatus"));
    }

    @Test // writeresult: approved appeal enables its record for 3 years and disables the older one; refused one is told so
    void writeResult() {
        row("hrpi_employee", "id", 601L, "user", 1L);
        row("hrpi_employee", "id", 602L, "user", 2L);
        row("caqm_cerapplybill", "id", 10L);
        row("caqm_cerapplybill", "id", 11L);
        // Standard 80 has one row for level 90 with expiry 3 and unit "1", which the assertion
        // below turns into a three-year gap between enable and disable dates.
        row("caqm_qualistandard", "id", 80L, "qualirequireentity",
                rows(entryRow("qualirankinfoid", 90L, "expirydate", java.math.BigDecimal.valueOf(3), "expirydateunit", "1")));
        // Record 200 belongs to application 10 (applyid is stored as the text "10") and is
        // disabled; record 201 is an enabled record of the same employee and standard from
        // application 5.
        row("caqm_cerrecord", "id", 200L, "applyid", "10", "employee", 601L, "cerstandid", 80L, "isenable", "0");
        row("caqm_cerrecord", "id", 201L, "applyid", "5", "employee", 601L, "cerstandid", 80L, "isenable", "1", "cerresult", "1");
        row("caqm_cerappealbill", "id", 70L, "cerapply", 10L, "employee", 601L, "cerstand", 80L, "cerlevel", 90L);
        row("caqm_cerappealbill", "id", 71L, "cerapply", 11L, "employee", 602L, "cerstand", 80L, "cerlevel", 90L);
        // Result "1" approves appeal 70, and result "2" refuses appeal 71.
        row(RESO, "id", 120L, "cerappeal", 70L, "appealresoresult", "1", "opinion", "ok");
        row(RESO, "id", 121L, "cerappeal", 71L, "appealresoresult", "2");
        assertTrue(run("caqm_cerappealbill", "writeresult", ids(70L, 71L)).isSuccess());
        DynamicObject rec = stored("caqm_cerrecord", 200);
        // "1|1|ok|0": record 200 is enabled, marked as appealed and given the resolution opinion,
        // while record 201 is disabled.
        assertEquals("1|1|ok|0", rec.getString("isenable") + "|" + rec.getString("isappeal") + "|" + rec.getString("appealopinion")
                + "|" + stored("caqm_cerrecord", 201).getString("isenable"));
        assertEquals(3, rec.getDate("disenabledate").getYear() - rec.getDate("enabledate").getYear());
        // Appeal 70 reaches appealstatus 3, application 10 gets cerresult 1 and the refused
        // application 11 gets cerresult 2.
        assertEquals("3|1|2", stored("caqm_cerappealbill", 70).getString("appealstatus") + "|"
                + stored("caqm_cerapplybill", 10).getString("cerresult") + "|" + stored("caqm_cerapplybill", 11).getString("cerresult"));
        // Each message goes to the user of the appeal's employee: 601 maps to user 1 and 602 to
        // user 2.
        assertEquals(List.of("caqm_result_approveappeal>[1]", "caqm_result_disapproveappeal>[2]"), sent());
    }

    @Test // stale or wrong bills are refused with the code's message and nothing is written
    void refusals() {
        row(ARR, "id", 100L, "arrangestatus", "4");
        row(ARR, "id", 101L, "arrangestatus", "1", "judgeseval", true);
        row(EXAM, "id", 111L, "appealexamstatus", "2", "handler", USER);
        row(RESO, "id", 120L, "appealresostatus", "2");
        // Arrangement 100 in status 4 can no longer be saved.
        assertEquals(S, errors(run(ARR, "save", ids(100L))));
        // Arrangement 101 is judged but has no examiner rows, so startreview is refused.
        assertEquals("请按要求填写“复核评委”。", errors(run(ARR, "startreview", ids(101L))));
        assertEquals(S, errors(run(EXAM, "submit", ids(111L))));
        assertEquals(S, errors(run(RESO, "submit", ids(120L))));
        // A batch bill with no appealentity rows is refused.
        OperationResult r = runOn("caqm_appealbatcharrange", "audit", rows(new DynamicObject("caqm_appealbatcharrange")));
        assertEquals("请按要求填写“复核员工”。", errors(r));
        assertFalse(r.isSuccess());
        // Nothing may be written by any refusal: the arrangement keeps status 1, the review has no
        // handletime, the resolution keeps status 2 and no batch bill is stored.
        assertEquals("1", arr(101, "arrangestatus"));
        assertNull(stored(EXAM, 111).get("handletime"));
        assertEquals("2", stored(RESO, 120).getString("appealresostatus"));
        assertTrue(Store.get().query("caqm_appealbatcharrange", null).isEmpty());
    }

    @Test // writeresult when the standard has no row for the appeal's level: only the enable date is set
    void writeResultWithoutLevelRow() {
        row("caqm_cerapplybill", "id", 10L);
        row("caqm_qualistandard", "id", 80L, "qualirequireentity", rows(entryRow("qualirankinfoid", 90L)));
        row("caqm_cerrecord", "id", 200L, "applyid", "10", "employee", 601L, "cerstandid", 80L, "isenable", "0");
        // The appeal asks for level 91, but the standard only has a row for 90.
        row("caqm_cerappealbill", "id", 70L, "cerapply", 10L, "employee", 601L, "cerstand", 80L, "cerlevel", 91L);
        OperationResult r = run("caqm_cerappealbill", "writeresult", ids(70L));
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("1", stored("caqm_cerrecord", 200).getString("isenable"));
        // Without a matching level row no expiry can be worked out, so no disable date is set.
        assertNull(stored("caqm_cerrecord", 200).get("disenabledate"));
    }

    @Test // writeresult with no record: the application is still updated, other records untouched
    void writeResultWithoutRecord() {
        row("caqm_cerapplybill", "id", 10L);
        row("caqm_cerrecord", "id", 201L, "applyid", "5", "employee", 601L, "cerstandid", 80L, "isenable", "1", "cerresult", "1");
        row("caqm_cerappealbill", "id", 70L, "cerapply", 10L, "employee", 601L, "cerstand", 80L);
        assertTrue(run("caqm_cerappealbill", "writeresult", ids(70L)).isSuccess());
        // No record has applyid "10"; the application still gets appealresult 1, and record 201 of
        // another application stays enabled.
        assertEquals("1|1", stored("caqm_cerapplybill", 10).getString("appealresult") + "|" + stored("caqm_cerrecord", 201).getString("isenable"));
        // With no record to enable, the application gets no enable date.
        assertNull(stored("caqm_cerapplybill", 10).get("enabledate"));
    }
}
