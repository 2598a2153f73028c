/*
 * Prepares program documents in the operation's validator phase, before they are saved: every
 * document goes through ProgramePreprocessor, and documents arriving by import are also reworked
 * by beforeImport before ProgrameDataValidator is registered. For imports, rows whose replacement
 * group has no plan id get fresh ids, then output ratios still to be allocated are computed for
 * co-product and by-product rows, then BOMs are expanded into new entry rows and every row's seq
 * is rewritten. The expansion runs per document and shares instance state across its helpers: the
 * ProgramBusiness instance, the running maximum replacement group number, the set of group codes
 * in use, and a per-BOM map of renamed group codes.
 */
package kd.mmc.fmm.opplugin.program;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.business.programe.ProgramBusiness;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.fmm.common.util.ConvertUtils;
import kd.mmc.fmm.common.util.FmmProgrameHelper;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * An operation plugin that changes the documents in memory. beforeImport needs the ProgramBusiness
 * built by expand, and the replacement-group fields are reset for each document, so one instance
 * can handle a batch.
 */
public class ProgrameSaveOpPlugin extends AbstractOperationServicePlugIn {

	/** The logger. */
	private static final Log LOG = LogFactory.getLog(ProgrameSaveOpPlugin.class);

	// 值为-1表示还未处理
	private int maxReplacementGroupNo = -1;

	/**
	 * Created in expand and used by both expansion methods to call loadBom and getQtyEntry. Before
	 * expand runs it is null, so those methods must only be reached through expand.
	 */
	private ProgramBusiness business = null;

	/**
	 * 当前单据分录中所有的替换组，用于生成新的替代组编码是进行去重
	 */
	private Set<String> replacementGroupNoSet = null;

	/**
	 * Keyed by the BOM id taken from each expansion result's "id". It maps a raw replacement group
	 * code from that BOM to the code written on the new row, so rows of one BOM that share a group
	 * keep sharing it after renaming.
	 */
	private Map<Long, Map<String, String>> bomReplacementNoMap;

	/**
	 * Only delegates to the base class and adds no fields to load.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Preprocessing and the import steps run here, before the validator is added, so
		// ProgrameDataValidator sees rows that are already expanded and renumbered.
		super.onAddValidators(e);
		// 预处理
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities != null) {
			// 方案预处理
			ProgramePreprocessor programePreprocessor = new ProgramePreprocessor(dataEntities);
			programePreprocessor.processing();
			// The import flag arrives as an operation option string and defaults to "false", so a
			// missing option skips the import-only steps.
			String fromImport = operateOption.getVariableValue("importtag_of_datasource", "false");
			if (Boolean.parseBoolean(fromImport)) {
				this.beforeImport(e.getDataEntities());
			}
		}
		// 保存前校验
		e.addValidator(new ProgrameDataValidator());
	}

	/**
	 * 导入前处理
	 * @param dataEntities
	 */
	private void beforeImport(DynamicObject[] dataEntities) {
		// 1. 修复替代规划ID
		this.repairReplacementPlanId(dataEntities);
		// 2. 计算并填充待分配信息
		this.calculateUnAllocatedOutputRatio(dataEntities);
		// 3. 展开分录
		this.expand(dataEntities);

	}

