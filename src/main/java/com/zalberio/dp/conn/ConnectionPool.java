package com.zalberio.dp.conn;

import java.sql.Connection;
import java.util.Properties;

/**
* A <i>ConnectionPool</i> hands out JDBC connections for a url and takes them back. ConnectionFactory
* delegates to one ConnectionPool; MIConnectionPool is the default implementation. An implementation
* named by the system property "com.zalberio.connpool" needs a public no-argument constructor.
*/
public interface ConnectionPool
{
	/**
	* Returns a connection for the specified url and the specified attributes.
	*
	* @param url jdbc url, or jdbc:mipool:name for a named connection
	* @param props jdbc connection attributes for a driver
	* @return jdbc connection
	* @throws Exception when no connection can be had
	*/
	public Connection getConnection(String url, Properties props) throws Exception;

	/**
	* Gives back a connection that getConnection returned.
	*
	* @param c jdbc connection
	* @throws Exception when the connection cannot be given back
	*/
	public void putConnection(Connection c) throws Exception;

	/**
	* Closes the connections of the pool.
	*
	* @throws Exception when the pool cannot be shut down
	*/
	public void dispose() throws Exception;
}
