package com.zalberio.dp.conn;

import com.zalberio.mapj.MXJLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
* A MIConnectionPool keeps track of the one or more <i>java.sql.Connection</i> objects that can be shared by an application. MIConnectionPool
* uses a properties file <b>miconnections.properties</b> to map an <i>ODBC source name</i> or <i>MIPool name</i> to
* the (jdbc) driver and connection settings and parameters that are used to obtain a connection. Each ODBC-style (or MIPool) name is
* referred to here as a named connection.
*
* The ConnectionPool instantiates one MINamedConnectionManager for each and every named connection found in the
* properties file. The properties file contains the following information for each named connection:
*
* <ul>
* <li>
* name - unique datasource name
* </li>
*<li>
* driver - the (jdbc) driver classname
* </li>
* <li>
* url - the (jdbc) connection URL
* </li>
* <li>
* user - the user id for login
* </li>
* <li>
* password - the password for login
* </li>
* <li>
* prestart - the number of connections to open at startup
* </li> 
* <li>
* max - the maximum number of simultaneous connections for this named connection
* </li>
* <li>
* timeout - the number of seconds before idle connections are closed
* </li>
* </ul>
*
* To use a named connection, use "jdbc:mipool:" + name for the connection url.
*
*/
public class MIConnectionPool implements ConnectionPool
{
	/**
	 * Managers are keyed by connection name. A later descriptor with the same name replaces the
	 * earlier one. The map is concurrent, as the janitor sweeps it while connections are added.
	 */
	private Map m_namedConnectionManagers;
  private final String MIPOOL_PREFIX = "jdbc:mipool:" ;

  // Minimum interval between sweeps for timed out Connections
  private static final int DEFAULT_SLEEP_ms = 120000;  // 2 minutes
  private int m_janitorInterval = DEFAULT_SLEEP_ms;
  /**
   * This flag is static. Once any MIConnectionPool has started a janitor,
   * startConnectionPoolJanitor does nothing for every later pool loaded by the same class loader.
   */
  private static boolean m_bJanitorStarted = false;
  /** The janitor thread this pool started, or null. */
  private Thread m_janitorThread;

/**
* Construct a ConnectionPool instance. 
*
* @throws Exception
*/
  public MIConnectionPool() throws Exception
	{
		m_namedConnectionManagers = new ConcurrentHashMap();
		MIConnectionsProperties connProps = new MIConnectionsProperties();
		connProps.load();

		// Stays Integer.MAX_VALUE when the file defines no connections.
		int smallestTimeoutSeconds = Integer.MAX_VALUE;

		List descriptors = connProps.getMIConnectionsDescriptors();
		Iterator it = descriptors.iterator();
		while (it.hasNext())
		{
			MIConnectionsDescriptor descriptor = (MIConnectionsDescriptor) it.next();
			MINamedConnectionManager ncm = new MINamedConnectionManager(descriptor);
			m_namedConnectionManagers.put(ncm.getName(), ncm);

			// remember the smallest timeout period so that the other Connection timeouts are satisfied
			// by the Janitor sweep
			int timeout = descriptor.getTimeoutPeriod();
			smallestTimeoutSeconds = Math.min(smallestTimeoutSeconds,timeout);
		}

		// Sweep three times within the smallest timeout period, but not more often than the default interval
		int timeoutMillis = smallestTimeoutSeconds * 1000;
		// Example: timeouts of 300 and 900 seconds give 300000 ms / 3 = 100000 ms, which is raised
		// to the 120000 ms floor. A smallest timeout of 900 seconds gives 300000 ms.
		m_janitorInterval = Math.max(timeoutMillis / 3, DEFAULT_SLEEP_ms);

		// An empty file starts no janitor; addNamedConnection can start one later.
		if (!m_namedConnectionManagers.isEmpty())
		{
			startConnectionPoolJanitor();
		}
	}	      

/**
* Returns the applicable connection for the specified url and the specified attributes
*
* @param url jdbc style url (or named connection - see above {@link MIConnectionPool})
* @param props jdbc connection attributes for a driver
* @return jdbc connection
* @throws Exception
*/
	public Connection getConnection(String url, Properties props) throws Exception
	{
		Connection conn = null;
		// Only the exact, case-sensitive prefix "jdbc:mipool:" selects a named connection. In that
		// case props is not passed on, and the name after the prefix must match a map key exactly.
		if (url.startsWith(MIPOOL_PREFIX))
		{
			String namedConnection = url.substring(MIPOOL_PREFIX.length());
			MINamedConnectionManager ncm = (MINamedConnectionManager) m_namedConnectionManagers.get(namedConnection);

			if (ncm == null)
			{
				String msg = "Cannot open named connection: " + namedConnection + 
						"\nCheck that this name is defined in the file miconnections.properties";
				throw new Exception(msg);
			}

			conn = ncm.getConnection();
		}
		else
		{
			// Every other url goes straight to DriverManager, so that connection is not pooled.
			conn = DriverManager.getConnection(url, props);
		}

		return conn;
	}


/**
* Puts the connection back in the pool for
* the specified MANAGED connection; any other connection is closed.
*
* @param c jdbc connection
* @throws Exception
*/
	public void putConnection(Connection c) throws Exception
	{
		// Only MINamedConnection instances return to their manager. Anything else, such as a
		// DriverManager connection, is closed instead.
		if (c instanceof MINamedConnection)
		{
			MINamedConnection conn = (MINamedConnection) c;
			MINamedConnectionManager ncm = (MINamedConnectionManager) m_namedConnectionManagers.get(conn.getName());

			if (ncm == null)
			{
				throw new Exception("Unknown connection name: " + conn.getName());
			}

			ncm.putConnection(conn);
		}
		else
		{
			c.close();
		}
	}

/**
* Shutdown the connection Pool. This will close all the
* open connections in the pool and make the associated
* data structures garbage-collectable.
*
* @throws Exception
*/
	public void dispose() throws Exception
	{
		// Managers stay in the map after being disposed. The janitor this pool started ends, so
		// another pool may start one.
		synchronized (this)
		{
			if (m_janitorThread != null)
			{
				m_janitorThread.interrupt();
				m_janitorThread = null;
				m_bJanitorStarted = false;
			}
		}
		Iterator it = m_namedConnectionManagers.values().iterator();
		while (it.hasNext())
		{
			MINamedConnectionManager ncm = (MINamedConnectionManager) it.next();
			ncm.dispose();
		}
	}


/**
* At run-time, add another MIPool connection mapping
* just like in the miconnections.properties file
*
*/
  public void addNamedConnection(
  	String name, String driverClassName, String url, String userID, String pwd,
		Properties custom, int prestartCount, int maximumConnections, int timeoutPeriod ) throws Exception
  {
    // Built like a descriptor read by MIConnectionsProperties
    MIConnectionsDescriptor md = new MIConnectionsDescriptor(name, driverClassName, url, userID, pwd, false);
    md.setPrestartCount(prestartCount);
    md.setMaximumConnections(maximumConnections);
    md.setTimeoutPeriod(timeoutPeriod);
    // custom must not be null. Its entries are copied after the fixed settings, so a custom key
    // such as "url" overrides the argument.
    Enumeration keys = custom.propertyNames();
    while( keys.hasMoreElements() )
    {
	String s = (String)keys.nextElement();
	md.put(s,custom.getProperty(s));
    }
// Now just like it was from the MIConnectionsProperties file
    MINamedConnectionManager ncm = new MINamedConnectionManager(md);
    // An existing manager with the same name is replaced in the map.
    m_namedConnectionManagers.put(ncm.getName(), ncm);
    // m_janitorInterval is not recomputed from this timeoutPeriod. This call only starts a janitor
    // if none was started yet.
    startConnectionPoolJanitor();
  }