	/**
	 * 修复替代规划ID
	 * @param dataEntities
	 */
	private void repairReplacementPlanId(DynamicObject[] dataEntities) {
		// One set is reused for every document and cleared at the start of each, so group codes
		// never carry over from one document to the next.
		Set<String> errorReplacementGroupNos = new HashSet<>(16);
		for (DynamicObject dataEntity : dataEntities) {
			errorReplacementGroupNos.clear();
			DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("groupentity");
			for (DynamicObject entryEntity : entryEntities) {
				String replacementGroupNo = entryEntity.getString("entryreplacegroup");
				// 分录替代组不为空
				if (StringUtils.isNotBlank(replacementGroupNo)) {
					// 获取分录替代ID
					long replacementPlanId = entryEntity.getLong("entryreplaceplan_id");
					// 分录替代ID为0, 那么给出的分录替代组就是有问题是，所以现填充为自动维护的替代规划ID
					if (replacementPlanId == 0) {
						errorReplacementGroupNos.add(replacementGroupNo);
					}
				}
			}
			// Gives each distinct broken group code its own new id. Every row carrying that code
			// gets the id, including rows that already had a nonzero plan id. For example, rows in
			// group "A" with plan ids 0 and 55 both end up with the one new id made for "A".
			if (!errorReplacementGroupNos.isEmpty()) {
				int index = 0;
				long[] ids = ID.genLongIds(errorReplacementGroupNos.size());
				// 记录替代组和规划ID的对应关系
				Map <String, Long> replacementMap = new HashMap<>(16);
				for (String errorReplacementGroupNo : errorReplacementGroupNos) {
					replacementMap.put(errorReplacementGroupNo, ids[index ++]);
				}
				DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("groupentity");
				for (DynamicObject row : rows) {
					// 替代分录组
					String replacementGroupNo = row.getString("entryreplacegroup");
					if (StringUtils.isNotBlank(replacementGroupNo)) {
						Long replacementPlanId = replacementMap.get(replacementGroupNo);
						if (replacementPlanId != null) {
							row.set("entryreplaceplan_id", replacementPlanId);
						}
					}
				}
			}
		}
	}

	/**
	 * 展开操作.
	 * @param dataEntities 批量方案数据
	 */
	private void expand(DynamicObject[] dataEntities) {
		// A new ProgramBusiness is built on every import, while materialCache lives across all
		// documents in the batch, so a material is queried at most once per batch.
		this.business = new ProgramBusiness();
		Map<Object, DynamicObject> materialCache = new HashMap<>(16);
		// 已存在的数据
		Map<Object, ProductFormulaInfo> existedDataMap = this.getExistedData(dataEntities);
		for (DynamicObject dataEntity : dataEntities) {
			long orgId = dataEntity.getLong("createorg_id");
			long expandDefId = dataEntity.getLong("expandconfig_id");
			// This collection is fetched before the first expansion, and expandBomByEntryMaterial
			// replaces its contents in place. expandBomByMaterial and repairSeq therefore see the
			// rows it added.
			DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("groupentity");
			// 初始
			this.bomReplacementNoMap = new HashMap<>(16);
			//初始化当前单据的最大替代组编码
			this.maxReplacementGroupNo = BomReplaceUtils.getMaxReplacementGroupNo(entryEntities);
			//初始化当前单据的所有替代组编码
			this.replacementGroupNoSet = BomReplaceUtils.getAllReplacementGroupNo(entryEntities);
			// 根据分录物料展开BOM
			this.expandBomByEntryMaterial(orgId, expandDefId, dataEntity, materialCache);
			// 根据单据关联展开BOM
			this.expandBomByMaterial(orgId, expandDefId, dataEntity, entryEntities, materialCache, existedDataMap);
			// 重新排序
			this.repairSeq(entryEntities);
		}

	}

