/*
 * Runs only the QualExamineBillValidator checks on examine bills, after adding qualstatus to the
 * loaded fields. It writes no fields and adds no transaction step of its own.
 */
package kd.tdc.caqm.opplugin.web.qual;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineBillValidator;

public final class QualValidateBillOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		final List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.addAll(Lists.newArrayList("qualstatus"));
		e.setFieldKeys(fieldKeys);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new QualExamineBillValidator());
	}
}
