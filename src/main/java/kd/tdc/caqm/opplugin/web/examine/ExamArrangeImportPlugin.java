/*
 * Customizes the arrangement entry import. It changes the template header of every entry: four
 * internal id columns are dropped, required columns get a "*" prefix, and the remaining columns
 * are numbered again from 0 in their current order. It also registers
 * ExamArrangeImportCustomValidator as the custom row validator.
 */
package kd.tdc.caqm.opplugin.web.examine;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hies.common.dto.KeyValue;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.examine.ExamArrangeImportCustomValidator;

public class ExamArrangeImportPlugin implements HREntryImportPlugin {

    /**
     * Each map key is one entry level; the header list of each entry is changed in place, so the
     * caller sees the result.
     */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        //获取表头支持的字段和校验格式配置
        LinkedHashMap<String, List<KeyValue>> headerWriterFormatsMap = args.getHeaderWriterFormats();
        //这里为一级分录和二级分录的名称，如果不存在二级分录的话，当前MAP的size为1
        for (Map.Entry<String, List<KeyValue>> entry : headerWriterFormatsMap.entrySet()) {

            List<KeyValue> headerWriterFormats = entry.getValue();
            //遍历单个分录的表头列设置
            Iterator<KeyValue> iterator = headerWriterFormats.iterator();
            //新建一个序列值
            int index = 0;
            // Example: [uploadentity_id, empname, remark] becomes empname with seq 0 and remark
            // with seq 1; the removed column uses no index.
            while (iterator.hasNext()) {
                KeyValue next = iterator.next();
                //删除一列
                if ("uploadentity_id".equals(next.getKey()) || "arrexamerid".equals(next.getKey())
                    || "arrresoerid".equals(next.getKey()) || "arrangeentityid".equals(next.getKey())) {
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // the list is being walked.
                    iterator.remove();
                } else{
                    //必填列的表头加上“*”前缀
                    if (CommUtils.anyMatchStr(next.getKey(),"empname","empnumber","cerstandname","cerlevelname"
                        ,"arrexamername","arrexamernumber","arrresoername","arrresoernumber")) {
                        // Only the listed required keys are prefixed, using CommUtils.appendStr on
                        // the header text.
                        next.setValue(CommUtils.appendStr("*",next.getValue().toString()));
                    }
                    //也可以改变字段的顺序
                    next.setSeq(index);
                    //改变一下索引的值
                    index++;
                }
            }
        }
    }


    /**
     * Replaces the CUSTOM_VALIDATOR slot with the arrangement import validator.
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        //注册自定义的校验器ExamArrangeImportCustomValidator
        args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new ExamArrangeImportCustomValidator());

    }


}
