// Stand-in for the host platform: attachments, stored as bos_attachment rows {formid, interid, ...}.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    /** The attachments of one bill of a form, each as its field values. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (DynamicObject row : Store.get().query("bos_attachment",
                new QFilter[]{new QFilter("formid", "=", formId), new QFilter("interid", "=", pkId)})) {
            found.add(new LinkedHashMap<>(row.getValues()));
        }
        return found;
    }
}
