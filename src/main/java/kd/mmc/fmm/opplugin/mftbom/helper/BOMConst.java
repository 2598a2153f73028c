/*
 * Collects the string keys the BOM operation plugins share: entry and entity identifiers,
 * operation codes, document property keys, tab page keys and toolbar item keys, grouped under the
 * banner comments. Every member is a public static final String set from a literal, so Java
 * inlines each value into the classes that use it, and changing a value only takes effect in
 * callers that are recompiled. BomUtils uses PROP_CREATEORG as the field name in the organization
 * filters it builds. DynamicObjDataUtil's readers take these keys as their param argument.
 */
package kd.mmc.fmm.opplugin.mftbom.helper;

/**
 * Holds only static constants and has no state or behaviour of its own. Keys are matched as exact,
 * case-sensitive strings. When DynamicObjDataUtil.getDynamicObjectData is given a key the entity
 * type does not declare, it returns null rather than throwing, so a mistyped value here shows up
 * as missing data, not as an error.
 */
public class BOMConst {

    // @Description: 标识[ACP_ENTRY]
	public static final String ACP_ENTRY = "acp_entry";
	
    // @Description: 标识[BAR_TREEMAINTAIN]
	public static final String BAR_TREEMAINTAIN = "bar_treemaintain";
	
    // @Description: 标识[FLEX_DATEENTRY]
	public static final String FLEX_DATEENTRY = "flex_dateentry";
	
    // @Description: 标识[FLEX_ENTRYCONTROL]
	public static final String FLEX_ENTRYCONTROL = "flex_entrycontrol";
	
    // @Description: 标识[FLEX_QTYENTRY]
	public static final String FLEX_QTYENTRY = "flex_qtyentry";
	
    // @Description: 标识[FLEX_SETUPENTRY]
	public static final String FLEX_SETUPENTRY = "flex_setupentry";
	
    // @Description: 标识[ACPP_DATEENTRY]
	public static final String ACPP_DATEENTRY = "acpp_dateentry";
	
    // @Description: 标识[ACPP_ENTRYCONTROL]
	public static final String ACPP_ENTRYCONTROL = "acpp_entrycontrol";
	
    // @Description: 标识[ACPP_QTYENTRY]
	public static final String ACPP_QTYENTRY = "acpp_qtyentry";
	
    // @Description: 标识[ACPP_SETUPENTRY]
	public static final String ACPP_SETUPENTRY = "acpp_setupentry";
	
	//////////////////////// 操作定义 ///////////////////////////////
	
	
	// @Description: 标识[审核]
	public static final String OPERATION_AUDIT = "audit";
	
	// @Description: 标识[复制]
	public static final String OPERATION_COPY = "copy";
	
	// @Description: 标识[替代方案]
	public static final String OPERATION_REPLACE = "replace";
	
	// @Description: 标识[新建分录]
	public static final String OPERATION_ENTRYNEW = "newentry";
	
	// @Description: 标识[新增]
	public static final String OPERATION_NEW = "new";
	
	// @Description: 标识[下一笔]
	public static final String OPERATION_NEXTENTRY = "nextentry";
	
	// @Description: 标识[上一笔]
	public static final String OPERATION_PREVENTRY = "preventry";
	
	// @Description: 标识[保存]
	public static final String OPERATION_SAVE = "save";
	
	// @Description: 标识[删除]
	public static final String OPERATION_DELETE = "delete";
	
	// @Description: 标识[提交]
	public static final String OPERATION_SUBMIT = "submit";
	
	// @Description: 标识[反审核]
	public static final String OPERATION_UNAUDIT = "unaudit";
	
	// @Description: 标识[反提交]
	public static final String OPERATION_UNSUBMIT = "unsubmit";
	
	//////////////////////// 单据属性定义 ///////////////////////////////
	
	/** 创建组织属性 */
	public static final String PROP_CREATEORG = "createorg";
	
	/**
	 * Unlike most of its neighbours it has no doc comment. BomUtils does not read its strategy
	 * through this key: it takes "defaultctrlstrategy" from the object
	 * BaseDataServiceHelper.getDefaultCtrlStrtgy returns, and only the string codes "5" and "6"
	 * get their own branches there.
	 */
	public static final String PROP_CTRLSTRATEGY = "ctrlstrategy";
	
	/** 编号属性 */
	public static final String PROP_NUMBER = "number";
	
	/** 主版本编码属性 */
	public static final String PROP_MASTERID = "masterid";
	
