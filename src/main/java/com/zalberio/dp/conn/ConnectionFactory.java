package com.zalberio.dp.conn;

import com.zalberio.mapj.MXJLog;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * <p>
 * A <i>ConnectionFactory</i> provides static factory methods that create Connection objects. These methods delegate
 * the responsibility for Connection management to a <i>ConnectionPool</i> instance. ConnectionPool is an <i>Interface</i>
 * which defines an abstract, driver-independent mechanism API to simplify application code and improve performance.
 * </p>
 * <p>
 * Use of a ConnectionFactory is optional, since it is the responsibility of a ConnectionPool to ensure that
 * getConnection(url,props) returns a valid Connection, so in this implementation MIConnectionPool, the
 * getConnection(url,props) method will ship unknown urls as before to DriverManager.getConnection(url,props).
 * <br>Thus, both the following styles are supported:
 * <p>
 * <pre> 
 * // Before:
 * java.sql.Connection conn1 = DriverManager.getConnection(aURLstring);
 *		...
 * conn.close()
 * 
 * // Now: aURLstring can be any jdbc url or jdbc:mipool:namedconnection
 * 
 * import com.zalberio.dp.conn.ConnectionFactory;
 * java.sql.Connection conn1 = ConnectionFactory.getConnection(aURLstring,props)
 * 		...
 * ConnectionFactory.putConnection(conn1); 
 * </pre>
 * </p>
 * <p>
 * <i>ConnectionFactory</i> also provides static methods to <i>putConnection</i>, <i>dispose</i> and <i>addNamedConnection</i>.
 * </p>
 * <p>
 * When the system property is not set, the ConnectionFactory default ConnectionPool will be an MIConnectionPool, which
 * uses the DriverManager and the miconnections.properties file mappings - to provide a simple replacement API for
 * DriverManager usage and connection mappings. See: MIConnectionPool.
 * </p>
 * <p>
 * It is possible to switch to some other ConnectionPool implementation,
 * by setting the system property "com.zalberio.connpool" to a string containing the qualified name of the class
 * of that implementation.
 * </p>
 */
public class ConnectionFactory
{
   /**
    * Set once by the static initializer. It is null when startup failed or after dispose(). It is
    * package-visible, so other classes in this package can read or replace it.
    */
   static ConnectionPool m_pool = null;
   private final static String CONNPOOL = "com.zalberio.connpool";

/**
* Construct a ConnectionPool instance. The system property "com.zalberio.connpool" should contain the qualified
* name of the ConnectionPool implementation. If this is <b>not set</b>, the default ConnectionPool instance
* will be an <i>MIConnectionPool</i>. If there is any error on startup, the error is logged and no
* ConnectionPool is available.
*/

   static
   {
      ConnectionPool pool = null;
      try
      {
	       // Without the "com.zalberio.connpool" property the default MIConnectionPool is built. A
	       // set property must name a ConnectionPool class that has a public no-argument
	       // constructor.
	       String pooltype = System.getProperty(CONNPOOL,null);
	       if( pooltype != null )
	       {
	          Class poolClass = Class.forName(pooltype);
	          pool = (ConnectionPool)poolClass.newInstance();
	       } else pool = new MIConnectionPool();
      } catch (Exception e) 
      {
         // Any Exception here is only logged and leaves m_pool null. That includes an unknown
         // class name or a class that is not a ConnectionPool. Throwables that are not Exceptions
         // still escape the initializer.
         MXJLog.getLog().error("ConnectionFactory static initializer surpressed Exception: " + e.getMessage());
      } 
      
      // Assigned after the try, so m_pool is only ever null or a fully constructed pool.
      m_pool = pool;
   }

/**
* Returns the applicable connection for the specified url and the specified attributes.
*
* @param url jdbc style url (or named connection - see: MIConnectionPool)
* @param props jdbc connection attributes for a driver
* @return applicable connection
* @throws SQLException
* @throws Exception if the ConnectionFactory was unable to initialize correctly on start-up
*/
   public static Connection getConnection (String url, Properties props) throws SQLException, Exception
   {
      // A failed startup shows up here as a checked exception instead of a NullPointerException
      // inside the pool.
      if( m_pool == null ) throw new Exception("Failed to create ConnectionPool. Check application log for error message.");
      return m_pool.getConnection(url,props);
   }

/**
* Puts the connection back in the m_pool for
* the specified MANAGED connection.
*
* @param c jdbc connection for a named connection
* @throws SQLException, Exception
*/
   public static void putConnection(Connection c) throws SQLException, Exception
   {
      // Without a pool (failed startup or after dispose()) the connection is closed and the
      // caller told so.
      if( m_pool == null )
      {
         c.close();
         throw new Exception("No ConnectionPool: it failed to start or was disposed.");
      }
      m_pool.putConnection(c);
   }

/**
* Shutdown the connection Pool. This will close all the
* open connections in the pool and make the associated
* data structures garbage-collectable.
*
* @throws Exception
*/
   public static void dispose() throws Exception
   {
      if( m_pool != null )
      {
         // m_pool is cleared only after dispose() returns normally. The static initializer never
         // runs again, so from then on getConnection always throws.
         m_pool.dispose();
         m_pool = null;
      }
   }


/**
* At run-time, add another MIPool connection mapping
* just like in the miconnections.properties file
*
*/
   public static void addNamedConnection(
      String name, String driverClassName, String url, String userID, String pwd,
      Properties custom, int prestartCount, int maximumConnections, int timeoutPeriod )
   {
      try
      {
	 // This does nothing when the active pool is not an MIConnectionPool or m_pool is null.
	 // Checked exceptions are wrapped in RuntimeException because this method declares none.
	 if( m_pool instanceof MIConnectionPool) ((MIConnectionPool)m_pool).addNamedConnection(name, driverClassName, url, userID, pwd, custom, prestartCount, maximumConnections, timeoutPeriod);
      } catch (Throwable t) { throw new RuntimeException(t); }
   }

}
