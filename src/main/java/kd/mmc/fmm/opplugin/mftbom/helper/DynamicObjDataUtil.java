/*
 * Reads typed values from a DynamicObject by property key without throwing on missing input: a
 * null object or key, an absent entity type, or an undeclared property gives null, or FALSE for
 * the Boolean reader. getDynamicObjectPK normalizes primary keys to a positive Long or -1.
 */
package kd.mmc.fmm.opplugin.mftbom.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjDataUtil {
	
	/**
	 * 获取单据参数的Boolean标识
	 * @param dynObj
	 * @param param
	 * @return
	 */
	public static Boolean getDynamicObjectBooleanData(DynamicObject dynObj, String param) {
		if (dynObj == null || param == null)
			return Boolean.FALSE; 
		Object value = getDynamicObjectData(dynObj, param);
		// A null or non-Boolean value both come back as FALSE, so callers cannot tell "unset" from
		// "false".
		return (value instanceof Boolean) ? (Boolean) value : Boolean.FALSE;
	}
	
	/**
	 * 获取单据某一属性值(获取的数据类型DynamicObject)
	 * @param dynObj
	 * @param param
	 * @return
	 */
	public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject dynObj, String param) {
		if (dynObj == null || param == null)
			return null; 
		Object value = getDynamicObjectData(dynObj, param);
		return (value instanceof DynamicObject) ? (DynamicObject)value : null;
	}
	
	/**
	 * 获取单据某一属性值(获取的数据类型String)
	 * @param dynObj
	 * @param param
	 * @return
	 */
	public static String getDynamicObjectStringData(DynamicObject dynObj, String param) {
		if (dynObj == null || param == null)
			return null;
		Object value = getDynamicObjectData(dynObj, param);
		return (value == null) ? null : value.toString();
	}
	
	
	/**
	 * 获取单据某一属性值(获取数据类型Object)
	 * @param dynObj
	 * @param param
	 * @return value
	 */
	public static Object getDynamicObjectData(DynamicObject dynObj, String param) {
		if (dynObj == null || param == null)
			return null; 
		IDataEntityType det = dynObj.getDataEntityType();
		if (det == null)
			return null; 
		DataEntityPropertyCollection depc = det.getProperties();
		if (depc == null || depc.isEmpty())
			return null; 
		// Keys the entity type does not declare return null here, before dynObj.get is ever
		// reached.
		if (!depc.containsKey(param))
			return null; 
		return dynObj.get(param);
	}
	
	/**
	 * 获取单据主键
	 * @param dynObj
	 * @return
	 */
	public static Long getDynamicObjectPK(DynamicObject dynObj) {
	    Object pkObj = (dynObj == null) ? null : dynObj.getPkValue();
	    // The key is parsed from its string form, so a non-numeric key throws
	    // NumberFormatException. Any key of zero or less, and a null object or key, all return -1;
	    // for example, a key of "0" gives -1.
	    Long pk = (pkObj == null) ? -1L : Long.parseLong(pkObj.toString());
	    return (pk > 0L) ? pk : -1L;
	}

}
