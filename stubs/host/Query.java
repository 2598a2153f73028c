/*
 * Part of the host stand-in: reads the store the way the platform's query service does. Select
 * lists take dotted paths through references and entries, with "as" aliases; selecting an entry
 * field gives one result row per entry row; filters are QFilters; order-by is honoured.
 */
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Every public read goes over Store.rows of the entity, in three steps. load keeps whole rows.
 * query first expands each row into one context for each combination of the entry rows named by
 * the selected paths, shortest entry prefix first; an entry with no rows still gives one context
 * holding null. It then tests the filters against each context, sorts, and copies only the first
 * value of each path into a flat row keyed by alias. References become Store keys, multilingual
 * texts their locale value, and entry collections null. A negative top means no limit.
 */
public final class Query {

    private Query() {
    }

    /** The values found at a dotted path; entry rows fixed in ctx (by path prefix) are used as they are. */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> ctx) {
        Object start = row;
        String rest = path.trim();
        String best = null;
        for (String prefix : ctx.keySet()) {
            if (rest.startsWith(prefix + ".") && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        if (best != null) {
            start = ctx.get(best);
            rest = rest.substring(best.length() + 1);
        }
        List<Object> cur = new ArrayList<>();
        cur.add(start);
        for (String seg : rest.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (o instanceof DynamicObjectCollection) {
                    for (DynamicObject r : (DynamicObjectCollection) o) {
                        next.add(r.get(seg));
                    }
                } else if (o instanceof DynamicObject) {
                    next.add(((DynamicObject) o).get(seg));
                } else {
                    next.add(null);
                }
            }
            cur = next;
        }
        List<Object> out = new ArrayList<>();
        for (Object o : cur) {
            if (o instanceof DynamicObjectCollection) {
                out.addAll((DynamicObjectCollection) o);
            } else {
                out.add(o);
            }
        }
        return out;
    }

    public static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whole rows of the entity that pass the filters, in the given order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : Store.rows(entity)) {
            if (matches(row, filters, new HashMap<>())) {
                out.add(row);
            }
        }
        out.sort(order(orderBy, r -> r, r -> new HashMap<>()));
        return out;
    }

    /** Flat result rows: one per row (or entry row, when entry fields are selected), keyed by alias. */
    public static List<DynamicObject> query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = parseSelect(select);
        List<String> paths = new ArrayList<>();
        for (String[] f : fields) {
            paths.add(f[0]);
        }
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject row : Store.rows(entity)) {
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            expand(row, entryPrefixes(row, paths), 0, new HashMap<>(), contexts);
            for (Map<String, DynamicObject> ctx : contexts) {
                if (matches(row, filters, ctx)) {
                    hits.add(new Object[]{row, ctx});
                }
            }
        }
        hits.sort(order(orderBy, h -> (DynamicObject) h[0], Query::ctxOf));
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String[] f : fields) {
            type.registerProperty(f[1]);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Object[] hit : hits) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(type);
            for (String[] f : fields) {
                List<Object> vals = values((DynamicObject) hit[0], f[0], ctxOf(hit));
                flat.set(f[1], flatValue(vals.isEmpty() ? null : vals.get(0)));
            }
            out.add(flat);
        }
        return out;
    }

    /** The field names of a select list, by alias. */
    public static List<String> columns(String select) {
        List<String> names = new ArrayList<>();
        for (String[] f : parseSelect(select)) {
            names.add(f[1]);
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> ctxOf(Object[] hit) {
        return (Map<String, DynamicObject>) hit[1];
    }

    private static Object flatValue(Object v) {
        if (v instanceof DynamicObject) {
            return Store.key(((DynamicObject) v).getPkValue());
        }
        if (v instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) v).getLocaleValue();
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    private static List<String[]> parseSelect(String select) {
        List<String[]> fields = new ArrayList<>();
        for (String part : select.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String[] pa = p.split("(?i)\\s+as\\s+|\\s+");
            fields.add(new String[]{pa[0].trim(), (pa.length > 1 ? pa[1] : pa[0]).trim()});
        }
        return fields;
    }

    private static List<String> entryPrefixes(DynamicObject row, Collection<String> paths) {
        Set<String> prefixes = new LinkedHashSet<>();
        for (String path : paths) {
            String[] segs = path.split("\\.");
            DynamicObject cur = row;
            String prefix = "";
            for (int i = 0; i < segs.length - 1 && cur != null; i++) {
                Object v = cur.get(segs[i]);
                prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
                if (!(v instanceof DynamicObjectCollection)) {
                    break;
                }
                prefixes.add(prefix);
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                cur = rows.isEmpty() ? null : rows.get(0);
            }
        }
        List<String> sorted = new ArrayList<>(prefixes);
        sorted.sort(Comparator.comparingInt(String::length));
        return sorted;
    }

    private static void expand(DynamicObject row, List<String> prefixes, int i, Map<String, DynamicObject> ctx,
            List<Map<String, DynamicObject>> out) {
        if (i == prefixes.size()) {
            out.add(new HashMap<>(ctx));
            return;
        }
        String prefix = prefixes.get(i);
        List<DynamicObject> rows = new ArrayList<>();
        for (Object v : values(row, prefix, ctx)) {
            if (v instanceof DynamicObject) {
                rows.add((DynamicObject) v);
            }
        }
        if (rows.isEmpty()) {
            rows.add(null);
        }
        for (DynamicObject r : rows) {
            ctx.put(prefix, r);
            expand(row, prefixes, i + 1, ctx, out);
        }
        ctx.remove(prefix);
    }

    private static <T> Comparator<T> order(String orderBy, java.util.function.Function<T, DynamicObject> row,
            java.util.function.Function<T, Map<String, DynamicObject>> ctx) {
        Comparator<T> cmp = (a, b) -> 0;
        if (orderBy == null) {
            return cmp;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<T> one = (a, b) -> Values.compare(first(values(row.apply(a), words[0], ctx.apply(a))),
                    first(values(row.apply(b), words[0], ctx.apply(b))));
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        return cmp;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }
}
