/*
 * Loads stage, schedule, project, plan date, abnormal and both spellings of the demand date fields
 * before save or submit, so validators registered through this plug-in can read them on each task
 * and its entries.
 */
package kd.pmc.pmts.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

@SuppressWarnings("all")
public class TaskPreSaveAndSubmitValidateOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("projectstage");
		e.getFieldKeys().add("scheduletype");
		e.getFieldKeys().add("projectnum");
		e.getFieldKeys().add("planstartdate");
		e.getFieldKeys().add("planenddate");
		e.getFieldKeys().add("abnormal");
		e.getFieldKeys().add("demandbegdate");
		e.getFieldKeys().add("demandendate");
		e.getFieldKeys().add("demandbegindate");
		e.getFieldKeys().add("demandenddate");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// No validators are added here, only the base class behaviour runs.
		super.onAddValidators(e);
	}
}
