/*
 * Part of the host stand-in: the in-memory store that takes the place of the platform's
 * database. It holds rows per entity; ids are unique across entities, so a reference resolves by
 * id to the stored row. Rows are stored as copies whose references keep only the id, and are
 * handed out as copies with their references resolved. The pmts_task_pre bills' sourceentryentity
 * rows are kept in the SQL table t_pmts_task_resourceentry as well, as on the host: a save writes
 * them there, and the bills read them back from it after every SQL write. Deleting a bill deletes
 * its rows (fid) from the entry tables (t_pmts_pre_task, t_pmts_post_task and that one).
 */
package host;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;

public final class Store {

    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static State state = new State();

    /** The entry whose rows the host keeps in an SQL table ("fid" the bill, "fentryid" the row, "f" + each field). */
    private static final String ENTRY_TABLE = "t_pmts_task_resourceentry";
    private static final String ENTRY_BILL = "pmts_task_pre";
    private static final String ENTRY = "sourceentryentity";

    /** The runner's parameters: "app.param", "rootorg", "user" and the like. */
    public static final Map<String, Object> PARAMS = new HashMap<>();

    private static final class State {
        final Map<String, LinkedHashMap<Object, DynamicObject>> tables = new LinkedHashMap<>();
        final Map<Object, DynamicObject> byId = new HashMap<>();
        long nextId = 100000;
    }

    private Store() {
    }

    public static synchronized void clear() {
        state = new State();
        TYPES.clear();
        PARAMS.clear();
    }

    public static synchronized DynamicObjectType type(String entity) {
        return TYPES.computeIfAbsent(entity, BillEntityType::new);
    }

