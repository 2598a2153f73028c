/*
 * Stand-in for the host platform's data set row: values by column name or index. A long read of
 * an empty value gives 0, as the platform's columns hold 0 for an empty reference.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import host.Values;

public class Row {

    private final List<String> columns;
    private final Object[] values;

    public Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(name)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("no column " + name + " in " + columns);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : Values.text(v);
    }

    public Long getLong(String name) {
        return Values.toLong(get(name));
    }

    public Long getLong(int index) {
        return Values.toLong(get(index));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : Values.toDecimal(v);
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : Values.toBoolean(v);
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }
}
