/*
 * Stand-in for the host platform's business data service: loads whole rows from the stand-in's
 * store (a superset of any selected fields), with references resolved.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.type(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        // selectProperties is ignored here and whole stored rows come back, while the platform
        // loads only the selected properties.
        return Query.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = loadSingle(pk, type.getName());
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return entityName.equals(Store.entityOf(pk)) ? Store.get(pk) : null;
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Query.load(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        // No cache is kept here: each call reads the store just as loadSingle does.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : Query.load(entityName, filters, null)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    /** Resolves the references of the objects (and of their entry rows) against the store. */
    public static void loadRefence(Object[] dataEntities, kd.bos.dataentity.metadata.IDataEntityType type) {
        for (Object obj : dataEntities) {
            for (java.util.Map.Entry<String, Object> e : ((DynamicObject) obj).values().entrySet()) {
                if (e.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                    loadRefence(((List<?>) e.getValue()).toArray(), type);
                } else if (e.getValue() instanceof DynamicObject) {
                    e.setValue(Store.reference(((DynamicObject) e.getValue()).getPkValue()));
                }
            }
        }
    }
}
