/*
 * Checks a project on save. The project number must be present and not already used, and the
 * expected start and end dates go through a shared time helper. validateBill runs the number check
 * and then the date check for each entity, and every failure becomes an error message on that
 * entity.
 */
package kd.pmc.pmpd.validator.project;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmbd.common.util.TimeUtils;

/**
 *描述：项目保存校验器
 */
public class ProjectSaveValidator extends ProjectValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extend : this.dataEntities) {
			this.validateBill(extend);
		}
	}

	/**
	 * <h4>描述 : 校验单据</h4>
	 */
	private void validateBill(ExtendedDataEntity extend) {
		DynamicObject dyncObj = extend.getDataEntity();
		// The date check runs even after a number error, so both problems can be reported
		// together.
		this.validNumber(extend, dyncObj);
		this.validDate(extend,dyncObj);
	}
	
	//项目日历校验
	private void validProjectCalendar(ExtendedDataEntity extend) {
		DynamicObject dyncObj = extend.getDataEntity();
		//项目编号
		String number = dyncObj.getString("number");
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		//计划开始日期
		Date planstartdate = dyncObj.getDate("planstartdate");
		if(planstartdate==null) {
			return;
		}
		//计划结束日期
		Date planenddate = dyncObj.getDate("planfinshdate");
		if(planenddate==null) {
			return;
		}
		//项目日历
		DynamicObject pjcale = dyncObj.getDynamicObject("pjcale");
		if(pjcale==null) {
			return;
		}
		//项目日历开始日期
		Date expirstartdate = pjcale.getDate("expirstartdate");
		if(expirstartdate==null) {
			return;
		}
		//项目日历结束日期
		Date expirenddate = pjcale.getDate("expirendate");
		if(expirenddate==null) {
			return;
		}
		
		try {
			planstartdate = sdf.parse(sdf.format(planstartdate));
			planenddate = sdf.parse(sdf.format(planenddate));
			expirstartdate = sdf.parse(sdf.format(expirstartdate));
			expirenddate = sdf.parse(sdf.format(expirenddate));
		} catch (ParseException e) {
			throw new KDBizException(ResManager.loadKDString("日期解析失败", "ProjectSaveValidator_0", "mmc-fmm-opplugin"));
		}
		
		if((planstartdate==null) || (planenddate==null) || (planstartdate.compareTo(expirstartdate)<0) || (planenddate.compareTo(expirenddate)>0)) {
			this.addErrorMessage(extend, String.format(ResManager.loadKDString("项目编号“%s”的计划开始时间和计划完成时间不符合项目日历范围。", "ProjectSaveValidator_10", "mmc-fmm-opplugin"),number));
		}
	}
	/**
	 * <h4>描述 : 项目编号校验。项目编号是必录项、唯一性校验</h4>
	 */
	private void validNumber(ExtendedDataEntity extend, DynamicObject dyncObj) {
		// A blank primary key becomes 0, which marks a project not yet saved.
		Long pkVal = StringUtils.isBlank(dyncObj.getPkValue()) ? 0L : Long.valueOf(String.valueOf(dyncObj.getPkValue()));
		String number = dyncObj.getString("number");
		String sysNumber = "";
		DynamicObject project = null;
		if (StringUtils.isBlank(number)) {
			this.addErrorMessage(extend, ResManager.loadKDString("项目编号不能为空。", "ProjectSaveValidator_2", "mmc-fmm-opplugin"));
			return;
		}

		// For a saved project, the stored number is read back so that a change of number can be
		// detected.
		if (pkVal > 0) {
			project = QueryServiceHelper.queryOne("pmpd_project", "id,number", new QFilter("id", "=", pkVal).toArray());
		}

		if (project != null) {
			sysNumber = project.getString("number");
		}
		// The uniqueness query runs for a new project, for an id not found in pmpd_project, or
		// when the number differs from the stored one ignoring case. Changing only the case, as
		// from P1 to p1, skips it.
		if (pkVal == 0 || project == null || (pkVal > 0 && !StringUtils.equalsIgnoreCase(number, sysNumber))) {
			QFilter dbQfilter = new QFilter("number", "=", number);
			// Uniqueness is checked against bd_project, and any row with the same number is an
			// error.
			DynamicObjectCollection sysProjects = QueryServiceHelper.query("bd_project", "id", dbQfilter.toArray());
			if (sysProjects.size() > 0) {
				this.addErrorMessage(extend, String.format(ResManager.loadKDString("项目编号“%s”已存在。", "ProjectSaveValidator_3", "mmc-fmm-opplugin"), number));
			}
		}
	}
	
	private void validDate(ExtendedDataEntity extend, DynamicObject dyncObj) {
		//预计开始日期
		Date expstartdate = dyncObj.getDate("expstartdate");
		//预计结束日期
		Date expfinshdate = dyncObj.getDate("expfinshdate");
		// The rule itself is in TimeUtils.getDateError. The two loaded labels name the fields in
		// its text, and any non-empty result is added as the error.
		String errStr = TimeUtils.getDateError(expstartdate, expfinshdate, 
				ResManager.loadKDString("预计开始日期", "ProjectSaveValidator_11", "mmc-fmm-opplugin"), 
				ResManager.loadKDString("预计结束日期", "ProjectSaveValidator_12", "mmc-fmm-opplugin"));
		if(errStr.length()>0) {
			this.addErrorMessage(extend, errStr);
		}
	}
}
