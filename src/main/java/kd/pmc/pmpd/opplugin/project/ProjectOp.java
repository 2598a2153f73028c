/*
 * Shared operation plugin for project bills. It keeps each project's leaf flag in line with its
 * parent link, and it blocks unaudit or delete while child projects exist. onPreparePropertys
 * loads the fields the handlers read. beforeExecuteOperationTransaction then routes each data
 * entity by operation key: save and submit go to updateParentPro, unaudit goes to the child check,
 * and delete goes to the child check and then the parent-leaf reset. Failed checks set e.cancel
 * with a message instead of throwing, and subclasses call super so this routing still runs for
 * their operations.
 */
package kd.pmc.pmpd.opplugin.project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog("name");

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The handlers below read parent, isleaf and name from the entities, so those keys are
		// among the ones requested here.
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("status");
		e.getFieldKeys().add("isbdproject");
		e.getFieldKeys().add("parent");
		e.getFieldKeys().add("isleaf");
		e.getFieldKeys().add("pjmanagersys");
		e.getFieldKeys().add("jobcodepreincre");
		e.getFieldKeys().add("jobcodeprefix");
		e.getFieldKeys().add("pjcale");// 使用的日历
		e.getFieldKeys().add("pjcale.expirstartdate");// 有效期开始日期
		e.getFieldKeys().add("pjcale.expirendate");// 有效期结束日期
		
		e.getFieldKeys().add("isbdproject");// 是否商机项目

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		Map<Object, DynamicObject> leafParents = new HashMap<Object, DynamicObject>();
		for (DynamicObject obj : dataEntities) {
			// Operation keys other than save, submit, unaudit and delete do nothing. The switch
			// sits inside the loop, so each entity is handled on its own, and a cancelling entity
			// does not stop the loop from reaching the rest.
			switch (operationKey) {
			case "save": // 保存
				beforeExecuteOperationSave(e, obj);
				break;
			case "submit": // 提交
				beforeExecuteOperationSubmit(e, obj);
				break;
			case "unaudit": // 反审核
				beforeExecuteOperationUnAudit(e, obj);
				break;
			case "delete": // 删除
				beforeExecuteOperationDelete(e, obj, leafParents);
				break;
			}
		}
		// Parents left without children are saved as leaves only when no entity cancelled the delete.
		if (!e.cancel && !leafParents.isEmpty()) {
			SaveServiceHelper.save(leafParents.values().toArray(new DynamicObject[0]));
		}

	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

	}

	protected void setProjectManagerQty(String oprKey, DynamicObject[] entities) {
	}

	private List<Long> getProjectManagerID(String oprKey, DynamicObject[] entities) {
		List<Long> pjmanagerIDs = new ArrayList<Long>();
		return pjmanagerIDs;
	}

	// ****************************operation*****************************

	private void beforeExecuteOperationSubmit(BeforeOperationArgs e, DynamicObject obj) {
		updateParentPro(obj);

	}

	private void beforeExecuteOperationSave(BeforeOperationArgs e, DynamicObject obj) {
		updateParentPro(obj);

	}

	private void beforeExecuteOperationUnAudit(BeforeOperationArgs e, DynamicObject obj) {
		validateBeforeUnAudit(e, obj);

	}

	/**
	 * 检查是否存在子项目 
	 *
	 * @param e
	 * @param obj
	 * @return
	 */
	private boolean validateBeforeUnAudit(BeforeOperationArgs e, DynamicObject obj) {
		boolean valid = true;
		// Any project whose parent is this one counts as a child, whatever its status.
		QFilter qFilter = new QFilter("parent", "=", obj.getPkValue());
		boolean exists = QueryServiceHelper.exists("pmpd_project", new QFilter[] { qFilter });
		if (exists) {
			// Cancellation works through e.cancel and this message; beforeExecuteOperationUnAudit
			// does not read the returned flag.
			String formatText = String
					.format(ResManager.loadKDString("项目：%s。子项目已存在，无法反审核。", "ProjectOp_2", "mmc-fmm-opplugin"), obj.getString("name"));
			e.setCancelMessage(formatText);
			e.cancel = true;
			valid = false;
		}
		return valid;
	}

	private void beforeExecuteOperationDelete(BeforeOperationArgs e, DynamicObject obj, Map<Object, DynamicObject> leafParents) {
		// 检查是否存在子项目
		boolean valid = validateBeforeDelete(e, obj);

		// A project that still has children is left as it is, and its parent is not reconsidered.
		if (!valid)
			return;

		// 检查上级项目是否还有子节点，没有则设置上级项目为叶节点
		DynamicObject parent = (DynamicObject) obj.get("parent");
		if (parent != null) {
			// Siblings are projects under the same parent other than the ones being deleted.
			// Example: if parent P has children A and B, deleting A finds B, so P keeps isleaf 0.
			// Deleting B when it is the only child, or A and B together, finds none, so P gets isleaf 1.
			QFilter qFilter = new QFilter("parent", "=", parent.getPkValue());
			for (DynamicObject deleted : e.getDataEntities())
				qFilter.and(new QFilter("id", "!=", deleted.getPkValue()));
			boolean exists = QueryServiceHelper.exists("pmpd_project", new QFilter[] { qFilter });
			// Children deleted together find the same parent; it is loaded and saved once.
			if (!exists && !leafParents.containsKey(parent.getPkValue())) {
				DynamicObject parentPro = BusinessDataServiceHelper
						.loadSingle(parent.getPkValue(), "pmpd_project");
				parentPro.set("isleaf", 1);
				// The parent is saved after the loop over the entities, through its own save call,
				// not together with the entities of the current operation.
				leafParents.put(parent.getPkValue(), parentPro);
			}
		}

	}

	private boolean validateBeforeDelete(BeforeOperationArgs e, DynamicObject obj) {
		boolean valid = true;
		QFilter qFilter = new QFilter("parent", "=", obj.getPkValue());
		// Only id is loaded, because the check needs just whether any rows match.
		DynamicObject[] load = BusinessDataServiceHelper
				.load("pmpd_project", "id", new QFilter[] { qFilter });
		if (load.length > 0) {
			String formatText = String
					.format(ResManager.loadKDString("项目：%s。子项目已存在，无法删除。", "ProjectOp_3", "mmc-fmm-opplugin"), obj.getString("name"));
			e.setCancelMessage(formatText);
			e.cancel = true;
			valid = false;
		}
		return valid;
	}

	// ************************************************

	protected Boolean isSync() {
		// The option variable defaults to "false". Boolean.valueOf gives true only for "true" in
		// any letter case, so any other text reads as false.
		String issyncStr = getOption().getVariableValue("issync", "false");
		return Boolean.valueOf(issyncStr);
	}

	private void syncProjectBill(BeginOperationTransactionArgs e) {
	}

	/**
	 * 有上级项目时将上级项目设为非叶节点；无上级项目或上级项目不存在时，没有子项目的当前项目设为叶节点
	 * 
	 * @param obj
	 */
	private void updateParentPro(DynamicObject obj) {
		DynamicObject parent = (DynamicObject) obj.get("parent");
		if (parent == null) {
			// 无上级项目，当前项目没有子项目时为叶节点
			boolean isleaf = obj.getBoolean("isleaf");
			if (!isleaf && !hasChildren(obj)) {
				obj.set("isleaf", 1);
			}
			return;
		}
		Object pkValue = parent.getPkValue();
		// The parent key is parsed as a long, so a key whose text is not numeric throws
		// NumberFormatException before anything is saved.
		boolean exists = QueryServiceHelper.exists("pmpd_project", Long.parseLong(pkValue.toString()));
		if (exists) {
			DynamicObject parentPro = BusinessDataServiceHelper
					.loadSingle(pkValue, "pmpd_project");
			if (parentPro != null) {
				boolean parentIsLeaf = parentPro.getBoolean("isleaf");
				// The parent is written only when its flag actually changes, so saving another
				// child under a parent already marked non-leaf triggers no extra save.
				if (parentIsLeaf) {
					parentPro.set("isleaf", 0);

					// As on the delete path, the parent is saved separately from the current
					// operation's entities.
					SaveServiceHelper.save(new DynamicObject[] { parentPro });
				}
			}
		} else {
			// A parent reference with no stored project behind it is treated like having no
			// parent, so the current project becomes a leaf unless it has children. When the parent
			// does exist, the current project's own flag is not touched.
			boolean isleaf = obj.getBoolean("isleaf");
			if (!isleaf && !hasChildren(obj)) {
				obj.set("isleaf", 1);
			}
		}

	}

	/**
	 * 是否存在子项目；新项目尚无主键，没有子项目
	 */
	private boolean hasChildren(DynamicObject obj) {
		long pkValue = Long.parseLong(obj.getPkValue().toString());
		return pkValue != 0 && QueryServiceHelper.exists("pmpd_project", new QFilter[] { new QFilter("parent", "=", pkValue) });
	}
}
