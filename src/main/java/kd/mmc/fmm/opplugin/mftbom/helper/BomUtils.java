/*
 * Builds and caches, per thread, two values for a base-data entity: its default control-strategy
 * code and a QFilter that limits rows by creating organization under that strategy. Both caches
 * are ThreadLocal maps that are created on first use and kept until the matching remove method is
 * called. The org filter depends on the strategy string, so callers normally get the strategy
 * first and then pass it in.
 */
package kd.mmc.fmm.opplugin.mftbom.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Cache entries live as long as the thread does. On a pooled thread, later work would see earlier
 * values unless removeBomCtrlStrategyCache and removeBomOrgFilterCache are called.
 */
public class BomUtils {
	
	// 已加载的管控策略缓存
	private static final ThreadLocal<Map<String, String>> ctrlStrategyThreadLocal = new ThreadLocal<>();
	
	// 已加载的创建组织过滤器缓存
	private static final ThreadLocal<Map<String, QFilter>> orgFilterThreadLocal = new ThreadLocal<>();
	
	/**
	 * 获取基础资料默认管控策略的缓存
	 * @param entityKey 业务系统编码
	 * @return 默认管控策略
	 */
	public static String getBomCtrlStrategyCache(String entityKey) {
		Map<String, String> currentThreadLocal = ctrlStrategyThreadLocal.get();
		if (currentThreadLocal == null) {
			currentThreadLocal = new HashMap<>();
			ctrlStrategyThreadLocal.set(currentThreadLocal);
		}

		String ctrlStrategy = currentThreadLocal.get(entityKey);
		// An empty value counts as a miss, so an entity whose stored strategy is null or empty is
		// fetched again on every call instead of being served from the cache.
		if (StringUtils.isEmpty(ctrlStrategy)) {
			DynamicObject defCtrlStrDO = BaseDataServiceHelper.getDefaultCtrlStrtgy(entityKey);
			if (defCtrlStrDO == null) {
				// If the entity has no default-strategy object, the fallback is "5", the same code
				// that getBomOrgFilterCache turns into an unrestricted filter.
				ctrlStrategy = "5";
			} else {
				ctrlStrategy = DynamicObjDataUtil.getDynamicObjectStringData(defCtrlStrDO, "defaultctrlstrategy");
			}
			currentThreadLocal.put(entityKey, ctrlStrategy);
		}

		return ctrlStrategy;
	}
	
	/**
	 * 获取基础资料权限过滤器缓存
	 * @param createOrg 创建组织,不能为空
	 * @param entityKey 基础资料系统编码，不能为空
	 * @param ctrlStrategy 默认管控策略
	 * @return 组织过滤器
	 */
	public static QFilter getBomOrgFilterCache(DynamicObject createOrg, String entityKey, String ctrlStrategy) {

		Map<String, QFilter> currentThreadLocal = orgFilterThreadLocal.get();
		if (currentThreadLocal == null) {
			currentThreadLocal = new HashMap<>();
			orgFilterThreadLocal.set(currentThreadLocal);
		}

		// The cache key joins the org primary key, entity key and strategy. For example, org 100,
		// entity "x" and strategy "6" give "100_x_6", so the same org under two strategies gets
		// two entries. createOrg must not be null, and its primary key must be a Long or the casts
		// below throw.
		String cacheKey = createOrg.getPkValue() + "_" + entityKey + "_" + ctrlStrategy;
		QFilter qFilter = currentThreadLocal.get(cacheKey);
		if (qFilter == null) {
			BaseDataService baseDataService = new BaseDataService();
			// The service's cached filter for this entity and org is cleared before
			// getBaseDataFilter is called, so the filter below is rebuilt rather than read from
			// that cache.
			baseDataService.clearBaseDataFilterCache(entityKey, (Long) createOrg.getPkValue());

			// 基础资料标准范围
			QFilter baseDataCreaterOrgFilter = BaseDataServiceHelper.getBaseDataFilter(entityKey,createOrg.getLong("id"));

			// 默认按创建组织过滤
			qFilter = new QFilter(BOMConst.PROP_CREATEORG, "=", createOrg.getPkValue());
			if ("5".equals(ctrlStrategy)) {
				// The filter "1" = 1 matches every row, so strategy "5" applies no org
				// restriction.
				qFilter = new QFilter("1","=",1);
			} else if ("6".equals(ctrlStrategy)) {
				List<Long> orgs = getOrgRanges(entityKey, ctrlStrategy, (Long) createOrg.getPkValue());
				// If no subordinate orgs are found and the base-data filter is null, the default
				// createorg = own-org filter set above stays in place.
				if (orgs.isEmpty() && baseDataCreaterOrgFilter != null) {
					// 无下级组织，且基础资料有标准权限规则
					qFilter = baseDataCreaterOrgFilter;
				} else if (!orgs.isEmpty()) {
					qFilter = new QFilter(BOMConst.PROP_CREATEORG,"in", orgs);
				}
			}else if (baseDataCreaterOrgFilter !=null) {
				qFilter = baseDataCreaterOrgFilter;
			}

			currentThreadLocal.put(cacheKey, qFilter);
		}

		return qFilter;
	}
	

	/**
	 * 获取可用组织范围
	 * @param entityType
	 * @param ctrlStrategy
	 * @param parentOrgID
	 * @return
	 */
	private static List<Long> getOrgRanges(String entityType, String ctrlStrategy, Long parentOrgID) {
	    // Only strategy "6" produces orgs; every other code returns an immutable empty list.
	    if ("5".equals(ctrlStrategy)) {
	      return Collections.emptyList();
	    }
	    if ("6".equals(ctrlStrategy)) {
	      List<Long> useorgList = new ArrayList<>();
	      useorgList.add(parentOrgID);
	      DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
	      Long viewId;
	      if (ctrlView == null) {
	        // With no control view the view id falls back to 16. Note that getDynamicObjectPK
	        // returns -1 when the view has no positive key.
	        viewId = 16L;
	      } else {
	        viewId = DynamicObjDataUtil.getDynamicObjectPK(ctrlView);
	      } 
	      return OrgUnitServiceHelper.getAllSubordinateOrgs(viewId.longValue(), useorgList, true);
	    } 
	    return Collections.emptyList();
	 }
	
	/**
	 * 删除基础资料默认管控策略的缓存
	 */
	public static void removeBomCtrlStrategyCache() {
		ctrlStrategyThreadLocal.remove();
	}
	
	/**
	 * 删除基础资料权限过滤器缓存
	 */
	public static void removeBomOrgFilterCache() {
		orgFilterThreadLocal.remove();
	}

}
