/*
 * Stand-in for the host platform's query filter: a property path, a compare operator and a value,
 * joined to further filters with and/or (AND binds tighter than OR, as in SQL). Operators: =, !=,
 * <>, >, >=, <, <=, in, not in, like, is null, is not null. A path through an entry matches when
 * any entry row matches.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.Query;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the row passes; entry rows fixed in ctx (by path prefix) are tested as they are. */
    public boolean test(DynamicObject row, Map<String, DynamicObject> ctx) {
        // Filters are tested in memory against the row, not turned into SQL as the platform's
        // filter is; and-ed filters form a group and groups are or-ed, so a.and(b).or(c) gives (a
        // and b) or c.
        boolean any = false;
        boolean group = testSelf(row, ctx);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row, ctx);
            if ("and".equals(nest[0])) {
                group = group && next;
            } else {
                any = any || group;
                group = next;
            }
        }
        return any || group;
    }

    private boolean testSelf(DynamicObject row, Map<String, DynamicObject> ctx) {
        // A number as the property is a literal, as in the always-true filter "1" = 1.
        List<Object> found = property.matches("\\d+") ? Collections.singletonList(property) : Query.values(row, property, ctx);
        switch (cp) {
            case "is null":
                return found.stream().allMatch(Values::isEmptyId);
            case "is not null":
                return !found.stream().allMatch(Values::isEmptyId);
            case "!=":
            case "<>":
                return found.stream().noneMatch(v -> Values.same(v, value));
            case "not in":
                return found.stream().noneMatch(v -> candidates().stream().anyMatch(c -> Values.same(v, c)));
            case "in":
                return found.stream().anyMatch(v -> candidates().stream().anyMatch(c -> Values.same(v, c)));
            case "like":
                // Only % and _ are turned into regex; other characters keep their regex meaning,
                // unlike SQL LIKE, where they match themselves.
                String regex = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return found.stream().anyMatch(v -> v != null && Values.text(v).matches(regex));
            default:
                return found.stream().anyMatch(v -> compareOk(v));
        }
    }

    private boolean compareOk(Object v) {
        if ("=".equals(cp)) {
            return Values.same(v, value);
        }
        if (v == null || value == null) {
            return false;
        }
        int c = Values.compare(v, value);
        switch (cp) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("operator not supported by the stand-in: " + cp);
        }
    }

    private Collection<?> candidates() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