	/** 产品辅助属性 */
	public static final String PROP_AUXPROPERTY = "auxproperty";
	
	/** acp_copentry 副产品和联产品 */
	public static final String PROP_COPENTRY              = "copentry";
	/** 失效日期属性。副产品和联产品方案分录 */
	public static final String PROP_COPENTRYINVALIDDATE   = "copentryinvaliddate";
	/** 副产品物料属性。副产品和联产品方案分录 */
	public static final String PROP_COPENTRYMATERIAL      = "copentrymaterial";
	/** 副产品物料属性。副产品和联产品方案分录 */
	public static final String PROP_COPENTRYMATERIALID    = "copentrymaterialid";
	/** 联副产的工序属性。副产品和联产品方案分录 */
	public static final String PROP_COPENTRYOPERATION     = "copentryoperation";
	/** 副产品数量属性。副产品和联产品方案分录 */
	public static final String PROP_COPENTRYQTY           = "copentryqty";
	/** 联副产品备注属性。副产品和联产品方案分录 */
	public static final String PROP_COPENTRYREMARK        = "copentryremark";
	/** 联副产品类型属性。副产品和联产品方案分录 */
	public static final String PROP_COPENTRYTYPE          = "copentrytype";
	/** 单位属性。副产品和联产品方案分录 */
	public static final String PROP_COPENTRYUNIT          = "copentryunit";
	/** 生效日期属性。副产品和联产品方案分录 */
	public static final String PROP_COPENTRYVALIDDATE     = "copentryvaliddate";
	/** 联副产品辅助属性。副产品和联产品方案分录 */
	public static final String PROP_COPENTRYAUXPROPERTY   = "copentryauxproperty";
	/** 联副产品版本号属性。副产品和联产品方案分录 */
	public static final String PROP_COPENTRYVERSION       = "copentryversion";
	/** acp_dateentry 时间控制 */
	public static final String PROP_DATEENTRY             = "dateentry";
	/** 关联ECN日期属性。时间控制分录 */
	public static final String PROP_DATEENTRYECDATE       = "dateentryecdate";
	/** 关联ECN单号属性。时间控制分录 */
	public static final String PROP_DATEENTRYECONUMBER    = "dateentryeconumber";
	/** ECN类型属性。时间控制分录 */
	public static final String PROP_DATEENTRYECTYPE       = "dateentryectype";
	/** 变更失效日期属性。时间控制分录 */
	public static final String PROP_DATEENTRYINVALIDDATE  = "dateentryinvaliddate";
	/** 变更生效日期属性。时间控制分录 */
	public static final String PROP_DATEENTRYVALIDDATE    = "dateentryvaliddate";
	/** 新版本号属性 */
	public static final String PROP_ECNVERSION            = "ecnversion";
	/** 启用属性 */
	public static final String PROP_ENABLE                = "enable";
	/** acp_entry 物料 */
	public static final String PROP_ENTRY                 = "entry";
	/** 辅助属性。物料分录 */
	public static final String PROP_ENTRYAUXPROPERTY      = "entryauxproperty";
	/** 变更单属性。物料分录 */
	public static final String PROP_ENTRYECN              = "entryecn";
	/** 失效日期属性。物料分录 */
	public static final String PROP_ENTRYECNINVALIDDATE   = "entryecninvaliddate";
	/** 生效日期属性。物料分录 */
	public static final String PROP_ENTRYECNVALIDDATE     = "entryecnvaliddate";
	/** 定量损耗属性。物料分录 */
	public static final String PROP_ENTRYFIXSCRAP         = "entryfixscrap";
	/** 失效日期属性。物料分录 */
	public static final String PROP_ENTRYINVALIDDATE      = "entryinvaliddate";
	/** 倒冲出库属性。物料分录 */
	public static final String PROP_ENTRYISBACKFLUSH      = "entryisbackflush";
	/** 越层属性。物料分录 */
	public static final String PROP_ENTRYISJUMPLEVEL      = "entryisjumplevel";
	/** 关键物料属性。物料分录 */
	public static final String PROP_ENTRYISKEY            = "entryiskey";
	/** 替代计划属性。物料分录 */
	public static final String PROP_ENTRYISREPLACEPLANMM  = "entryisreplaceplanmm";
	/** 库存配置属性。物料分录 */
	public static final String PROP_ENTRYISSTOCKALLOC     = "entryisstockalloc";
	/** 耗用方式属性。物料分录 */
	public static final String PROP_ENTRYISSUEMODE        = "entryissuemode";
	/** 提前期属性。物料分录 */
	public static final String PROP_ENTRYLEADTIME         = "entryleadtime";
	/** 位置属性。物料分录 */
	public static final String PROP_ENTRYLOCATION         = "entrylocation";
	/** 物料属性。物料分录 */
	public static final String PROP_ENTRYMATERIAL         = "entrymaterial";
	/**
	 * Has no doc comment. The value is PROP_ENTRYMATERIAL's key with an "id" suffix, the same
	 * pattern as PROP_COPENTRYMATERIALID for the co-product entry and PROP_MATERIALID for the
	 * header material. Keep the two keys distinct when reading an entry row, because each is
	 * looked up by its exact string.
	 */
	public static final String PROP_ENTRYMATERIALID         = "entrymaterialid";
	/** 来源属性。物料分录 */
	public static final String PROP_ENTRYMATERIALATTR     = "entrymaterialattr";
	/** 型号属性。物料分录 */
	public static final String PROP_ENTRYMATERIALMODEL    = "entrymaterialmodel";
	/** 型号*属性。物料分录 */
	public static final String PROP_ENTRYMATERIALMODEL_R  = "entrymaterialmodel_r";
	/** 名称*属性。物料分录 */
	public static final String PROP_ENTRYMATERIALNAME     = "entrymaterialname";
	/** 名称属性。物料分录 */
	public static final String PROP_ENTRYMATERIALNAME_R   = "entrymaterialname_r";
	/** 消耗工序属性。物料分录 */
	public static final String PROP_ENTRYOPERATIONNUMBER  = "entryoperationnumber";
	/** 工序顺序属性。物料分录 */
	public static final String PROP_ENTRYPROCESSSEQ       = "entryprocessseq";
	/** 委外组织属性。物料分录 */
	public static final String PROP_ENTRYOUTORG           = "entryoutorg";
	/** 委外仓库属性。物料分录 */
	public static final String PROP_ENTRYOUTWAREHOUSE     = "entryoutwarehouse";
	/** 货主属性。物料分录 */
	public static final String PROP_ENTRYOWNER            = "entryowner";
	/** 货主类型属性。物料分录 */
	public static final String PROP_ENTRYOWNERTYPE        = "entryownertype";
	/** 数量属性。物料分录 */
	public static final String PROP_ENTRYQTY              = "entryqty";
	/** 比例属性。物料分录 */
	public static final String PROP_ENTRYQTYDENOMINATOR   = "entryqtydenominator";
	/** 比例属性。物料分录 */
	public static final String PROP_ENTRYQTYNUMERATOR     = "entryqtynumerator";
	/** 用量类型属性。物料分录 */
	public static final String PROP_ENTRYQTYTYPE          = "entryqtytype";
	/** 备注属性。物料分录 */
	public static final String PROP_ENTRYREMARK           = "entryremark";
	/** 替代计划号属性。物料分录 */
	public static final String PROP_ENTRYREPLACEPLAN      = "entryreplaceplan";
	/** 替代计划名称属性。物料分录 */
	public static final String PROP_ENTRYREPLACEPLANNAME  = "entryreplaceplanname";
	/** 替代计划策略属性。物料分录 */
	public static final String PROP_ENTRYREPLACEPLANSTRATEGY = "entryreplaceplanstrategy";
	/** 损耗率（%）属性。物料分录 */
	public static final String PROP_ENTRYSCRAPRATE        = "entryscraprate";
	/** 顺序号属性。物料分录 */
	public static final String PROP_ENTRYSEQ              = "entryseq";
	/** 供料方式属性。物料分录 */
	public static final String PROP_ENTRYSUPPLYMODE       = "entrysupplymode";
	/** 供应组织属性。物料分录 */
	public static final String PROP_ENTRYSUPPLYORG        = "entrysupplyorg";
	/** 供料类型属性。物料分录 */
	public static final String PROP_ENTRYSUPPLYTYPE       = "entrysupplytype";
	/** 提前期单位属性。物料分录 */
	public static final String PROP_ENTRYTIMEUNIT         = "entrytimeunit";
	/** 物料类型属性。物料分录 */
	public static final String PROP_ENTRYTYPE             = "entrytype";
	/** 计量单位属性。物料分录 */
	public static final String PROP_ENTRYUNIT             = "entryunit";
	/** 生效日期属性。物料分录 */
	public static final String PROP_ENTRYVALIDDATE        = "entryvaliddate";
	/** 版本号属性。物料分录 */
	public static final String PROP_ENTRYVERSION          = "entryversion";
	/** 损耗仓属性。物料分录 */
	public static final String PROP_ENTRYWAREHOUSE        = "entrywarehouse";
	/** acp_group 物料清单 基本信息 主组 */
	public static final String PROP_GROUP                 = "group";
	/** 是否联副产品属性。物料清单 基本信息 主组 */
	public static final String PROP_ISCOPRODUCT           = "iscoproduct";
	/** 物料属性。物料清单 基本信息 主组 */
	public static final String PROP_MATERIAL              = "material";
	/**
	 * Pairs with PROP_MATERIAL the way PROP_ENTRYMATERIALID pairs with PROP_ENTRYMATERIAL: the
	 * same base key with an "id" suffix. It has no doc comment of its own.
	 */
	public static final String PROP_MATERIALID              = "materialid";
	/** 替代号属性 */
	public static final String PROP_REPLACENO             = "replaceno";
	/**
	 * One of three undocumented keys grouped with PROP_REPLACENO. Here the constant name uses
	 * "_NUM" but the value drops the underscore and reads "replacenonum", so search for the value,
	 * not the name, when tracing where it is read.
	 */
	public static final String PROP_REPLACENO_NUM             = "replacenonum";
	/**
	 * Follows the same pattern as the line above. The constant name is PROP_REPLACENO_NAME and the
	 * string value is "replacenoname".
	 */
	public static final String PROP_REPLACENO_NAME             = "replacenoname";
	/**
	 * The constant name ends in "_ID", but the value is "newreplaceno" with no "id" suffix. This
	 * differs from the MATERIALID-style keys nearby, so the name alone does not predict the stored
	 * key.
	 */
	public static final String PROP_NEW_REPLACENO_ID          = "newreplaceno";
	