	private void checkTimeStamps() throws Exception
	{
		Iterator it = m_namedConnectionManagers.values().iterator();
		while (it.hasNext())
		{
			MINamedConnectionManager ncm = (MINamedConnectionManager) it.next();
			ncm.checkTimeStamps();
		}
	}	  

	/**
	 * The lock is this instance, while the flag it guards is static.
	 */
	private synchronized void startConnectionPoolJanitor()
	{
		if (!m_bJanitorStarted)
		{
			// Start connection monitor as a daemon thread
			MIConnectionPoolJanitor janitor = new MIConnectionPoolJanitor(this);
			Thread thread = new Thread(janitor);
			thread.setDaemon(true);
			thread.start();

			m_janitorThread = thread;
			m_bJanitorStarted = true;
			MXJLog.getLog().info("Start MIConnectionPoolJanitor, sleep interval: " + m_janitorInterval + "ms");
		}
	}

/**
* A daemon thread that sweeps the Pool looking for timed out Named Connections.
* 
*
*/
	private static class MIConnectionPoolJanitor implements Runnable
	{
		private MIConnectionPool m_miConnPool;

		private MIConnectionPoolJanitor(MIConnectionPool miConnPool)
		{
			super();

			m_miConnPool = miConnPool;
		}

		public void run()
		{
			do
			{
				try
				{
					// The interval is re-read on every pass. The first sweep happens one full
					// interval after the thread starts.
					Thread.sleep(m_miConnPool.m_janitorInterval);
					m_miConnPool.checkTimeStamps();
				}
				catch (InterruptedException ie)
				{
					// dispose interrupts the janitor: the thread ends.
					MXJLog.getLog().info("MIConnectionJanitor interrupted: " + ie.getMessage());
					return;
				}
				catch (Throwable e)
				{
					// keep the janitor alive whatever goes wrong in a sweep
					MXJLog.getLog().error("MIConnectionJanitor exception-guard surpression: " + e.getMessage());
				}
			} while(true);

		}

	}
}
