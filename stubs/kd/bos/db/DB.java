/*
 * Stand-in for the host platform's SQL access: runs the given SQL unchanged on the stand-in's
 * in-memory H2 database (host.Sql), whatever the route. The stored bills then read their entry
 * rows from t_pmts_task_resourceentry again (host.Store.readEntryTable).
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import host.Sql;
import kd.bos.algo.DataSet;

public class DB {

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = Sql.connection().prepareStatement(sql)) {
            bind(ps, params);
            ps.execute();
            deleteStoredEntryRow(sql, params);
            host.Store.readEntryTable();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = Sql.connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            host.Store.readEntryTable();
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = Sql.connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    columns.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[columns.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new DataSet(columns, rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    /** Tables whose rows the store keeps as entry rows of bills (predecessor and successor tasks). */
    private static final java.util.List<String> ENTRY_TABLES = java.util.Arrays.asList("t_pmts_pre_task", "t_pmts_post_task");

    /** A delete by fentryid on an entry table also removes that entry row from the store. */
    private static void deleteStoredEntryRow(String sql, Object[] params) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\s*delete\\s+from\\s+(\\w+)\\s+where\\s+fentryid\\s*=\\s*\\?\\s*").matcher(sql);
        if (m.matches() && ENTRY_TABLES.contains(m.group(1).toLowerCase())) {
            host.Store.deleteEntryRow(params[0]);
        }
    }
}
