/*
 * Tests the save, start and terminate operations of certification plans, the save rules of message
 * configs and assessment forms, and the exam arrangement import validator. Each test stores seed
 * rows through the fixture, runs an operation the way the host runs it, then reads the store back
 * and compares joined field strings or error texts. The import tests drive the plugin directly.
 * The header hook is fired first, then the validator hook, and the custom validator it yields is
 * fed maps of import values.
 */
package kd.tdc.caqm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.hr.hies.common.dto.KeyValue;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.validator.EntryCustomValidator;
import kd.tdc.caqm.opplugin.web.examine.ExamArrangeImportPlugin;

class PlanConfigImportJobsTest extends OpFixture {

    private static final String PLAN = "caqm_cerplan";

    /**
     * Reads one field of a stored plan as a string, so that asserts can join several fields with
     * "|" into one expected value.
     */
    private static String plan(long id, String field) {
        return stored(PLAN, id).getString(field);
    }

    @Test
    void planSaveStoresNotStarted() {
        // Plan 2 is stored beforehand, so the second object updates it while the first, without an
        // id, is inserted. Both must end not started ("1"), status C, and modified by USER 9.
        row(PLAN, "id", 2L, "scdustatus", "1", "status", "A");
        OperationResult r = runOn(PLAN, "save", rows(entryRow("name", "P1"), entryRow("id", 2L, "name", "P2")));
        assertTrue(r.isSuccess(), errors(r));
        for (Object id : r.getSuccessPkIds()) {
            DynamicObject p = stored(PLAN, (Long) id);
            assertEquals("1|C|9", p.getString("scdustatus") + "|" + p.getString("status") + "|" + p.getLong("modifier"));
        }
        // Exactly two ids succeed, one insert and one update.
        assertEquals(2, r.getSuccessPkIds().size());
    }

    @Test
    void planStartCountsApplications() {
        // Plan 1 gets two application bills (10 and 11) and plan 2 gets one (12). Starting
        // therefore turns applynumber 0 into 2 and 1 respectively.
        row(PLAN, "id", 1L, "scdustatus", "1", "isrun", "0", "applynumber", 0);
        row(PLAN, "id", 2L, "scdustatus", "1", "isrun", "0", "applynumber", 0);
        row("caqm_cerapplybill", "id", 10L, "cerplan", 1L);
        row("caqm_cerapplybill", "id", 11L, "cerplan", 1L);
        row("caqm_cerapplybill", "id", 12L, "cerplan", 2L);
        OperationResult r = run(PLAN, "start", ids(1L, 2L));
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("2|1|2|C", plan(1, "scdustatus") + "|" + plan(1, "isrun") + "|" + plan(1, "applynumber") + "|" + plan(1, "status"));
        assertEquals("2|1", plan(2, "scdustatus") + "|" + plan(2, "applynumber"));
        // Starting a plan records no message.
        assertTrue(sent().isEmpty());
    }

    @Test
    void planTerminateStops() {
        // A started plan ("2", isrun "1") is the state terminate accepts; a not-started plan is
        // refused below.
        row(PLAN, "id", 1L, "scdustatus", "2", "isrun", "1", "status", "C");
        OperationResult r = run(PLAN, "terminate", ids(1L));
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("3|0|C|9", plan(1, "scdustatus") + "|" + plan(1, "isrun") + "|" + plan(1, "status") + "|" + plan(1, "modifier"));
    }