    public static synchronized long genId() {
        return state.nextId++;
    }

    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(state.tables.keySet());
    }

    /** Stores the row (insert or update), giving ids to it and its entry rows where they lack one. */
    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        assignIds(obj);
        DynamicObject stored = storedCopy(obj, type(entity));
        LinkedHashMap<Object, DynamicObject> table = state.tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        DynamicObject old = table.get(key(obj.getPkValue()));
        if (old != null) {
            unindex(old);
            for (Map.Entry<String, Object> e : stored.values().entrySet()) {
                old.set(e.getKey(), e.getValue());
            }
            stored = old;
        }
        table.put(key(stored.getPkValue()), stored);
        index(stored);
        markFromDatabase(obj);
        if (ENTRY_BILL.equals(entity)) {
            writeEntryTable(stored);
        }
    }

    /** Writes the bill's rows of that entry into their table (other rows of the bill there stay), then reads it back. */
    private static void writeEntryTable(DynamicObject bill) {
        java.util.Set<String> columns = Sql.columns(ENTRY_TABLE);
        Object rows = bill.values().get(ENTRY);
        for (DynamicObject row : rows == null ? new ArrayList<DynamicObject>() : (DynamicObjectCollection) rows) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("fid", bill.getPkValue());
            row.values().forEach((k, v) -> {
                String column = "id".equals(k) ? "fentryid" : "f" + k.toLowerCase();
                if (columns.contains(column)) {
                    r.put(column, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
            });
            Sql.insert(ENTRY_TABLE, r);
        }
        readEntryTable();
    }

    /** Sets each stored bill's rows of that entry to the rows its table holds for the bill, after the SQL wrote it. */
    public static synchronized void readEntryTable() {
        LinkedHashMap<Object, DynamicObject> bills = state.tables.getOrDefault(ENTRY_BILL, new LinkedHashMap<>());
        DynamicObjectType rowType = type(ENTRY_BILL).getEntryType(ENTRY);
        for (DynamicObject bill : bills.values()) {
            if (bill.values().containsKey(ENTRY)) {
                bill.getDynamicObjectCollection(ENTRY).forEach(Store::unindex);
                bill.set(ENTRY, new DynamicObjectCollection(rowType, bill));
            }
        }
        for (Map<String, Object> row : Sql.tables().getOrDefault(ENTRY_TABLE, new ArrayList<>())) {
            DynamicObject bill = bills.get(key(row.get("fid")));
            if (bill != null) {
                DynamicObject r = new DynamicObject(rowType);
                row.forEach((c, v) -> {
                    if (v != null && !"fid".equals(c)) {
                        r.set("fentryid".equals(c) ? "id" : c.substring(1), copyValue(v));
                    }
                });
                r.setParent(bill);
                bill.getDynamicObjectCollection(ENTRY).add(r);
                index(r);
            }
        }
    }

    public static synchronized boolean delete(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> table = state.tables.get(entity);
        DynamicObject old = table == null ? null : table.remove(key(pk));
        if (old != null) {
            unindex(old);
            // the bill's own rows in the entry tables (fid the bill) go with it
            for (String entryTable : new String[] {"t_pmts_pre_task", "t_pmts_post_task", ENTRY_TABLE}) {
                kd.bos.db.DB.execute(null, "delete from " + entryTable + " where fid = ?", new Object[] {key(pk)});
            }
        }
        return old != null;
    }

    /** Copies of the stored rows of the entity, references resolved. */
    public static synchronized List<DynamicObject> rows(String entity) {
        Map<Object, DynamicObject> cache = new HashMap<>();
        List<DynamicObject> rows = new ArrayList<>();
        LinkedHashMap<Object, DynamicObject> table = state.tables.get(entity);
        if (table != null) {
            for (DynamicObject stored : table.values()) {
                rows.add(resolve(stored.getPkValue(), cache));
            }
        }
        return rows;
    }

    /** A copy of the stored row (or entry row) with this id, or null. */
    public static synchronized DynamicObject get(Object pk) {
        return state.byId.containsKey(key(pk)) ? resolve(pk, new HashMap<>()) : null;
    }

    /** The entity whose rows hold this id, or null. */
    public static synchronized String entityOf(Object pk) {
        DynamicObject stored = state.byId.get(key(pk));
        return stored == null ? null : stored.getDataEntityType().getName();
    }

    /** The stored row with this id if there is one, else a reference that carries only the id. */
    public static synchronized DynamicObject reference(Object pk) {
        DynamicObject row = get(pk);
        if (row == null) {
            row = new DynamicObject(type("ref"));
            row.set("id", key(pk));
        }
        return row;
    }

    /** Everything the store holds, to be put back by {@link #restore} when an operation fails. */
    public static synchronized Object snapshot() {
        State copy = new State();
        copy.nextId = state.nextId;
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> t : state.tables.entrySet()) {
            LinkedHashMap<Object, DynamicObject> table = new LinkedHashMap<>();
            for (DynamicObject row : t.getValue().values()) {
                DynamicObject c = storedCopy(row, row.getDataEntityType());
                table.put(key(c.getPkValue()), c);
                indexInto(copy.byId, c);
            }
            copy.tables.put(t.getKey(), table);
        }
        return copy;
    }

    public static synchronized void restore(Object snapshot) {
        long nextId = state.nextId;
        state = (State) snapshot;
        state.nextId = Math.max(nextId, state.nextId);
    }

    /** The stored rows as they are, references holding only their id, for printing. */
    public static synchronized List<DynamicObject> storedRows(String entity) {
        LinkedHashMap<Object, DynamicObject> table = state.tables.get(entity);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    private static void assignIds(DynamicObject obj) {
        if (Values.isEmptyId(obj.getPkValue())) {
            obj.set("id", genId());
        } else if (obj.getPkValue() instanceof Number) {
            state.nextId = Math.max(state.nextId, ((Number) obj.getPkValue()).longValue() + 1);
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    private static void markFromDatabase(DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    markFromDatabase(row);
                }
            }
        }
    }

    private static void index(DynamicObject stored) {
        indexInto(state.byId, stored);
    }

    private static void indexInto(Map<Object, DynamicObject> byId, DynamicObject stored) {
        byId.put(key(stored.getPkValue()), stored);
        for (Object v : stored.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    indexInto(byId, row);
                }
            }
        }
    }

    private static void unindex(DynamicObject stored) {
        state.byId.remove(key(stored.getPkValue()));
        for (Object v : stored.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    unindex(row);
                }
            }
        }
    }

    /** A deep copy whose references keep only their id. */
    private static DynamicObject storedCopy(DynamicObject src, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectType rowType = type.getEntryType(e.getKey());
                DynamicObjectCollection c = new DynamicObjectCollection(rowType, copy);
                for (DynamicObject row : rows) {
                    DynamicObject r = storedCopy(row, rowType);
                    r.setParent(copy);
                    c.add(r);
                }
                v = c;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = new DynamicObject(type("ref"));
                ref.set("id", key(((DynamicObject) v).getPkValue()));
                v = ref;
            } else {
                v = copyValue(v);
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }

    private static Object copyValue(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof OrmLocaleValue) {
            return new OrmLocaleValue(((OrmLocaleValue) v).getLocaleValue());
        }
        return v;
    }

    private static DynamicObject resolve(Object pk, Map<Object, DynamicObject> cache) {
        Object key = key(pk);
        DynamicObject done = cache.get(key);
        if (done != null) {
            return done;
        }
        DynamicObject stored = state.byId.get(key);
        if (stored == null) {
            DynamicObject ref = new DynamicObject(type("ref"));
            ref.set("id", key);
            return ref;
        }
        return resolvedCopy(stored, cache);
    }

    private static DynamicObject resolvedCopy(DynamicObject stored, Map<Object, DynamicObject> cache) {
        DynamicObject copy = new DynamicObject(stored.getDataEntityType());
        copy.getDataEntityState().setFromDatabase(true);
        if (stored.getPkValue() != null) {
            cache.put(key(stored.getPkValue()), copy);
        }
        for (Map.Entry<String, Object> e : stored.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection c = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    DynamicObject r = resolvedCopy(row, cache);
                    r.setParent(copy);
                    c.add(r);
                }
                v = c;
            } else if (v instanceof DynamicObject) {
                v = resolve(((DynamicObject) v).getPkValue(), cache);
            } else {
                v = copyValue(v);
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }

    /** Removes the stored entry row with this id from its bill, as a delete on its entry table does. */
    public static synchronized boolean deleteEntryRow(Object pk) {
        for (LinkedHashMap<Object, DynamicObject> table : state.tables.values()) {
            for (DynamicObject row : table.values()) {
                if (removeEntryRow(row, key(pk))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean removeEntryRow(DynamicObject row, Object key) {
        for (Object v : row.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    if (key.equals(key(entry.getPkValue()))) {
                        ((DynamicObjectCollection) v).remove(entry);
                        unindex(entry);
                        return true;
                    }
                    if (removeEntryRow(entry, key)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
