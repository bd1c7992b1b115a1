/*
 * Tests how ConnectionFactory sends jdbc:mipool: URLs to named, pooled connections defined in the
 * test miconnections.properties, while other URLs go straight to the JDBC driver. Pool state is
 * static and lives for the whole JVM, so tests hand back what they take and the dispose test puts
 * a new MIConnectionPool in place in its finally block. MINamedConnectionManager's idle timeout is
 * tested on its own, and MIConnectionsProperties is round-tripped through a list model and a file.
 */
package com.zalberio.dp.conn;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultListModel;

import org.junit.Test;

/**
 * Named connections from the test miconnections.properties ("pooled": prestart 1, max 2;
 * "legacy": no limit, custom key MODE), served by ConnectionFactory against H2.
 */
public class ConnectionFactoryTest
{
    private static String queryOne(Connection c, String sql) throws SQLException
    {
        // Returns the first column of the first row, failing the test if the query gives no rows.
        ResultSet rs = c.createStatement().executeQuery(sql);
        assertTrue(rs.next());
        return rs.getString(1);
    }

    @Test
    public void namedConnectionIsPooledAndReused() throws Exception
    {
        // No properties are passed; user and password come from the descriptor.
        Connection c = ConnectionFactory.getConnection("jdbc:mipool:pooled", null);
        assertEquals("pooled", ((MINamedConnection) c).getName());
        // user and password come from the descriptor
        assertEquals("POOLUSER", queryOne(c, "SELECT CURRENT_USER"));
        // Putting a named connection back returns it to the pool open, so the next get hands back
        // the same object.
        ConnectionFactory.putConnection(c);
        Connection again = ConnectionFactory.getConnection("jdbc:mipool:pooled", null);
        assertSame(c, again);
        assertFalse(again.isClosed());
        ConnectionFactory.putConnection(again);
    }

    @Test
    public void unknownNameAndMaximumAreRefused() throws Exception
    {
        try
        {
            ConnectionFactory.getConnection("jdbc:mipool:nosuch", null);
            fail("unknown name accepted");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot open named connection: nosuch"));
        }

        // With a maximum of 2, a and b fill the pool and a third request throws; both go back
        // afterwards so later tests find free connections.
        Connection a = ConnectionFactory.getConnection("jdbc:mipool:pooled", null);
        Connection b = ConnectionFactory.getConnection("jdbc:mipool:pooled", null);
        assertNotSame(a, b);
        try
        {
            ConnectionFactory.getConnection("jdbc:mipool:pooled", null);
            fail("third connection past max 2");
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("maximum of 2"));
        }
        ConnectionFactory.putConnection(a);
        ConnectionFactory.putConnection(b);
    }

    @Test
    public void plainUrlGoesToDriverAndIsClosedOnPut() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("user", "sa");
        // A URL without the mipool prefix goes to the H2 driver with the given properties, and
        // putConnection closes it since it belongs to no pool.
        Connection c = ConnectionFactory.getConnection("jdbc:h2:mem:plain", props);
        assertFalse(c instanceof MINamedConnection);
        assertEquals("SA", queryOne(c, "SELECT CURRENT_USER"));
        ConnectionFactory.putConnection(c);
        assertTrue(c.isClosed());
    }

    @Test
    public void addedConnectionWorksAndDisposeClosesAll() throws Exception
    {
        try
        {
            Properties custom = new Properties();
            custom.setProperty("MODE", "PostgreSQL");
            ConnectionFactory.addNamedConnection("added", "org.h2.Driver", "jdbc:h2:mem:added", "sa", "",
                custom, 1, 0, 300);
            Connection added = ConnectionFactory.getConnection("jdbc:mipool:added", null);
            // Shows the custom MODE property reaches H2 as a connection setting.
            assertEquals("PostgreSQL", queryOne(added,
                "SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'MODE'"));
            Connection pooled = ConnectionFactory.getConnection("jdbc:mipool:pooled", null);

            // dispose closes connections still handed out, both the added one and one from the
            // file, and later gets fail because no pool is left.
            ConnectionFactory.dispose();
            assertTrue(added.isClosed());
            assertTrue(pooled.isClosed());
            try
            {
                ConnectionFactory.getConnection("jdbc:mipool:pooled", null);
                fail("connection after dispose");
            }
            catch (Exception e)
            {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to create ConnectionPool"));
            }
        }
        finally
        {
            // later tests in this JVM need a pool again
            ConnectionFactory.dispose();
            // Replaced directly, since dispose leaves the factory without a usable pool.
            ConnectionFactory.m_pool = new MIConnectionPool();
        }
    }

    @Test
    public void idleConnectionsCloseAfterTimeout() throws Exception
    {
        MIConnectionsDescriptor md = new MIConnectionsDescriptor("idle", "org.h2.Driver", "jdbc:h2:mem:idle", "sa", "", false);
        md.setPrestartCount(1);
        // A timeout of 1, which the 1200 ms sleep below is long enough to pass.
        md.setTimeoutPeriod(1);
        MINamedConnectionManager ncm = new MINamedConnectionManager(md);
        MINamedConnection c = ncm.getConnection();
        MINamedConnection out = ncm.getConnection();
        ncm.putConnection(c);
        // Checked right after being put back, c is not idle long enough to close.
        ncm.checkTimeStamps();
        assertFalse(c.isClosed());

        Thread.sleep(1200);
        ncm.checkTimeStamps();
        assertTrue(c.isClosed());
        // a connection in use is not idle, however old
        assertFalse(out.isClosed());
        // c was closed, so the manager hands out a new connection.
        MINamedConnection next = ncm.getConnection();
        assertNotSame(c, next);
        assertFalse(next.isClosed());
        ncm.dispose();
        assertTrue(out.isClosed() && next.isClosed());
    }

    @Test
    public void propertiesFileRoundTrips() throws Exception
    {
        MIConnectionsProperties loaded = new MIConnectionsProperties();
        loaded.load();
        List descriptors = loaded.getMIConnectionsDescriptors();
        // Descriptors come in file order; the password with a space, =, :, # and ! shows escaping
        // in the properties file survives loading.
        assertEquals(2, descriptors.size());
        MIConnectionsDescriptor pooled = (MIConnectionsDescriptor) descriptors.get(0);
        MIConnectionsDescriptor legacy = (MIConnectionsDescriptor) descriptors.get(1);
        assertEquals("pa ss=w:rd#!", pooled.getPassword());
        assertEquals(2, pooled.getMaximumConnections());
        assertEquals("[MODE]", legacy.getCustomKeys().toString());
        assertEquals("MySQL", legacy.getConnectionProperties().getProperty("MODE"));

        DefaultListModel model = new DefaultListModel();
        loaded.initListModel(model);
        assertEquals("legacy", model.elementAt(1).toString());
        MIConnectionsProperties updated = new MIConnectionsProperties();
        // Rebuilding from the list model must give back exactly what was loaded.
        updated.updateFromListModel(model);
        assertEquals(loaded, updated);

        File dir = Files.createTempDirectory("miconn").toFile();
        File file = new File(dir, "miconnections.properties");
        updated.store(dir.getPath(), model);
        Properties stored = new Properties();
        InputStream in = new FileInputStream(file);
        stored.load(in);
        in.close();
        // The temp file and folder are removed before comparing, so a failing assertion leaves
        // nothing behind.
        file.delete();
        dir.delete();
        // The written file, read as plain Properties, must equal what was loaded, so storing adds
        // and loses nothing.
        assertEquals(loaded, stored);
    }
}