	/** acp_qtyentry 上下限控制方式 */
	public static final String PROP_QTYENTRY              = "qtyentry";
	/** 辅助属性属性。上下限控制方式分录 */
	public static final String PROP_QTYENTRYAUXPROPERTY   = "qtyentryauxproperty";
	/** 适用批量上限属性。上下限控制方式分录 */
	public static final String PROP_QTYENTRYBATCHENDQTY   = "qtyentrybatchendqty";
	/** 适用批量下限属性。上下限控制方式分录 */
	public static final String PROP_QTYENTRYBATCHSTARTQTY = "qtyentrybatchstartqty";
	/** 定量损耗属性。上下限控制方式分录 */
	public static final String PROP_QTYENTRYFIXSCRAP      = "qtyentryfixscrap";
	/** 失效日期属性。上下限控制方式分录 */
	public static final String PROP_QTYENTRYINVALIDDATE   = "qtyentryinvaliddate";
	/** 起步定量属性。上下限控制方式分录 */
	public static final String PROP_QTYENTRYISSTEPFIX     = "qtyentryisstepfix";
	/** 物料属性。上下限控制方式分录 */
	public static final String PROP_QTYENTRYMATERIAL      = "qtyentrymaterial";
	/** 比例属性。上下限控制方式分录 */
	public static final String PROP_QTYENTRYQTYDENOMINATOR = "qtyentryqtydenominator";
	/** 比例属性。上下限控制方式分录 */
	public static final String PROP_QTYENTRYQTYNUMERATOR  = "qtyentryqtynumerator";
	/** 损耗率（%）属性。上下限控制方式分录 */
	public static final String PROP_QTYENTRYSCRAPRATE     = "qtyentryscraprate";
	/** 生效日期属性。上下限控制方式分录 */
	public static final String PROP_QTYENTRYVALIDDATE     = "qtyentryvaliddate";

