/*
 * Provides static helpers shared by bills: copying an employee's current company, department,
 * position and job onto a bill, null-tolerant string matching, joining the first pieces of a split
 * string, map key differences and truncating a date to midnight. The private constructor prevents
 * instances, and no state is kept between calls.
 */
package kd.tdc.caqm.common.utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

/**
 * @desc 公共工具类
 */
public class CommUtils {

    private CommUtils() {
    }

    /**
     * 写入员工当前的公司、部门、岗位、职位 (companyhis, adminorghis, positionhis, jobhis)
     *
     * @param bill 带 employee 的单据
     */
    public static void setPersonHisMsg(DynamicObject bill) {
        // An empty employee reference reads as 0, so the bill is left untouched and no service
        // call is made.
        long employeeId = bill.getLong("employee.id");
        if (employeeId == 0L) {
            return;
        }
        Map<Long, Map<String, Object>> cardMap =
                IEmployeeService.getInstance().getCardField(Collections.singletonList(employeeId));
        // If the service returns no map or no card for this id, the method returns before any
        // write, so the four his fields keep their earlier values.
        Map<String, Object> card = cardMap == null ? null : cardMap.get(employeeId);
        if (card == null) {
            return;
        }
        // A key missing from the card writes null into the matching field.
        bill.set("companyhis", card.get("company_id"));
        bill.set("adminorghis", card.get("adminorg_id"));
        bill.set("positionhis", card.get("position_id"));
        bill.set("jobhis", card.get("job_id"));
    }

    /**
     * 获取引用字段的历史版本id (no versioning: the current id)
     */
    public static Object getHisVersionId(DynamicObject row, String field) {
        // No version lookup is done: the current id is returned boxed as a Long.
        return row.getLong(field);
    }

    public static boolean noneMatchStr(String value, String... candidates) {
        return !anyMatchStr(value, candidates);
    }

    public static boolean anyMatchStr(String value, String... candidates) {
        // A null value never matches, so noneMatchStr returns true for null.
        return value != null && Arrays.asList(candidates).contains(value);
    }

    /**
     * 取按分隔符拆分后的前 n 段, 再用分隔符拼接
     */
    public static String getSubString(String str, String separator, int n) {
        // Pattern.quote makes the separator literal; for example "a.b.c" with "." and n=2 gives
        // "a.b", and an n larger than the piece count returns all pieces. A negative n makes
        // Arrays.copyOf throw.
        String[] pieces = str.split(Pattern.quote(separator));
        return String.join(separator, Arrays.copyOf(pieces, Math.min(n, pieces.length)));
    }

    public static String appendStr(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // A null part is appended as the text "null".
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * b 中 key 不在 a 中的元素
     */
    public static <K, V> Map<K, V> mapNotContainsElement(Map<K, V> a, Map<K, V> b) {
        // LinkedHashMap keeps the order of b; the values come from b, and a only supplies the keys
        // to exclude.
        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : b.entrySet()) {
            if (!a.containsKey(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * 当天 00:00:00
     */
    public static Date getCommonDate(Date date) {
        // Uses the JVM default time zone, so the result is local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
