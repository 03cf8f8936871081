/*
 * Save operation for the reminder message configuration form. It adds the mobile and PC display
 * fields to the loaded properties so that CerMessConfigSaveValidator, registered below, can read
 * them while checking the save.
 */
package kd.tdc.caqm.opplugin.web.config;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.config.CerMessConfigSaveValidator;

/**
 * @desc 提醒消息配置表单保存插件
 */
public final class CerMessConfigSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 加载校验所需字段
        List<String> fieldKeys = e.getFieldKeys();
        // Fields are appended to the existing keys, so what the platform already requested stays
        // loaded.
        fieldKeys.addAll(
                Lists.newArrayList("movecheckbox", "bakimagemoverad", "custompicmove",
                        "pccheckbox", "bakimagepcrad", "custompicpc",
                        "movecontent_tag", "pccontent_tag"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CerMessConfigSaveValidator());
    }
}
