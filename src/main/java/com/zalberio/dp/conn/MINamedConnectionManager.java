package com.zalberio.dp.conn;

import com.zalberio.mapj.MXJLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
* Manages the connections of one named connection, as one MIConnectionsDescriptor describes it.
* It loads the descriptor's driver class and opens the prestart connections when it is built. It
* hands out an idle connection or opens a new one up to the maximum (0 means no limit), takes
* connections back, and closes those that stayed idle longer than the timeout period.
*/
public class MINamedConnectionManager
{
	private MIConnectionsDescriptor m_descriptor;

	/**
	 * Every open connection of this name, handed out or idle. Its size is held to the maximum.
	 */
	private Vector m_connections = new Vector();

	/**
	 * The idle connections, the most recently returned last.
	 */
	private Vector m_idle = new Vector();

	/**
	 * For each idle connection, the time in milliseconds at which it was given back.
	 */
	private Hashtable m_idleSince = new Hashtable();

/**
* Loads the driver class and opens the prestart connections.
*
* @param descriptor the named connection
* @throws Exception when the driver class is not found or a connection cannot be opened
*/
	public MINamedConnectionManager(MIConnectionsDescriptor descriptor) throws Exception
	{
		m_descriptor = descriptor;
		Class.forName(descriptor.getDriver());

		int prestart = descriptor.getPrestartCount();
		for (int i = 0; i < prestart; i++)
		{
			putConnection(openConnection());
		}
	}

/**
* @return the name of the named connection
*/
	public String getName()
	{
		return m_descriptor.getName();
	}

/**
* Hands out the most recently returned idle connection, or opens a new one.
*
* @return a connection of this name
* @throws SQLException when the maximum number of connections is open, or the driver fails
*/
	public synchronized MINamedConnection getConnection() throws SQLException
	{
		if (!m_idle.isEmpty())
		{
			MINamedConnection conn = (MINamedConnection) m_idle.remove(m_idle.size() - 1);
			m_idleSince.remove(conn);
			return conn;
		}

		int max = m_descriptor.getMaximumConnections();
		if (max > 0 && m_connections.size() >= max)
		{
			throw new SQLException("Named connection " + getName() + " has reached its maximum of "
				+ max + " open connections");
		}

		return openConnection();
	}

/**
* Takes a connection back as idle. A connection that is closed, or that this manager does not
* hold open (after dispose), is closed and forgotten instead.
*
* @param conn a connection that getConnection returned
* @throws SQLException when the connection cannot be closed
*/
	public synchronized void putConnection(MINamedConnection conn) throws SQLException
	{
		if (!m_connections.contains(conn) || conn.isClosed())
		{
			m_connections.remove(conn);
			conn.close();
		}
		else if (!m_idle.contains(conn))
		{
			m_idle.addElement(conn);
			m_idleSince.put(conn, Long.valueOf(System.currentTimeMillis()));
		}
	}

/**
* Closes the connections that have been idle for longer than the timeout period.
*/
	public synchronized void checkTimeStamps()
	{
		long idleSinceLimit = System.currentTimeMillis() - m_descriptor.getTimeoutPeriod() * 1000L;
		for (int i = m_idle.size() - 1; i >= 0; i--)
		{
			MINamedConnection conn = (MINamedConnection) m_idle.elementAt(i);
			if (((Long) m_idleSince.get(conn)).longValue() < idleSinceLimit)
			{
				m_idle.removeElementAt(i);
				m_idleSince.remove(conn);
				m_connections.remove(conn);
				close(conn);
			}
		}
	}

/**
* Closes every open connection of this name, idle or handed out. Later calls to getConnection open
* new ones.
*/
	public synchronized void dispose()
	{
		for (int i = 0; i < m_connections.size(); i++)
		{
			close((MINamedConnection) m_connections.elementAt(i));
		}
		m_connections.clear();
		m_idle.clear();
		m_idleSince.clear();
	}

	private MINamedConnection openConnection() throws SQLException
	{
		Connection conn = DriverManager.getConnection(m_descriptor.getURL(), m_descriptor.getConnectionProperties());
		MINamedConnection named = new MINamedConnection(getName(), conn);
		m_connections.addElement(named);
		return named;
	}

	private void close(MINamedConnection conn)
	{
		try
		{
			conn.close();
		}
		catch (SQLException e)
		{
			MXJLog.getLog().error("Cannot close a connection of " + getName() + ": " + e.getMessage());
		}
	}
}
