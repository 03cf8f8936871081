// Stand-in for the host platform: workflow process instances, stored as wf_processinst rows {businesskey, inprocess, approvers "11,12"}.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Recorder;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class WorkflowServiceHelper {

    private static final String ENTITY = "wf_processinst";

    public static boolean inProcess(String businessKey) {
        Recorder.workflow("inProcess", businessKey);
        return instances(businessKey).stream().anyMatch(row -> row.getBoolean("inprocess"));
    }

    /** Ends the running process instances of the business key. */
    public static void abandonByBusienssKey(String businessKey) {
        Recorder.workflow("abandonByBusienssKey", businessKey);
        for (DynamicObject row : instances(businessKey)) {
            if (row.getBoolean("inprocess")) {
                row.set("inprocess", false);
                Store.get().save(ENTITY, row);
            }
        }
    }

    /** The approver user ids of the business key's process instances; never null. */
    public static List<Long> getApproverByBusinessKey(String businessKey) {
        Recorder.workflow("getApproverByBusinessKey", businessKey);
        List<Long> approvers = new ArrayList<>();
        for (DynamicObject row : instances(businessKey)) {
            String text = row.getString("approvers");
            for (String id : text == null ? new String[0] : text.split(",")) {
                if (!id.isBlank()) {
                    approvers.add(Long.valueOf(id.trim()));
                }
            }
        }
        return approvers;
    }

    private static List<DynamicObject> instances(String businessKey) {
        return Store.get().query(ENTITY, new QFilter[]{new QFilter("businesskey", "=", businessKey)});
    }
}
