package com.zalberio.dp.conn;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
* Stores driver, user, and password properties for an <b>ODBC data source</b> or <b>MIPool name</b>
* (e.g. jdbc:mipool:MyOracle). By subclassing Properties, we allow arbitrary properties to be added to a
* connection and these properties will be saved in the miconnections.properties file.
*/
public class MIConnectionsDescriptor
	extends Properties
{
	/**
	* Indicate that we are defning a new ConnectionDescriptor.
	*/
	public static final String NAME_KEY = "name";

        /**
        * Indicate the name of the JDBC Driver that we will use to connect to the specified data source.
        */
	public static final String DRIVER_KEY = "driver";

        /**
        * Indicate the url of the data source.
        */
	public static final String URL_KEY = "url";

        /**
        * Indicate the name of the user to connect as to the specified data source.
        */
	public static final String USER_KEY = "user";

        /**
        * Indicate the password used to connect to the specified data source.
        */
	public static final String PASSWORD_KEY = "password";

        /**
        * Indicate if this connection should be treated as an X/Y Spatial server.
        */
	public static final String XY_KEY = "is_xy";

        //
        // Number of connections to have open at startup
        //
	public static final String PRESTART_KEY = "prestart";

        //
        // Maximum number of connections allowed to be opened to this data source
        //
	public static final String MAX_KEY = "max";

        //
        // If this many seconds go by without a connection going through this data source, it
        // will be disconnected.
        //
	public static final String TIMEOUT_KEY = "timeout";

	/**
	 * store writes these keys first, in this order. Every other key counts as custom and is passed
	 * on by getConnectionProperties.
	 */
	private static final String[] PRIMARY_KEYS =
	{	
		NAME_KEY, DRIVER_KEY, URL_KEY, USER_KEY, PASSWORD_KEY, XY_KEY,
		PRESTART_KEY, MAX_KEY, TIMEOUT_KEY
	};

	private static final String DEFAULT_PRESTART = "0";
	private static final String DEFAULT_MAX = "0";
	/**
	 * In seconds.
	 */
	private static final String DEFAULT_TIMEOUT = "300";

	/**
	 * Built lazily by getPrimaryKeys and handed out by reference. Changing its contents changes
	 * which keys count as custom.
	 */
	Vector m_primaryKeys;

        /**
	* Create a MIConnectionDescriptor from the properties whose keys start with the given prefix.
	*
	* @param props properties to read from
	* @param keyFilter key prefix; it is stripped from the keys that are copied
        */
	public MIConnectionsDescriptor(Properties props, String keyFilter)
	{
		// propertyNames also includes the defaults of props.
		Enumeration keys = props.propertyNames();
		while (keys.hasMoreElements())
		{
			String s = (String) keys.nextElement();
			// Example: with keyFilter "Connection1_", "Connection1_url" is stored as "url".
			// "Connection10_url" does not match, because the underscore follows the number. No
			// defaults are set here, so a missing prestart, max or timeout makes its getter throw
			// NumberFormatException.
			if (s.startsWith(keyFilter))
			{
				setProperty(s.substring(keyFilter.length()), props.getProperty(s));
			}
		}
	}

        /**
	* Base constructor, assigns the given values to the configuration definition and sets defaults for other items
	*
	* @param name connection name
	* @param driver jdbc driver
	* @param url jdbc url
	* @param user jdbc user id
	* @param password jdbc password
	* @param isXY if this is an X/Y spatial server
        */
	public MIConnectionsDescriptor(String name, String driver, String url, String user, String password, boolean isXY)
	{
		// Properties rejects null values, so none of these string arguments may be null.
		setProperty(NAME_KEY, name);
		setProperty(DRIVER_KEY, driver);
		setProperty(URL_KEY, url);
		setProperty(USER_KEY, user);
		setProperty(PASSWORD_KEY, password);
		setXY(isXY);
		setProperty(PRESTART_KEY, DEFAULT_PRESTART);
		setProperty(MAX_KEY, DEFAULT_MAX);
		setProperty(TIMEOUT_KEY, DEFAULT_TIMEOUT);
	}

        /** 
	 * Empty, default constructor, which only returns empty values, mostly empty strings
	 * or zero values.
	 */
	public MIConnectionsDescriptor()
	{
		super();

		setProperty(NAME_KEY, "");
		setProperty(DRIVER_KEY, "");
		setProperty(URL_KEY, "");
		setProperty(USER_KEY, "");
		setProperty(PASSWORD_KEY, "");
		setXY(false);
		setProperty(PRESTART_KEY, DEFAULT_PRESTART);
		setProperty(MAX_KEY, DEFAULT_MAX);
		setProperty(TIMEOUT_KEY, DEFAULT_TIMEOUT);
	}

        /**
	 * @return the connection name
	 * @see #setName(java.lang.String)
	 */
	public String getName()
	{
		return getProperty(NAME_KEY);
	}

	/**
	 * @param name  Sets name for the connection name
	 * @see #getName()
	 */
	public void setName(String name)
	{
		setProperty(NAME_KEY, name);
	}

        /**
	 * @return jdbc driver for this configuration
	 * @see #setDriver(java.lang.String)
	 */
	public String getDriver()
	{
		return getProperty(DRIVER_KEY);
	}

        /**
	 * @param driver  Sets the jdbc driver for this connection
	 * @see #getDriver()
	 */
	public void setDriver(String driver)
	{
		setProperty(DRIVER_KEY, driver);
	}

        /**
	 * @return jdbc url for the given named connection
	 * @see #setURL(java.lang.String)
	 */	
	public String getURL()
	{
		return getProperty(URL_KEY);
	}

        /**
	 * @param url  Sets the jdbc url of  the connection
	 * @see #getURL()
	 */
	public void setURL(String url)
	{
		setProperty(URL_KEY, url);
	}

        /**
	 * @return user id for the connection
	 * @see #setUser(java.lang.String)
	 */
	public String getUser()
	{
		return getProperty(USER_KEY);
	}

        /**
	 * @param user  Sets the user id  of  the connection
	 * @see #getUser()
	 */
	public void setUser(String user)
	{
		setProperty(USER_KEY, user);
	}

        /**
	 * @return password for the connection
	 * @see #setPassword(java.lang.String)
	 */
	public String getPassword()
	{
		return getProperty(PASSWORD_KEY);
	}

        /**
	 * @param password Sets the password of  the connection
	 * @see #getPassword()
	 */
	public void setPassword(String password)
	{
		setProperty(PASSWORD_KEY, password);
	}

        /**
	 * @return Returns if this connection is an X/Y server or not.
	 * @see #setXY(boolean)
	 */
	public boolean isXY()
	{
		// A missing key reads as false, and "true" in any letter case reads as true.
		return getProperty(XY_KEY, "false").equalsIgnoreCase("true");
	}

        /**
	 * Sets if this connection is an X/Y server or not.
	 * @see #isXY()
	 */
	public void setXY(boolean is_xy)
	{
	  setProperty(XY_KEY, String.valueOf(is_xy));
	}

        /**
	 * @return The number of connections to have open at startup
	 * @see #setPrestartCount(int)
	 */
	public int getPrestartCount()
	{
		// Throws NumberFormatException when the value is missing or not an integer.
		return Integer.parseInt(getProperty(PRESTART_KEY));
	}

        /**
	 * @param count Sets the number of connections to open at startup
	 * @see #getPrestartCount()
	 */
	public void setPrestartCount(int count)
	{
		setProperty(PRESTART_KEY, String.valueOf(count));
	}

	/**
	 * @return The maximum number of simultaneous connections using this data source.
	 * @see #setMaximumConnections(int)
	 */
	public int getMaximumConnections()
	{
		return Integer.parseInt(getProperty(MAX_KEY));
	}

        /**
	 * Sets the maximum number of simultaneous connections using this data source.
	 * @see #getMaximumConnections()
	 */
	public void setMaximumConnections(int count)
	{
		setProperty(MAX_KEY, String.valueOf(count));
	}

        /**
	 * @return The time in seconds it takes to timeout for this connection.
	 * @see #setTimeoutPeriod(int)
	 *
	 * The Janitor sweeps every third of the smallest timeout value in the file, but at most every 2 minutes.
	 */
	public int getTimeoutPeriod()
	{
		return Integer.parseInt(getProperty(TIMEOUT_KEY));
	}

        /**
	 * Sets the time in seconds for this  connection to timeout.
	 * @see #getTimeoutPeriod()
	 */
	public void setTimeoutPeriod(int secondsTimeout)
	{
		setProperty(TIMEOUT_KEY, String.valueOf(secondsTimeout));
	}

        /**
	 * @return  The user, password and custom properties of this connection.
	 * Custom keys are used by third party drivers using custom format construction
	 * These provide special attributes, capabilities and functions for a particular DBMS.
	 */
	public Properties getConnectionProperties()
	{
		// Return properties, minus the ones used internally
		Properties props = new Properties();
		// User and password must be present, because Properties does not accept null values. Of
		// the primary keys only these two are passed on; custom keys follow.
		props.setProperty(USER_KEY, getUser());
		props.setProperty(PASSWORD_KEY, getPassword());

		Vector customKeys = getCustomKeys();

		for (int i = 0; i < customKeys.size(); i++)
		{
			String key = (String) customKeys.elementAt(i);
			props.setProperty(key, getProperty(key));
		}

		return props;
	}

        /**
	 * @return Vector containing the primary keys:
	 * name, driver, url, user, password, is_xy, prestart, max and timeout.
	 * Anything else is a custom key, such as 'myCustomFunctionFlag' which a particular DBMS might use.
         */
	public Vector getPrimaryKeys()
	{
		if (m_primaryKeys == null)
		{
			m_primaryKeys = new Vector();
			for (int i = 0; i < PRIMARY_KEYS.length; i++)
			{
				m_primaryKeys.addElement(PRIMARY_KEYS[i]);
			}
		}

		return m_primaryKeys;
	}

        /**
	* @return The customKeys, if any at all.
	*/
	public Vector getCustomKeys()
	{
		Vector customKeys = new Vector();

		Vector primaryKeys = getPrimaryKeys();
		Enumeration keys = propertyNames();
		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			// The order follows the Properties enumeration and is not fixed.
			if (!primaryKeys.contains(key))
			{
				customKeys.addElement(key);
			}
		}

		return customKeys;
	}

	/**
	* Typically used in GUI Display.
	*/
	public String toString()
	{
		// This name is the label shown for entries in the list models filled by
		// MIConnectionsProperties.
		return getName();
	}

}
