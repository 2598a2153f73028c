/*
 * Stand-in for the host platform's dynamic object: a map of property values with a type named
 * after its entity. Typed getters give the platform's defaults for unset values. "x_id" reads and
 * sets the id of reference x; a set id is resolved against the stand-in's store. Another unknown
 * name is read as a dotted path through references, or as a property named in another case.
 * An unset primary key reads 0, as a new bill's does until the operation gives it one. A field
 * set to a bare id reads back through getDynamicObject as that reference.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The property values as stored, for the stand-in's own use. */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? 0L : pk;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object get(int index) {
        IDataEntityProperty p = type.getProperties().get(index);
        return get(p.getName());
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (isRefId(name)) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
        }
        return getByPathOrCase(name);
    }

    public void set(String name, Object value) {
        if (isRefId(name)) {
            String ref = name.substring(0, name.length() - 3);
            type.registerProperty(ref);
            values.put(ref, Values.isEmptyId(value) ? null : Store.reference(value));
            return;
        }
        type.registerProperty(name);
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    private boolean isRefId(String name) {
        return name.endsWith("_id") && !values.containsKey(name) && !type.getProperties().containsKey(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : Values.text(v);
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof Number && !Values.isEmptyId(v)) {
            v = Store.reference(v);
        }
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection(type.getEntryType(name), this);
            set(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** An unknown name: a dotted path through references, or a property named in another case. */
    private Object getByPathOrCase(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }
}
