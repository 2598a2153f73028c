/*
 * Stand-in for the host platform's data set: the rows of a query, read once in order.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows = new ArrayList<>();

    public DataSet(List<String> columns, List<Object[]> values) {
        for (Object[] v : values) {
            rows.add(new Row(columns, v));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
