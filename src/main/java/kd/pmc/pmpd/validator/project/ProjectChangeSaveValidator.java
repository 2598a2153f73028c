/*
 * Blocks saving a project change bill while another change bill for the same project number is not
 * in status C. When the project requires a change application, it also blocks while the newest
 * application is not in status C.
 */
package kd.pmc.pmpd.validator.project;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectChangeSaveValidator extends AbstractValidator
{
  public void validate()
  {
    for (ExtendedDataEntity extend : this.dataEntities) {
      validateBill(extend);
    }
  }

  private void validateBill(ExtendedDataEntity extend) {
    DynamicObject dyncObj = extend.getDataEntity();
    String pnumber = dyncObj.getString("pnumber");
    String billno = dyncObj.getString("number");
    QFilter billnoFilter = new QFilter("number", "!=", billno);
    QFilter pnumberFilter = new QFilter("pnumber", "=", pnumber);
    QFilter statusFilter = new QFilter("status", "!=", "C");
    // On a match the method returns, so the application check is skipped and only one message is
    // added.
    if (QueryServiceHelper.exists("pmpd_changeproject", new QFilter[] { billnoFilter, pnumberFilter, statusFilter })) {
      addErrorMessage(extend, String.format(ResManager.loadKDString("存在未审核的项目变更单，不能保存。", "ProjectChangeSaveValidator_0", "mmc-fmm-opplugin"), pnumber));
      return;
    }

    DynamicObject project = QueryServiceHelper.queryOne("pmpd_project", "id, number, changeneedapply", new QFilter[] { new QFilter("number", "=", pnumber) });
    if ((project != null) && (project.getBoolean("changeneedapply"))) {
      QFilter projectFilter = new QFilter("project.number", "=", pnumber);
      // Sorting by createtime descending means only the newest application is read. A project with
      // no application at all raises no error.
      try (DataSet dataSet = ORM.create()
        .queryDataSet(getClass().getName(), "pmpd_changeprojectapply", "id, project.number, billstatus", new QFilter[] { projectFilter }, "createtime desc")) {

        Iterator<Row> iterator = dataSet.iterator();
        if (iterator.hasNext()) {
          Row row = iterator.next();
          String billstatus = row.getString("billstatus");
          if (!StringUtils.equals("C", billstatus))
            addErrorMessage(extend, ResManager.loadKDString("变更申请待审批，请等待。", "ProjectChangeSaveValidator_1", "mmc-fmm-opplugin"));
        }
      }
    }
  }
}