	/** acp_replaceentity 替代号 */
	public static final String PROP_REPLACE_ENTITY        = "replaceentity";
	/** acp_wbs WBS */
	public static final String PROP_WBS                   = "wbs";

	/** acp_setupentry 投料预设 */
	public static final String PROP_SETUPENTRY            = "setupentry";
	/** 数量属性。投料预设分录 */
	public static final String PROP_SETUPENTRYQTY         = "setupentryqty";
	/** 备注属性。投料预设分录 */
	public static final String PROP_SETUPENTRYREMARK      = "setupentryremark";
	/** 位置属性。投料预设分录 */
	public static final String PROP_SETUPENTRYSETUPLOCATION = "setupentrysetuplocation";
	/** 状态属性 */
	public static final String PROP_STATUS                = "status";
	/** 消耗类型属性 */
	public static final String PROP_TYPE                  = "type";
	/** 版本号属性 */
	public static final String PROP_VERSION               = "version";
	/** 产出系数属性 */
	public static final String PROP_YIELDRATE             = "yieldrate";
	/** 配置号属性 */
	public static final String PROP_CONFIGUREDCODE       = "configuredcode";
	/**
	 * Entry-level counterpart of PROP_CONFIGUREDCODE. It takes the "entry" prefix that the other
	 * material-entry keys in this class use, and has no doc comment.
	 */
	public static final String PROP_ENTRYCONFIGUREDCODE       = "entryconfiguredcode";
	
	
	
