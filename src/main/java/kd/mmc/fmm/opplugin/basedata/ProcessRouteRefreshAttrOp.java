/*
 * Operation plugin for process routes whose property-preparation and pre-transaction hooks add no
 * fields and do no work, so the operation runs unchanged.
 */
package kd.mmc.fmm.opplugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class ProcessRouteRefreshAttrOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

	}

}
