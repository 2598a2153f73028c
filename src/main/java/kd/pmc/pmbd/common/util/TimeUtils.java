/*
 * Date helpers shared by the project apps.
 */
package kd.pmc.pmbd.common.util;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

public class TimeUtils {

	/**
	 * <h4>描述 : 开始日期晚于结束日期时返回错误信息，否则返回空串</h4>
	 * A missing date is not checked. The labels name the two fields in the text.
	 */
	public static String getDateError(Date startDate, Date endDate, String startName, String endName) {
		if (startDate == null || endDate == null || !startDate.after(endDate)) {
			return "";
		}
		return String.format(ResManager.loadKDString("%1$s不能晚于%2$s。", "TimeUtils_0", "mmc-fmm-opplugin", new Object[0]), startName, endName);
	}
}