	//////////////////////// 页签标识 ///////////////////////////////
	
	// @Description: 标识[物料清单明细]
	public static final String TAB_ENTRY = "tab_entry";
	
	// @Description: 标识[基本信息]
	public static final String TAB_MAIN = "tab_main";
	
	// @Description: 标识[基本信息头标签]
	public static final String TABPAGE_BASEINFO = "tabpage_baseinfo";
	
	// @Description: 标识[副产品及联产品]
	public static final String TABPAGE_COPENTRY = "tabpage_copentry";
	
	// @Description: 标识[时间控制]
	public static final String TABPAGE_DATEENTRY = "tabpage_dateentry";
	
	// @Description: 标识[物料信息]
	public static final String TABPAGE_ENTRY = "tabpage_entry";
	
	// @Description: 标识[辅助信息]
	public static final String TABPAGE_ENTRYCONTROL = "tabpage_entrycontrol";
	
	// @Description: 标识[上下限控制方式]
	public static final String TABPAGE_QTYENTRY = "tabpage_qtyentry";
	
	// @Description: 标识[投料预设]
	public static final String TABPAGE_SETUPENTRY = "tabpage_setupentry";
	
	//////////////////////// 工具栏按钮标识 ///////////////////////////////
	
	// @Description: 标识[删除副产品及联产品分录]
	public static final String TBI_COPENTRYDELETE = "acptbi_copentry_delete";
	
	// @Description: 标识[新增副产品及联产品分录]
	public static final String TBI_COPENTRYNEW = "acptbi_copentry_new";
	
	// @Description: 标识[插行--副产品及联产品]
	public static final String TBI_COPENTRYINSERT = "acptbi_copentry_insert";
	
	// @Description: 标识[删除物料分录]
	public static final String TBI_ENTRYDELETE = "acptbi_entry_delete";
	
	// @Description: 标识[新增物料分录]
	public static final String TBI_ENTRYNEW = "acptbi_entry_new";
	
	// @Description: 标识[页签控制]
	public static final String TB_ENTRYCONTROL = "acptb_entrycontrol";
	
	// @Description: 标识[下一笔]
	public static final String TBI_ENTRYCONTROLNEXT = "acptbi_entrycontrol_next";
	
	// @Description: 标识[上一笔]
	public static final String TBI_ENTRYCONTROLPREV = "acptbi_entrycontrol_prev";
	/** 上下限控制方式主键属性 */
	public static final String PROP_QTYENTRYKEY      = "qtyentrykey";
	
	/** 投料预设主键属性。投料预设分录 */
	public static final String PROP_SETUPENTRYKEY    = "setupentrykey";
	
	/** 新增投料预设分录 */
	public static final String TBI_SETUPENTRY_NEW    = "acptbi_setupentry_new";
	
	/** 删除投料预设分录 */
	public static final String TBI_SETUPENTRY_DELETE = "acptbi_setupentry_delete";
	
	/** 插行投料预设分录 */
	public static final String TBI_SETUPENTRY_INSERT = "acptbi_setupentry_insert";
	
	/** 上一笔投料预设分录 */
	public static final String TBI_SETUPENTRY_PREV   = "acptbi_setupentry_prev";
	
	/** 下一笔投料预设分录 */
	public static final String TBI_SETUPENTRY_NEXT   = "acptbi_setupentry_next";
	
	/** 副产品及联产品分录新增按钮 */
	public static final String OPR_BTN_NEWCOPENTRY   = "newcopentry";
	
	/** 副产品及联产品分录插入按钮 */
	public static final String OPR_BTN_INSERTCOPENTRY   = "insertentry_cop";

	/** 副产品及联产品删除行按钮 */
	public static final String OPR_BTN_DELETECOPENTRY = "deletecopentry";
	

	
	/**
	 * The private constructor stops the class from being instantiated, so the constants are
	 * reached only as BOMConst.NAME.
	 */
	private BOMConst(){
		
	}

}
