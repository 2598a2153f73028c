/*
 * Submit operation for projects, built on the shared project plugin. It requests extra fields such
 * as project type, main-project flag, validity dates and the entry's sales contract number, and it
 * registers four project validators. The overridden transaction hooks only call super, so submit
 * still runs the shared parent-leaf update for each entity.
 */
package kd.pmc.pmpd.opplugin.project;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.pmc.pmpd.validator.project.ProjectAttachmentValidator;
import kd.pmc.pmpd.validator.project.ProjectContractValidator;
import kd.pmc.pmpd.validator.project.ProjectExpTimeValidator;
import kd.pmc.pmpd.validator.project.ProjectMainValidator;

/*
 * 提交操作
 */
public class ProjectSubmitOp extends ProjectOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("weightvariant");
		e.getFieldKeys().add("projecttype");// 项目类型
		e.getFieldKeys().add("entryentity.saleconstractno");// 销售合同号
		e.getFieldKeys().add("devices");
		e.getFieldKeys().add("ismain");// 是否主项目
		e.getFieldKeys().add("expirstartdate");
		e.getFieldKeys().add("expirendate");

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Calling super first keeps whatever validators the parent plugins register; these four
		// are added on top.
		e.addValidator(new ProjectAttachmentValidator());
		e.addValidator(new ProjectContractValidator());
		e.addValidator(new ProjectMainValidator());
		e.addValidator(new ProjectExpTimeValidator());

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);

	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

	}

}
