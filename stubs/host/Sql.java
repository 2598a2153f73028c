/*
 * Part of the host stand-in: the in-memory H2 database that the given SQL runs on, built from
 * the schema file (schema.sql). Writes wait for the outermost operation, which commits them or,
 * when it fails, rolls them back.
 */
package host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public final class Sql {

    private static Connection connection;

    private Sql() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1", "sa", "");
                reset();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table and builds them anew from the schema file. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement();
                InputStream in = Sql.class.getResourceAsStream("/schema.sql");
                Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            connection.setAutoCommit(true);
            st.execute("DROP ALL OBJECTS");
            scanner.useDelimiter(";");
            while (scanner.hasNext()) {
                String ddl = scanner.next();
                if (!ddl.trim().isEmpty()) {
                    st.execute(ddl);
                }
            }
            connection.setAutoCommit(false);
        } catch (Exception e) {
            throw new IllegalStateException("schema.sql", e);
        }
    }

    public static synchronized java.sql.Savepoint savepoint() {
        try {
            return connection().setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void rollback(java.sql.Savepoint savepoint) {
        try {
            connection().rollback(savepoint);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void commit() {
        try {
            connection().commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows of every non-empty table, by table name, for printing. */
    public static synchronized Map<String, List<Map<String, Object>>> tables() {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        try (Statement st = connection().createStatement();
                ResultSet names = st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
                        + " WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME")) {
            List<String> tables = new ArrayList<>();
            while (names.next()) {
                tables.add(names.getString(1));
            }
            for (String table : tables) {
                List<Map<String, Object>> rows = new ArrayList<>();
                try (Statement q = connection.createStatement(); ResultSet rs = q.executeQuery("SELECT * FROM " + table)) {
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            row.put(rs.getMetaData().getColumnName(i).toLowerCase(), rs.getObject(i));
                        }
                        rows.add(row);
                    }
                }
                if (!rows.isEmpty()) {
                    out.put(table.toLowerCase(), rows);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** The column names of the table, in lower case. */
    public static synchronized java.util.Set<String> columns(String table) {
        java.util.Set<String> columns = new java.util.HashSet<>();
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                columns.add(rs.getMetaData().getColumnName(i).toLowerCase());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return columns;
    }

    /** Inserts one row (column name to value) into the table, or merges it into the row of the same key. */
    public static synchronized void insert(String table, Map<String, Object> row) {
        List<String> columns = new ArrayList<>(row.keySet());
        StringBuilder sql = new StringBuilder("MERGE INTO " + table + " (" + String.join(", ", columns) + ") VALUES (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        try (java.sql.PreparedStatement ps = connection().prepareStatement(sql.append(")").toString())) {
            for (int i = 0; i < columns.size(); i++) {
                ps.setObject(i + 1, row.get(columns.get(i)));
            }
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(sql.toString(), e);
        }
    }
}
