package org.un.dnp.ua.common.utils.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseUtils.class);

    /**
     * Ignores a null or closed connection and only logs a failed rollback, so it can be called
     * from error handling without throwing a second exception.
     */
    public static void safeRollback(Connection conn) {
        try {
            if (conn != null && !conn.isClosed()) {
                conn.rollback();
            }
        } catch (SQLException ex) {
            LOGGER.error("Database connection rollback failed.", ex);
        }
    }

    /**
     * Convert ResultSet to a List<Map<String, Object>>.
     * DATETIME and TIMESTAMP fields are converted to a Long (timestamp) in UTC
     *
     * @param rs ResultSet
     * @return List of fields + value in a map
     * @throws SQLException
     */
    public static List<Map<String, Object>> convertFromResultSetToListmap(ResultSet rs) throws SQLException {
        List<Map<String, Object>> resultList = new ArrayList<>();
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();

        // Datetime conversion BEGIN
        Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        while (rs.next()) {
            // Keys are column labels, so SQL aliases apply. Two columns with the same label
            // collapse to the last one, and HashMap keeps no column order.
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= columnCount; i++) {
                String columnLabel = metaData.getColumnLabel(i);
                String columnTypeName = metaData.getColumnTypeName(i);

                // Type names are compared ignoring case. Any other temporal type name, such as
                // DATE, goes through getObject unchanged.
                if ("TIMESTAMP".equalsIgnoreCase(columnTypeName) || "DATETIME".equalsIgnoreCase(columnTypeName)) {
                    Timestamp ts = rs.getTimestamp(i, calUTC);
                    row.put(columnLabel, ts != null ? ts.getTime() : null); // Long if not null
                } else {
                    row.put(columnLabel, rs.getObject(i));
                }
            }
            resultList.add(row);
        }

        return resultList;
    }

    /**
     * transforms a one-to-N relationship into an array of nested detail objects.
     *
     * @param inputList        flat list from the database (Map<String, Object>)
     * @param pkFieldName      common primary key (ex: "id")
     * @param detailKeys       attributes belonging to the details (ex: ["start", "end"])
     * @param detailsFieldName key where the detail array is added (ex: "details")
     * @return normalized list
     */
    public static List<Map<String, Object>> from_1toN_to_nestedObjects(List<Map<String, Object>> inputList,
                                                                       String pkFieldName,
                                                                       Set<String> detailKeys,
                                                                       String detailsFieldName) {
        if (inputList == null || inputList.isEmpty()) {
            return new ArrayList<>();
        }

        // Group by key header
        Map<Object, List<Map<String, Object>>> grouped = inputList.stream()
                .collect(Collectors.groupingBy(row -> row.get(pkFieldName), LinkedHashMap::new, Collectors.toList()));

        List<Map<String, Object>> result = new ArrayList<>();

        for (List<Map<String, Object>> group : grouped.values()) {
            if (group.isEmpty()) continue;

            // Header values come only from the first row of the group. Differing non-detail values
            // in later rows are dropped.
            Map<String, Object> main = new HashMap<>(group.get(0));
            // Remove detail keys in main row
            for (String key : detailKeys) {
                main.remove(key);
            }

            // Create array of details
            List<Map<String, Object>> detailList = group.stream()
                    .map(row -> {
                        Map<String, Object> detail = new HashMap<>();
                        for (String key : detailKeys) {
                            // Detail keys absent from a row are stored as null.
                            detail.put(key, row.get(key));
                        }
                        return detail;
                    })
                    .filter(detail -> detail.values().stream().anyMatch(Objects::nonNull)) // Avoid empty details
                    .collect(Collectors.toList());

            // A header whose rows all have null detail values (for example start and end both
            // null) gets an empty list. If detailsFieldName matches a header column, that column
            // is overwritten.
            main.put(detailsFieldName, detailList);
            result.add(main);
        }

        return result;
    }

}