    @Test
    void planStatusRulesAndCancel() {
        // Plan 1 is started with applynumber 5. Plan 2 is not started with applynumber 3, and no
        // application bills are stored for it.
        row(PLAN, "id", 1L, "scdustatus", "2", "isrun", "1", "applynumber", 5);
        row(PLAN, "id", 2L, "scdustatus", "1", "isrun", "0", "applynumber", 3);
        OperationResult r = runOn(PLAN, "save", rows(entryRow("id", 1L, "scdustatus", "1")));
        assertEquals("当前计划已启动或终止，不可修改。", errors(r));
        assertEquals("当前计划已启动或终止。", errors(run(PLAN, "start", ids(1L))));
        assertEquals("只可终止状态为“已启动”的认证计划。", errors(run(PLAN, "terminate", ids(2L))));
        // With isopcancel "1", start and terminate fail, and both plans keep their stored states,
        // as the next asserts check.
        assertFalse(run(PLAN, "start", ids(2L), "isopcancel", "1").isSuccess());
        assertFalse(run(PLAN, "terminate", ids(1L), "isopcancel", "1").isSuccess());
        assertEquals("2|1", plan(1, "scdustatus") + "|" + plan(1, "isrun"));
        assertEquals("1|0", plan(2, "scdustatus") + "|" + plan(2, "isrun"));
        // With isopcancel "0", start succeeds, and plan 2 keeps its stored applynumber 3 while no
        // application bills are stored.
        assertTrue(run(PLAN, "start", ids(2L), "isopcancel", "0").isSuccess());
        assertEquals("2|3", plan(2, "scdustatus") + "|" + plan(2, "applynumber"));
    }

    @Test
    void messConfigSaved() {
        // PC display on with background choice "1" and content given is accepted, and the rich
        // text is stored verbatim.
        OperationResult r = runOn("caqm_cermessconfig", "save", rows(entryRow("pccheckbox", true,
                "bakimagepcrad", "1", "pccontent_tag", "<p>x</p>")));
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("<p>x</p>", stored("caqm_cermessconfig", (Long) r.getSuccessPkIds().get(0)).getString("pccontent_tag"));
    }

    @Test
    void messConfigRules() {
        row("caqm_cermessconfig", "id", 3L, "pccheckbox", false);
        // The first object edits row 3 with background choice "2" and no image; the second enables
        // mobile display without content. Both are refused in object order, row 3 keeps pccheckbox
        // false, and the new row is not inserted.
        OperationResult r = runOn("caqm_cermessconfig", "save", rows(
                entryRow("id", 3L, "pccheckbox", true, "bakimagepcrad", "2", "pccontent_tag", "x"),
                entryRow("movecheckbox", true, "bakimagemoverad", "1")));
        assertEquals("请上传PC端自定义背景图片。|请填写移动端显示内容。", errors(r));
        assertFalse(stored("caqm_cermessconfig", 3).getBoolean("pccheckbox"));
        assertEquals(1, Store.get().query("caqm_cermessconfig", null).size());
    }

    /**
     * Builds a form with totalscore 100 holding one item of the given type and score, and the
     * given option rows nested under that item.
     */
    private static DynamicObject form(String itemType, Object score, DynamicObject... options) {
        DynamicObject item = entryRow("itemname", "it", "itemtype", itemType, "score", score);
        item.getDynamicObjectCollection("optionentry").addAll(List.of(options));
        DynamicObject form = entryRow("totalscore", 100L);
        form.getDynamicObjectCollection("itementry").add(item);
        return form;
    }

    @Test
    void assessFormSaved() {
        // An item of type "2" with one option saves, including its nested option entry.
        OperationResult r = runOn("caqm_assessform", "save", rows(form("2", 40L, entryRow("optionname", "good"))));
        assertTrue(r.isSuccess(), errors(r));
        DynamicObject f = stored("caqm_assessform", (Long) r.getSuccessPkIds().get(0));
        assertEquals("good", f.getDynamicObjectCollection("itementry").get(0)
                .getDynamicObjectCollection("optionentry").get(0).getString("optionname"));
    }

    @Test
    void assessFormRules() {
        // A score of 120 exceeds the total of 100 and -1 is below 0; a type "2" item without
        // options is refused. No form is stored.
        OperationResult r = runOn("caqm_assessform", "save", rows(form("1", 120L), form("1", -1L), form("2", 10L)));
        assertEquals("“it”的分值须在0到总分之间。|“it”的分值须在0到总分之间。|“it”为选项类型，请至少添加一个选项。", errors(r));
        assertTrue(Store.get().query("caqm_assessform", null).isEmpty());
    }

