// Stand-in for the host platform: bill numbers, sequential per entity ("<entity>-0001", ...).
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Recorder;

public class CodeRuleServiceHelper {

    /**
     * Ignores the bill and org and always returns a rule for the entity.
     */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject bill, String orgId) {
        return new CodeRuleInfo(entityNumber);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject bill) {
        return String.format("%s-%04d", rule.getEntityNumber(), Recorder.nextNumber(rule.getEntityNumber()));
    }
}
