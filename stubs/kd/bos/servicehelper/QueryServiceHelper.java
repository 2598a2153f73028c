/*
 * Stand-in for the host platform's query service, reading the stand-in's store (see host.Query).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Query;
import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        List<DynamicObject> rows = Query.query(entityName, selectFields, filters, orderBys, top);
        DynamicObjectType type = rows.isEmpty() ? new DynamicObjectType(entityName) : rows.get(0).getDynamicObjectType();
        return new DynamicObjectCollection(type, null, rows);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Query.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.load(entityName, filters, null).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return entityName.equals(Store.entityOf(pk));
    }

    /**
     * algoKey is ignored here; the data set is built at once from value arrays in the order of the
     * selected columns.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        List<Object[]> values = new ArrayList<>();
        List<String> columns = Query.columns(selectFields);
        for (DynamicObject row : Query.query(entityName, selectFields, filters, orderBys, -1)) {
            Object[] v = new Object[columns.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(columns.get(i));
            }
            values.add(v);
        }
        return new DataSet(columns, values);
    }
}