    /**
     * Plays the import host: the header event is fired before the validator event, and the custom
     * validator is taken from the args the plugin filled.
     */
    private static EntryCustomValidator importValidator(LinkedHashMap<String, List<KeyValue>> headers) {
        ExamArrangeImportPlugin plugin = new ExamArrangeImportPlugin();
        plugin.beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(headers));
        BeforeInitValidatorEventArgs args = new BeforeInitValidatorEventArgs();
        plugin.beforeInitValidator(args);
        return args.getValidator(EntryValidatorEnum.CUSTOM_VALIDATOR);
    }

    /**
     * Copies into a HashMap because the validator writes resolved ids back into the row map.
     */
    private static Map<String, Object> importRow(String empNumber, String examerNumber) {
        Map<String, Object> row = new HashMap<>(Map.of("empname", "Zhang", "cerstandname", "Java",
                "cerlevelname", "L1", "arrexamername", "Wang", "arrexamernumber", examerNumber,
                "arrresoername", "Zhao", "arrresoernumber", "M52"));
        row.put("empnumber", empNumber);
        return row;
    }

    /**
     * Seeds employee 21 (E21), standard 31, level 41, members 51 (M51) and 52 (M52), and schedule
     * 61 for employee 21 with the given examinestatus.
     */
    private void importData(String status) {
        row("hrpi_employee", "id", 21L, "name", "Zhang", "number", "E21");
        row("caqm_qualistandard", "id", 31L, "name", "Java");
        row("caqm_qualirankinfo", "id", 41L, "name", "L1");
        row("caqm_cermember", "id", 51L, "examername", "Wang", "examernum", "M51");
        row("caqm_cermember", "id", 52L, "examername", "Zhao", "examernum", "M52");
        row("caqm_examschedule", "id", 61L, "employee", 21L, "examinestatus", status, "cerstand", 31L, "cerlevel", 41L);
    }

    @Test
    void arrangeImportRewritesHeaderAndAcceptsRow() {
        importData("1");
        LinkedHashMap<String, List<KeyValue>> headers = new LinkedHashMap<>();
        List<KeyValue> cols = new ArrayList<>();
        // Each column gets its position as its index, 0 to 4.
        for (String key : new String[]{"uploadentity_id", "empname", "arrexamerid", "empnumber", "remark"}) {
            cols.add(new KeyValue(key, key.toUpperCase(), cols.size()));
        }
        headers.put("uploadentity", cols);
        EntryCustomValidator validator = importValidator(headers);
        // The uploadentity_id and arrexamerid columns are removed, the rest are reindexed 0 to 2,
        // and empname and empnumber are marked required with "*".
        assertEquals("[0:empname=*EMPNAME, 1:empnumber=*EMPNUMBER, 2:remark=REMARK]", cols.toString());
        Map<String, Object> row = importRow("E21", "M51");
        assertEquals(List.of(List.of()), validator.validateRows(List.of(row)));
        // The accepted row gets schedule 61, examiner 51 found by M51, and resource member 52
        // found by M52.
        assertEquals("61|51|52", row.get("arrangeentityid") + "|" + row.get("arrexamerid") + "|" + row.get("arrresoerid"));
    }

    @Test
    void arrangeImportRefusesRows() {
        // Status "2" leaves no schedule the validator accepts. The first row also names an unknown
        // examiner M99, the second an unknown employee number, and the third an empty required
        // column.
        importData("2");
        Map<String, Object> first = importRow("E21", "M99");
        List<List<String>> errs = importValidator(new LinkedHashMap<>()).validateRows(List.of(
                first, importRow("E99", "M51"), importRow("", "M51")));
        assertEquals("[员工“Zhang”不存在“JavaL1”待启动的考核安排。, 考核评委“Wang”（M99）不存在。]", errs.get(0).toString());
        assertEquals("[员工“Zhang”（E99）不存在。]", errs.get(1).toString());
        assertEquals("[请填写所有必填列。]", errs.get(2).toString());
        // A refused row gets no arrangement id written back.
        assertNull(first.get("arrangeentityid"));
    }
}