	/**
	 * 计算并填充待分配信息
	 * @param dataEntities 方案数据
	 */
	private void calculateUnAllocatedOutputRatio(DynamicObject[] dataEntities) {
		//     对应关系    产出物料对应的已分配产出比 累加
		Map<DynamicObject, Map<String, BigDecimal>> aggregatedAllocatedOutputRatioMap = new HashMap<>(16);
		// The first pass sums allocated output ratios per co-product group id within each document,
		// so documents that use the same group id values keep their own totals.
		for (DynamicObject dataEntity : dataEntities) {
			//方案分录
			DynamicObjectCollection entryDataList = dataEntity.getDynamicObjectCollection("groupentity");
			for (DynamicObject entryEntity : entryDataList) {
				// 非联副产时不计算下面流程
				if (!this.isCoProductOrByProduct(entryEntity)) {
					continue;
				}
				// 联副产组ID
				String groupId = entryEntity.getString("groupid");
				// 联副产组ID为空时不计算下面流程
				if (StringUtils.isBlank(groupId)) {
					continue;
				}
				// 已分配产出比
				BigDecimal allocatedOutputRatio = entryEntity.getBigDecimal("assignentryprorate");
				// 累加
				aggregatedAllocatedOutputRatioMap.computeIfAbsent(dataEntity, k -> new HashMap<>(16)).merge(groupId, allocatedOutputRatio, BigDecimal::add);
			}
		}
		//重新遍历计算并填充待分配信息
		for (DynamicObject dataEntity : dataEntities) {
			//方案分录
			DynamicObjectCollection entryDataList = dataEntity.getDynamicObjectCollection("groupentity");
			// The second pass sets, for each co-product or by-product row, the unallocated ratio
			// as its output ratio minus the group total, floored at zero. Rows with a process
			// entry id get zero. For example, if rows in group G have allocated ratios 30 and 20
			// and a row's entryprorate is 100, that row gets 100 − 50 = 50. With entryprorate 40
			// it would be −10, which becomes 0.
			for (DynamicObject entryEntity : entryDataList) {
				// 非联副产时不计算下面流程
				if (!this.isCoProductOrByProduct(entryEntity)) {
					continue;
				}
				// 联副产组ID
				String groupId = entryEntity.getString("groupid");
				// 已分配产出比
				Map<String, BigDecimal> allocatedOutputsMap = aggregatedAllocatedOutputRatioMap.getOrDefault(dataEntity, Collections.emptyMap());
				// 获取groupId对应的已分配产出比
				BigDecimal allocatedOutputRatio = allocatedOutputsMap.get(groupId);
				// 如果当前组ID下不能计算已分配总和
				if (allocatedOutputRatio == null) {
					continue;
				}
				// 计算待分配产出比
				BigDecimal outputRatio = entryEntity.getBigDecimal("entryprorate");
				// 待分配产出比
				BigDecimal unAllocatedOutputRatio = outputRatio.subtract(allocatedOutputRatio);
				if(unAllocatedOutputRatio.compareTo(BigDecimal.ZERO) < 0 ){
					unAllocatedOutputRatio = BigDecimal.ZERO;
				}
				// 联副产工序ID
				String processEntryId = entryEntity.getString("proentryid");
				if (StringUtils.isBlank(processEntryId)) {
					entryEntity.set("unassignentryprorate", unAllocatedOutputRatio);
				} else {
					entryEntity.set("unassignentryprorate", BigDecimal.ZERO);
				}
			}
		}
	}
	/**
	 * 是否为联副产
	 * @param entryEntity
	 * @return
	 */
	private boolean isCoProductOrByProduct(DynamicObject entryEntity) {
		// Whether a row is a co-product or by-product is decided by BomReplaceUtils from the row's
		// prodtype.
		String productType = entryEntity.getString("prodtype");
		return BomReplaceUtils.isCoProductOrByProduct(productType);
	}
	/**
	 * 获取已存在的数据.
	 * @param dataEntities 业务实体
	 * @return 已存在的数据
	 */
	private Map<Object, ProductFormulaInfo> getExistedData(DynamicObject[] dataEntities) {
		//pk map用于更新或新增
		Object[] ids = Arrays.stream(dataEntities).filter(dataEntity -> dataEntity.getDataEntityState().getFromDatabase())
				.map(DataEntityBase::getPkValue)
				.toArray();
		// Only documents loaded from the database can have stored values. For a batch of new
		// documents the query is skipped and the empty map makes isChange report a change for
		// every document.
		if (ids.length == 0) {
			return Collections.emptyMap();
		}
		Map<Object, ProductFormulaInfo> productFormulaInfoMap = new HashMap<>(16);
		QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids)};
		// The column order must match the ProductFormulaInfo constructor: id is the key, and then
		// createorg, bom, material, expandconfig, version and auxpro follow in constructor order.
		// The DataSet is closed by try-with-resources.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				this.getClass().getSimpleName(),
				"fmm_programe",
				"id, createorg, bom, material, expandconfig, version, auxpro",
				filters, null)) {
			for (Row row : dataSet) {
				productFormulaInfoMap.put(row.get(0), new ProductFormulaInfo(row.getLong(1),
						row.getLong(2),
						row.getLong(3),
						row.getLong(4),
						row.getLong(5),
						row.getLong(6)));
			}
		}
		return productFormulaInfoMap;
	}

	/**
	 * Rewrites seq as the 1-based position of each row, so rows inserted or removed during
	 * expansion leave no gaps or duplicates.
	 */
	private void repairSeq(DynamicObjectCollection entryEntities) {
		int i = 0;
		for (int size = entryEntities.size(); i < size;) {
			DynamicObject entryEntity = entryEntities.get(i);
			i++;
			entryEntity.set("seq", i);
		}
	}

	/**
	 * 根据分录物料展开BOM
	 * @param orgId 组织
	 * @param expandDefId 展开配置方案ID
	 * @param dataEntity  批量方案数据
	 * @param materialCache 物料缓存
	 */
	private void expandBomByEntryMaterial(long orgId, long expandDefId, DynamicObject dataEntity, Map<Object, DynamicObject> materialCache) {
		// Builds a new ordered list rather than inserting into the collection being iterated. Each
		// original row is followed directly by the child rows expanded from it, and those children
		// are not expanded again in this pass.
		List<DynamicObject> newEntryEntities = new ArrayList<>(10);
		DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("groupentity");
		DynamicObjectType dynamicObjectType = entryEntities.getDynamicObjectType();
		for (DynamicObject entryEntity : entryEntities) {
			newEntryEntities.add(entryEntity);
			// Rows loaded from the database are kept but never re-expanded. Only new rows can
			// produce "C" child rows here.
			if (entryEntity.getDataEntityState().getFromDatabase()) {
				continue;
			}
			if (entryEntity.getBoolean("entryisjumplevel") || MaterialAttrEnum.PHANTOMPART.getValue().equals(entryEntity.getString("entrymaterialattr"))) {
				long versionId = entryEntity.getLong("entryversion_id");
				long materialId = entryEntity.getLong("entrymaterial_id");
				long auxiliaryPropId = entryEntity.getLong("entryauxproperty_id");
				BigDecimal numerator = entryEntity.getBigDecimal("entryqtynumerator");
				BigDecimal denominator = entryEntity.getBigDecimal("entryqtydenominator");
				// The BOM is loaded for the row's own quantity, numerator divided by denominator
				// through MMCUtils.divide, with no fixed BOM id (0L).
				BigDecimal qty = MMCUtils.divide(numerator, denominator);
				JSONArray result = this.business.loadBom(orgId, materialId, versionId, expandDefId, auxiliaryPropId, qty, 0L);
                if (result == null || result.isEmpty()) {
                    continue;
                }
				String groupEntryId = FmmProgrameHelper.getCGroupId(entryEntity);
				this.addEntryByExpandResult("C", groupEntryId, materialCache, result, dynamicObjectType, newEntryEntities);
			}
		}
		// The collection's contents are swapped for the rebuilt list, which puts the child rows in
		// their place.
		entryEntities.clear();
		entryEntities.addAll(newEntryEntities);
	}

	/**
	 * 根据单据关联展开BOM
	 * @param orgId 组织
	 * @param expandDefId 展开配置方案ID
	 * @param dataEntity  单据数据
	 * @param entryEntities 分录数据
	 * @param materialCache 物料缓存
	 * @param existedDataMap 已存在数据
	 */
	private void expandBomByMaterial(long orgId, long expandDefId, DynamicObject dataEntity, DynamicObjectCollection entryEntities, Map<Object, DynamicObject> materialCache, Map<Object, ProductFormulaInfo> existedDataMap) {
		// Rows built from the header's material BOM are tagged "B", which lets a later save remove
		// and rebuild exactly those rows.
		String sourceType = "B";
		if (dataEntity.getDataEntityState().getFromDatabase()) {
			ProductFormulaInfo productFormulaInfo = existedDataMap.get(dataEntity.getPkValue());
			// 若数据没有发生变更，那么不需要往下处理
			if (!this.isChange(dataEntity, productFormulaInfo)) {
				return;
			}
			this.deleteEntryRowBySourceType(sourceType, entryEntities);
		}
		long bomId = dataEntity.getLong("bom_id");
		long materialId = dataEntity.getLong("material_id");
		long auxiliaryPropId = dataEntity.getLong("auxpro_id");
		// The header BOM id is passed with version 0 and quantity ONE. The id of the first result
		// element is then written back as the header BOM.
		JSONArray result = this.business.loadBom(orgId, materialId, 0L, expandDefId, auxiliaryPropId, BigDecimal.ONE, bomId);
		if (result != null && !result.isEmpty()) {
			dataEntity.set("bom_id", result.getJSONObject(0).getLongValue("id"));
		} else {
			// An empty expansion clears the header BOM and adds no rows. On a changed stored
			// document the old "B" rows were already removed above.
			dataEntity.set("bom_id", null);
			return;
		}
		DynamicObjectType dynamicObjectType = entryEntities.getDynamicObjectType();
		this.addEntryByExpandResult(sourceType, null, materialCache, result, dynamicObjectType, entryEntities);
	}

	/**
	 * 判断是否产生变动.
	 * @param dataEntity 单据方案数据
	 * @param productFormulaInfo 已存在的数据
	 * @return 是否发生变化
	 */
	private boolean isChange(DynamicObject dataEntity, ProductFormulaInfo productFormulaInfo) {
				// Returns true as soon as any one of the six header ids differs from its stored
				// value. The checks stop at the first difference.
				return productFormulaInfo == null ||
						this.compareId(dataEntity, productFormulaInfo, "bom_id", ProductFormulaInfo::getBomId) ||
						this.compareId(dataEntity, productFormulaInfo, "material_id", ProductFormulaInfo::getMaterialId) ||
						this.compareId(dataEntity, productFormulaInfo, "expandconfig_id", ProductFormulaInfo::getExpandConfigId
						) ||
						this.compareId(dataEntity, productFormulaInfo, "version_id", ProductFormulaInfo::getVersionId) ||
						this.compareId(dataEntity, productFormulaInfo, "auxpro_id", ProductFormulaInfo::getAuxAttrId) ||
						this.compareId(dataEntity, productFormulaInfo, "createorg_id", ProductFormulaInfo::getOrgId);
	}

	/**
	 * 对比id.
	 * @param dataEntity         单据方案数据 {@link kd.bos.dataentity.entity.DynamicObject}
	 * @param productFormulaInfo 已存在的方案数据 {@link ProductFormulaInfo}
	 * @param key                对比字段
	 * @param function           key映射的方法
	 * @return 不相等为true, 否则为false
	 */
	private boolean compareId(DynamicObject dataEntity, ProductFormulaInfo productFormulaInfo, String key, Function<ProductFormulaInfo, Long> function){
		// 从数据库取出的记录，直接与方案一一对比
		return dataEntity.getLong(key) != function.apply(productFormulaInfo);
	}

	private void deleteEntryRowBySourceType(String sourceType, DynamicObjectCollection entryEntities) {
		entryEntities.removeIf(entryEntity -> sourceType.equals(entryEntity.getString("createtype")));
	}

	/**
	 * Works for both source types. For "C", entryEntities is the list being rebuilt, so new rows
	 * land right after their parent. For "B", it is the entry collection itself, so new rows are
	 * appended at the end.
	 */
	private void addEntryByExpandResult(String sourceType, String groupEntryId, Map<Object, DynamicObject> materialCache, JSONArray result, DynamicObjectType dynamicObjectType, List<DynamicObject> entryEntities) {
		// The material cache is filled before the loop, so the per-row lookups below need no
		// further queries.
		this.addMaterialCache(materialCache, result);
		Map<Long, Set<JSONObject>> qtyMap = this.business.getQtyEntry(result);
		Set<String> jumpEntryIdSet = FmmProgrameHelper.getJumpEntry(result);
		Map<Object, DynamicObject> bomEntryCache = FmmProgrameHelper.getBomEntryMap(result);
		for (int i = 0, size = result.size(); i < size; i++) {
			JSONObject data = result.getJSONObject(i);
			Object childMaterialId = data.get("entrymaterialId");
			DynamicObject material = materialCache.get(childMaterialId);
			// Result rows whose material or BOM entry cannot be resolved are logged and skipped,
			// so the output may have fewer rows than the result.
			if (material == null) {
				LOG.warn("[ProgrameSaveOpPlugin#addEntryByExpandResult] material is null. materialId: {}", childMaterialId);
				continue;
			}
			Object bomEntryId = data.get("entry_Id");
			DynamicObject bomEntry = bomEntryCache.get(bomEntryId);
			if (bomEntry == null) {
				LOG.warn("[ProgrameSaveOpPlugin#addEntryByExpandResult] bomEntry is null. bomEntryId: {}", bomEntryId);
				continue;
			}
			// A new row is filled before it is added. Because of this, getParentMaterialSeq never
			// finds the row it is filling.
			DynamicObject entryEntity = (DynamicObject) dynamicObjectType.createInstance();
			this.setEntryValue(data, entryEntity, entryEntities, groupEntryId, material,
					bomEntryId, sourceType, qtyMap, jumpEntryIdSet);
			entryEntities.add(entryEntity);
		}

	}

			/**
			 * Copies one expansion result into a new row. It keeps the replacement-group renaming
			 * state up to date and fills the stage sub-entries through setSubEntryValue.
			 */
			private void setEntryValue(JSONObject data, DynamicObject entryEntity, List <DynamicObject > entryEntities, String groupEntryId, DynamicObject material, Object bomEntryId, String sourceType, Map<Long, Set<JSONObject>> qtyMap, Set<String> jumpEntryIdSet) {
				//物料
				entryEntity.set("entrymaterial", material);
				//物料描述
				entryEntity.set("entrydesc", material.getString("name"));
				//变体
				entryEntity.set("entryauxproperty_id", data.get("entryauxproperty"));
				//版本
				entryEntity.set("entryversion_id", data.get("entryversion"));
				//物料属性
				entryEntity.set("entrymaterialattr", data.get("entrymaterialattr"));
				//单位
				entryEntity.set("entryunit_id", data.get("entryunit"));
				//用量类型
				entryEntity.set("entryqtytype", data.get("entryqtytype"));
				//生效日期
				entryEntity.set("entryvaliddate", data.get("entryvaliddate"));
				//失效日期
				entryEntity.set("entryinvaliddate", data.get("entryinvaliddate"));
				//产出比
				entryEntity.set("entryprorate", data.get("outputpercent"));
				//跨阶层
				entryEntity.set("entryisjumplevel", data.get("entryisjumplevel"));
				// A new row starts with its whole output ratio unallocated. These rows are created
				// after calculateUnAllocatedOutputRatio has run, so that method does not change
				// them.
				entryEntity.set("unassignentryprorate", data.get("outputpercent"));
				//所属父物料ID
				entryEntity.set("parentmat_id", data.get("materialId"));
				//发料模式
				entryEntity.set("entryissuemode", data.get("entryissuemode"));
				entryEntity.set("entryisbackflush", data.get("entryisbackflush"));
				entryEntity.set("entrysupplyorg_id", data.get("entrysupplyorg"));
				//父行号
				int parentMaterialSeq = this.getParentMaterialSeq(sourceType, entryEntities, data.getLongValue("materialId"));
				entryEntity.set("parentmatno", parentMaterialSeq);
				//来源
				entryEntity.set("createtype", sourceType);
				//子项单据ID
				entryEntity.set("childbom_id", data.get("id"));
				entryEntity.set("bomentryid", bomEntryId);

				// The quantity numerator comes from FmmProgrameHelper.getNewFz, not straight from
				// the data. The allocation numerator copies it, while the quantity numerator
				// starts at zero over the same denominator.
				BigDecimal numerator = FmmProgrameHelper.getNewFz(data);
				entryEntity.set("entryqtynumerator", numerator);
				entryEntity.set("entryqtydenominator", data.getBigDecimal("entryqtydenominator"));
				// 数量默认值(待分配分子=用量分子，分母为用量的分母，数量分子=0)
				entryEntity.set("assignnumerator", numerator);
				entryEntity.set("assigndenominator", data.getBigDecimal("entryqtydenominator"));
				entryEntity.set("qtynumerator", BigDecimal.ZERO);
				entryEntity.set("qtydenominator", data.getBigDecimal("entryqtydenominator"));
				entryEntity.set("fixscrap", data.get("entryfixscrap"));
				// The amount still to be assigned starts equal to the fixed scrap.
				entryEntity.set("tobeassignrate", data.get("entryfixscrap"));
				entryEntity.set("scraprate", data.get("entryscraprate"));
				entryEntity.set("entryreplaceplan_id", data.get("entryreplaceplan"));
				// 分录替代组（不直接赋值,需要重新计算）
					//初始化替代组编码-传递新值
				Long bomId = ConvertUtils.toLong(data.get("id"));
				// A blank raw group code is written unchanged. Otherwise the code is looked up per
				// BOM, so all rows of one BOM that share a raw code get the same result.
				String rawReplacementGroupNo = ConvertUtils.toString(data.get("entryreplacegroup"));
				String replacementGroupNo = rawReplacementGroupNo;
				if(StringUtils.isNotBlank(rawReplacementGroupNo)){
					Map<String, String> replacementNoMap = this.bomReplacementNoMap.computeIfAbsent(bomId, k -> new HashMap<>(16));
					replacementGroupNo = replacementNoMap.get(rawReplacementGroupNo);
					if (replacementGroupNo == null) {
						// A raw code already in use in the document is replaced by
						// maxReplacementGroupNo + 1, converted by transformReplacementNo. An
						// unused code is kept. Each result is recorded in the set, so another BOM
						// with the same raw code gets renamed. For example, with a maximum of 3,
						// BOM X's raw "1" (already in use) becomes the code for 4, a second "1"
						// row of X reuses it, and BOM Y's "1" becomes the code for 5.
						if (this.replacementGroupNoSet.contains(rawReplacementGroupNo)) {
							//重新生成替代组编码，以最大值基础上加1
							this.maxReplacementGroupNo++;
							replacementGroupNo = BomReplaceUtils.transformReplacementNo(this.maxReplacementGroupNo);
						} else {
							replacementGroupNo = rawReplacementGroupNo;
						}
						replacementNoMap.put(rawReplacementGroupNo, replacementGroupNo);
						this.replacementGroupNoSet.add(replacementGroupNo);
					}
				}
				entryEntity.set("entryreplacegroup", replacementGroupNo);
				entryEntity.set("entryisreplaceplanmm", data.get("entryisreplaceplanmm"));
				entryEntity.set("entryisreplace", data.get("entryisreplace"));
				entryEntity.set("reppriority", data.get("reppriority"));
				entryEntity.set("entryreplacestra", data.get("entryreplacestra"));
				entryEntity.set("entryreplacemethod", data.get("entryreplacemethod"));
				entryEntity.set("entryrepbynum", data.get("entryrepbynum"));
				entryEntity.set("entrygrouprepclass", data.get("entrygrouprepclass"));
				entryEntity.set("entrykittingrepclass", data.get("entrykittingrepclass"));
				entryEntity.set("entryreplaceratio", data.getBigDecimal("entryreplaceratio"));
				entryEntity.set("entrybyratio", data.get("entrybyratio"));
				entryEntity.set("entryowner", data.get("entryowner"));
				//仓库分配
				entryEntity.set("entryisstockalloc", data.get("entryisstockalloc"));
				entryEntity.set("entrywarehouse_id", data.get("entrywarehouse"));
				entryEntity.set("entrylocation_id", data.get("entrylocation"));
				entryEntity.set("entryoutorg_id", data.get("entryoutorg"));
				entryEntity.set("entryoutwarehouse_id", data.get("entryoutwarehouse"));
				entryEntity.set("entryoutlocation_id", data.get("entryoutlocation"));
				// setCpGroupId is always called for its effect on the row. Its return value is
				// used as sourceid only when no parent group entry id was given, which is the "B"
				// case.
				String sourceId = FmmProgrameHelper.setCpGroupId(entryEntity, data, jumpEntryIdSet, groupEntryId);
				if (groupEntryId != null) {
					entryEntity.set("sourceid", groupEntryId);
				} else {
					entryEntity.set("sourceid", sourceId);
				}
				this.setEntryValueByProductionType(data, entryEntity);
				this.setSubEntryValue(data, entryEntity, bomEntryId, qtyMap);
			}

	private int getParentMaterialSeq(String sourceType, List<DynamicObject> entryEntities, long materialId) {
		// "B" rows come from the header BOM and never record a parent row.
		if ("B".equals(sourceType)) {
			return 0;
		}
		// Returns the 1-based position of the first row so far whose material equals the result's
		// parent material, or 0 when none matches. For example, a match at index 2 returns 3.
		for (int i = 0, size = entryEntities.size(); i < size; i++) {
			DynamicObject entryEntity = entryEntities.get(i);
			if (materialId == entryEntity.getLong("entrymaterial_id")) {
				return i + 1;
			}
		}
		return 0;
	}

	private void setSubEntryValue(JSONObject data, DynamicObject entryEntity, Object bomEntryId, Map<Long, Set<JSONObject>> qtyMap) {
		BigDecimal parentCount = data.getBigDecimal("pcommonused");
		// pcommonused is passed to the helper along with the quantity entries found for this BOM
		// entry id, so that the helper can add the row's stage entries.
		FmmProgrameHelper.addStageEntry(qtyMap, ConvertUtils.toLong(bomEntryId), entryEntity, parentCount);
	}

	private void setEntryValueByProductionType(JSONObject data, DynamicObject entryEntity) {
		String productionType = data.getString("copentrytype");
		// Co-products and by-products are set as invest product "B" with an organization owner
		// type. They differ only in prodtype. Every other type becomes invest product "A" and
		// takes its owner type from the data.
		if ("10720".equals(productionType)){
			// 联产品
			entryEntity.set("investproduct","B");
			entryEntity.set("entryownertype","bos_org");
			entryEntity.set("prodtype","A");
		}else if("10730".equals(productionType)){
			// 副产品
			entryEntity.set("investproduct","B");
			entryEntity.set("entryownertype","bos_org");
			entryEntity.set("prodtype","B");
		}else{
			entryEntity.set("investproduct","A");
			entryEntity.set("entryownertype", data.get("entryownertype"));
			entryEntity.set("prodtype","D");
		}
	}

	private void addMaterialCache(Map<Object, DynamicObject> materialCache, JSONArray result) {
		// Gathers the child material ids, drops those already cached, and queries the rest in one
		// call. When everything is cached, no query is made.
		Set<Object> materialIds = new HashSet<>(16);
		for (int i = 0, size = result.size(); i < size; i++) {
			JSONObject data = result.getJSONObject(i);
			materialIds.add(data.getLong("entrymaterialId"));
		}
		materialIds.removeAll(materialCache.keySet());
		if (!materialIds.isEmpty()) {
			materialCache.putAll(MaterialQueryHelper.getDataCacheBySet(materialIds));
		}
	}

	/**
	 * An immutable snapshot of a stored document's header ids, read by getExistedData and compared
	 * field by field in isChange.
	 */
	private static class ProductFormulaInfo {
		private final long orgId;
		private final long bomId;
		private final long materialId;
		private final long expandConfigId;
		private final long versionId;
		private final long auxAttrId;

		public ProductFormulaInfo(long orgId, long bomId, long materialId, long expandConfigId, long versionId, long auxAttrId) {
			this.orgId = orgId;
			this.bomId = bomId;
			this.materialId = materialId;
			this.expandConfigId = expandConfigId;
			this.versionId = versionId;
			this.auxAttrId = auxAttrId;
		}

		public long getOrgId() {
			return orgId;
		}

		public long getBomId() {
			return bomId;
		}

		public long getMaterialId() {
			return materialId;
		}

		public long getExpandConfigId() {
			return expandConfigId;
		}

		public long getVersionId() {
			return versionId;
		}

		public long getAuxAttrId() {
			return auxAttrId;
		}
	}
}
