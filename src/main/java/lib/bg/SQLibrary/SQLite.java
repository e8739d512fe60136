package lib.bg.SQLibrary;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A SQLite database in the file location/name.db. Each call opens the connection again when it is
 * closed. query() keeps the first row of its result, so that row stays readable after close(); when
 * no row matched, every read throws SQLException "ResultSet closed".
 */
public class SQLite
{
	private final Logger log;
	private final String prefix;
	private final String url;
	private Connection connection;

	public SQLite(Logger log, String prefix, String name, String location)
	{
		this.log = log;
		this.prefix = prefix;
		this.url = "jdbc:sqlite:" + location + "/" + name + ".db";
	}

	private Connection open() throws SQLException
	{
		if (connection == null || connection.isClosed())
			connection = DriverManager.getConnection(url);
		return connection;
	}

	public void close()
	{
		try
		{
			if (connection != null)
				connection.close();
		} catch (SQLException e)
		{
			log.severe(prefix + " Failed to close the database: " + e.getMessage());
		}
	}

	public void createTable(String query)
	{
		insertToTable(query);
	}

	public void insertToTable(String query)
	{
		try
		{
			update(query);
		} catch (SQLException e)
		{
			log.severe(prefix + " Failed to run " + query + ": " + e.getMessage());
		}
	}

	/**
	 * Runs a statement with the values bound to its parameters in order.
	 */
	public void update(String query, Object... values) throws SQLException
	{
		try (PreparedStatement statement = open().prepareStatement(query))
		{
			for (int i = 0; i < values.length; i++)
				statement.setObject(i + 1, values[i]);
			statement.executeUpdate();
		}
	}

	public ResultSet query(String query)
	{
		Map<String, Object> row = new HashMap<String, Object>();
		try (Statement statement = open().createStatement();
				ResultSet rs = statement.executeQuery(query))
		{
			ResultSetMetaData meta = rs.getMetaData();
			if (rs.next())
				for (int i = 1; i <= meta.getColumnCount(); i++)
					row.put(meta.getColumnLabel(i), rs.getObject(i));
		} catch (SQLException e)
		{
			log.severe(prefix + " Failed to run " + query + ": " + e.getMessage());
		}
		// getString and getDouble read a column of the kept row by its name; close does nothing.
		return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
				new Class<?>[] { ResultSet.class }, (proxy, method, args) -> {
					if (method.getName().equals("close"))
						return null;
					if (row.isEmpty())
						throw new SQLException("ResultSet closed");
					Object value = row.get(args[0]);
					return method.getName().equals("getDouble") ? ((Number) value).doubleValue()
							: String.valueOf(value);
				});
	}
}
