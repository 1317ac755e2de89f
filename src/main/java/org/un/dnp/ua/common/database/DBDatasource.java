package org.un.dnp.ua.common.database;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Database connections of the platform, taken from the DataSource that the Spring context hands in at start
 */
public class DBDatasource {

	static DataSource dataSource;

	public static void setDataSource(DataSource dataSource) {
		DBDatasource.dataSource = dataSource;
	}

	public static Connection getConnection() throws SQLException {
		if (dataSource == null) {
			throw new SQLException("The database DataSource has not been configured");
		}
		return dataSource.getConnection();
	}

}
