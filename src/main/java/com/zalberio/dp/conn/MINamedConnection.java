/*
 * Wraps one driver connection together with the name of the named connection it was opened for,
 * and passes each java.sql.Connection call straight to the driver's connection.
 * MINamedConnectionManager.openConnection builds one wrapper per driver connection and keeps the
 * wrapper itself in its lists, so the wrapper is what gets handed out and given back. The class
 * does not override equals or hashCode, so the manager's Vector and Hashtable find a wrapper by
 * identity, and a caller must give back the very object it got. State set through the wrapper
 * stays on the driver's connection when that connection is reused.
 */
package com.zalberio.dp.conn;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
* The java.sql.Connection that a MINamedConnectionManager hands out. It knows the name of its named
* connection, so that MIConnectionPool.putConnection can give it back to its manager. Every
* Connection method is passed on to the driver's connection; close() closes that connection, which
* then leaves the pool when it is given back.
*/
public class MINamedConnection implements Connection
{
	/**
	 * Set once by the constructor from the manager's getName(); it tells which manager a returned
	 * connection belongs to.
	 */
	private String m_name;
	/**
	 * The wrapper keeps no state of its own about this connection, so isClosed and every other
	 * query give the driver's view.
	 */
	private Connection m_connection;

	/**
	 * The constructor is package-private, so only classes of com.zalberio.dp.conn create wrappers.
	 * Neither argument is checked, and a null connection throws NullPointerException at the first
	 * call passed on to it.
	 */
	MINamedConnection(String name, Connection connection)
	{
		m_name = name;
		m_connection = connection;
	}

/**
* @return the name of the named connection this connection belongs to
*/
	public String getName()
	{
		return m_name;
	}

	/**
	 * Statements come from the driver's connection, so by JDBC their getConnection() returns that
	 * connection rather than this wrapper. Code that needs the wrapper later must keep a reference
	 * to it itself.
	 */
	public Statement createStatement() throws SQLException
	{
		return m_connection.createStatement();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return m_connection.prepareStatement(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		return m_connection.prepareCall(sql);
	}

	public String nativeSQL(String sql) throws SQLException
	{
		return m_connection.nativeSQL(sql);
	}

	/**
	 * The manager resets nothing when a connection is given back, and it hands out the most
	 * recently returned one first. Auto-commit, read-only, catalog, isolation and similar settings
	 * made here therefore carry over to the next user.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		m_connection.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException
	{
		return m_connection.getAutoCommit();
	}

	public void commit() throws SQLException
	{
		m_connection.commit();
	}

	public void rollback() throws SQLException
	{
		m_connection.rollback();
	}

	/**
	 * Afterwards isClosed() is true. MINamedConnectionManager.putConnection sees this, removes the
	 * wrapper from its open connections and calls close again.
	 */
	public void close() throws SQLException
	{
		m_connection.close();
	}

	public boolean isClosed() throws SQLException
	{
		return m_connection.isClosed();
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		return m_connection.getMetaData();
	}

	public void setReadOnly(boolean readOnly) throws SQLException
	{
		m_connection.setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws SQLException
	{
		return m_connection.isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException
	{
		m_connection.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException
	{
		return m_connection.getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException
	{
		m_connection.setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException
	{
		return m_connection.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException
	{
		return m_connection.getWarnings();
	}

	/**
	 * Warnings are cleared only on request, so warnings left on a reused connection are seen by
	 * its next user.
	 */
	public void clearWarnings() throws SQLException
	{
		m_connection.clearWarnings();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return m_connection.createStatement(resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return m_connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return m_connection.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public Map getTypeMap() throws SQLException
	{
		return m_connection.getTypeMap();
	}

	public void setTypeMap(Map map) throws SQLException
	{
		m_connection.setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException
	{
		m_connection.setHoldability(holdability);
	}

	public int getHoldability() throws SQLException
	{
		return m_connection.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException
	{
		return m_connection.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		return m_connection.setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException
	{
		m_connection.rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		m_connection.releaseSavepoint(savepoint);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return m_connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return m_connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return m_connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		return m_connection.prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		return m_connection.prepareStatement(sql, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		return m_connection.prepareStatement(sql, columnNames);
	}

	public Clob createClob() throws SQLException
	{
		return m_connection.createClob();
	}

	public Blob createBlob() throws SQLException
	{
		return m_connection.createBlob();
	}

	public NClob createNClob() throws SQLException
	{
		return m_connection.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException
	{
		return m_connection.createSQLXML();
	}

	/**
	 * The manager's getConnection does not call isValid, so a caller that needs a live connection
	 * has to check it here.
	 */
	public boolean isValid(int timeout) throws SQLException
	{
		return m_connection.isValid(timeout);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		m_connection.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		m_connection.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException
	{
		return m_connection.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException
	{
		return m_connection.getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return m_connection.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return m_connection.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException
	{
		m_connection.setSchema(schema);
	}

	public String getSchema() throws SQLException
	{
		return m_connection.getSchema();
	}

	/**
	 * Like close, abort leaves the driver's connection closed under JDBC, so giving it back drops
	 * it from the pool instead of making it idle.
	 */
	public void abort(Executor executor) throws SQLException
	{
		m_connection.abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		m_connection.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException
	{
		return m_connection.getNetworkTimeout();
	}

	/**
	 * Both wrapper queries go to the driver's connection, so they answer for that connection's
	 * interfaces. A caller can unwrap to the driver's own Connection type through this object.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return m_connection.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return m_connection.isWrapperFor(iface);
	}
}
