/*
 * Marks tasks as finished after the completion operation's transaction: each task gets status "4",
 * the current time as its actual end dates and 100 percent completion, and the tasks are then
 * saved together. When the "finishreleaseresource" parameter of the "pmpd" app is true at the root
 * org, the demand dates on each task's human-resource and equipment entries are also released from
 * today. A nested validator runs first and rejects any task whose execution status is not "2".
 */
package kd.pmc.pmts.opplugin;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

@SuppressWarnings("all")
public class TaskDoneOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Both spellings of the demand date keys are loaded because the human-resource entry uses
		// demandbegdate/demandendate and the equipment entry uses demandbegindate/demandenddate.
		e.getFieldKeys().add("executestatus");
		e.getFieldKeys().add("actualenddate");
		e.getFieldKeys().add("actualdate");
		e.getFieldKeys().add("finishpercent");
		e.getFieldKeys().add("demandendate");
		e.getFieldKeys().add("demandenddate");
		e.getFieldKeys().add("demandbegdate");
		e.getFieldKeys().add("demandbegindate");

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();// 所有行
		// The calendar is read once, so every task and entry in the batch gets the same timestamp.
		Calendar calendar = Calendar.getInstance();// 获取当前日期时间
		String appNumber = "pmpd", appPara = "finishreleaseresource";
		// 查询appid
		DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc",
				new QFilter[] { new QFilter("number", "=", appNumber) });
		// The parameter is loaded once per batch for the root org, and only a Boolean true turns
		// on the date release below.
		Object releaseResource = SystemParamServiceHelper.loadAppParameterFromCache(
				new AppParam(bizApp.getString("id"), OrgUnitServiceHelper.getRootOrgId()), appPara);
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject task = dataEntities[i];
			task.set("executestatus", "4");// 执行状态完成
			task.set("actualenddate", calendar.getTime());// 实际完成
			task.set("actualdate", calendar.getTime());// 实际完成
			task.set("finishpercent", 100);// 完成百分比
			if (releaseResource instanceof Boolean && (Boolean) releaseResource) {
				// 配置了该参数
				// 需求开始时间、结束时间从完成当天起自动释放。
				// 时间设置规则：
				// 需求结束时间为空或者需求结束日期晚于今日，均设置为今日
				// 需求开始时间不为空，且需求开始时间晚于需求结束时间，设置为需求结束时间。
				// 其他情况均不改变日期
				//人力需求释放
				DynamicObjectCollection hmEntrys = task.getDynamicObjectCollection("hmresourcesentity");
				// Example with today the 10th: an end of the 15th becomes the 10th, and a begin of
				// the 12th then becomes the 10th. A null end becomes today, and a null begin is
				// left unchanged.
				for (DynamicObject hmEntry : hmEntrys) {
					Date demandendate = hmEntry.getDate("demandendate");
					Date demandbegdate = hmEntry.getDate("demandbegdate");
					if (Objects.isNull(demandendate)) {
						hmEntry.set("demandendate", calendar.getTime());
					} else if(demandendate.compareTo(calendar.getTime()) > 0){
						hmEntry.set("demandendate", calendar.getTime());
					}
					// The end date is re-read so the begin check compares against the clamped end
					// and not the old one.
					demandendate = hmEntry.getDate("demandendate");//更新demandendate
					if(Objects.nonNull(demandendate)
							&& Objects.nonNull(demandbegdate) 
							&& demandbegdate.after(demandendate)) {
						hmEntry.set("demandbegdate", demandendate);
					}
				}
				//设备需求释放
				DynamicObjectCollection eqEntrys = task.getDynamicObjectCollection("equipmententry");
				for (DynamicObject eqEntry : eqEntrys) {
					Date demandenddate = eqEntry.getDate("demandenddate");
					Date demandbegindate = eqEntry.getDate("demandbegindate");
					if (Objects.isNull(demandenddate)) {
						eqEntry.set("demandenddate", calendar.getTime());
					} else if(demandenddate.compareTo(calendar.getTime()) > 0){
						eqEntry.set("demandenddate", calendar.getTime());
					}
					demandenddate = eqEntry.getDate("demandenddate");//更新demandenddate
					if(Objects.nonNull(demandenddate)
							&& Objects.nonNull(demandbegindate) 
							&& demandbegindate.after(demandenddate)) {
						eqEntry.set("demandbegindate", demandenddate);
					}
				}
			}
		}
		// All tasks, including their entry changes, are saved in one call after the loop.
		SaveServiceHelper.update(dataEntities);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new TaskDoneValidator());
	}

	static class TaskDoneValidator extends AbstractValidator {

		public void validate() {
			for (ExtendedDataEntity extend : dataEntities) {
				DynamicObject task = extend.getDataEntity();
				// The status field is compared as a string, so any value other than "2" adds an
				// error for that entity.
				if (!task.getString("executestatus").equals("2"))// 执行状态不为进行中
				{
					addErrorMessage(extend,
							ResManager.loadKDString("执行状态不为进行中，无法完成。", "TaskDoneOp_0", "mmc-fmm-opplugin"));
				}
			}
		}
	}
}
