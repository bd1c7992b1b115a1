package com.zalberio.mjm.io;

import com.zalberio.mapj.MXJLog;
import com.zalberio.xmlprot.XMLUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The manager's configuration file, manager.xml. Its root
 * <code>manager</code> may hold the saved map preferences
 * (<code>preferences</code>), the recent maps (<code>recent-maps</code>),
 * the UI preferences (inside <code>ui-preferences</code>), the panels the
 * client may show (<code>allowed-panels</code> with
 * <code>&lt;panel class="..."/&gt;</code> children) and the
 * <code>taglib</code> entries of third-party tag libraries.
 */
public class MJMConfigFile
{
    private static final String ROOT_TAG = "manager";
    private static final String PREFERENCES_TAG = "preferences";
    private static final String UI_PREFERENCES_TAG = "ui-preferences";
    private static final String ALLOWED_PANELS_TAG = "allowed-panels";

    private Hashtable m_responseCache;
    private Document m_document;

    /**
     * Creates the configuration file reader.
     *
     * @param responseCache the servlet's response cache, keyed by request
     */
    public MJMConfigFile(Hashtable responseCache)
    {
        m_responseCache = responseCache;
    }

    /**
     * Reads the configuration and puts the saved preferences, recent maps,
     * UI preferences and allowed panels into the response cache under
     * their requests. A missing or unreadable file gives an empty
     * configuration.
     *
     * @param in the file's contents, or null when there is no file
     * @return the root element, whose <code>taglib</code> children name the
     *         third-party tag libraries
     */
    public Element readConfigFile(InputStream in)
    {
        m_document = null;
        if (in != null)
        {
            try
            {
                m_document = XMLUtils.createSAXBuilder(false).build(in);
            }
            catch (Exception e)
            {
                MXJLog.getLog().error("(MJM) Error reading manager.xml", e);
            }
        }
        if (m_document == null)
        {
            m_document = new Document(new Element(ROOT_TAG));
        }
        Element root = m_document.getRootElement();
        try
        {
            if (root.getChild(PREFERENCES_TAG) != null)
            {
                MapPreferencesResponse prefs = new MapPreferencesResponse();
                prefs.readData(root);
                m_responseCache.put(new MapPreferencesRequest(), prefs);
            }
            if (root.getChild(IOTags.RECENT_MAPS) != null)
            {
                RecentMapsResponse maps = new RecentMapsResponse();
                maps.readData(root);
                m_responseCache.put(new RecentMapsRequest(), maps);
            }
            Element ui = root.getChild(UI_PREFERENCES_TAG);
            if (ui != null)
            {
                UIPreferencesResponse uiPrefs = new UIPreferencesResponse();
                uiPrefs.readData(ui);
                m_responseCache.put(new UIPreferencesRequest(), uiPrefs);
            }
            AllowedPanelsResponse panels = new AllowedPanelsResponse();
            Element allowed = root.getChild(ALLOWED_PANELS_TAG);
            if (allowed != null)
            {
                panels.readData(allowed);
            }
            m_responseCache.put(new AllowedPanelsRequest(), panels);
        }
        catch (Exception e)
        {
            MXJLog.getLog().error("(MJM) Error reading manager.xml", e);
        }
        return root;
    }

    /**
     * Writes the configuration, with the given preferences in place of the
     * ones it was read with and everything else kept, and closes the
     * stream.
     *
     * @param out           the stream to write to, or null to write nothing
     * @param encoding      the encoding to write in
     * @param mapPrefs      the newest map preferences, or null to keep the old
     * @param recentMaps    the newest recent maps, or null to keep the old
     * @param uiPrefs       the newest UI preferences, or null to keep the old
     */
    public void writeConfigFile(OutputStream out, String encoding,
                                MapPreferencesResponse mapPrefs,
                                RecentMapsResponse recentMaps,
                                UIPreferencesResponse uiPrefs)
    {
        if (out == null)
        {
            return;
        }
        try
        {
            Element root = m_document.getRootElement();
            if (mapPrefs != null)
            {
                replaceChildren(root, mapPrefs.writeData());
            }
            if (recentMaps != null)
            {
                replaceChildren(root, recentMaps.writeData());
            }
            if (uiPrefs != null)
            {
                Element ui = uiPrefs.writeData();
                ui.setName(UI_PREFERENCES_TAG);
                root.removeChildren(UI_PREFERENCES_TAG);
                root.addContent(ui);
            }
            XMLUtils.output(m_document, out, encoding);
        }
        catch (Exception e)
        {
            MXJLog.getLog().error("(MJM) Error writing manager.xml", e);
        }
        finally
        {
            try
            {
                out.close();
            }
            catch (Exception ignore)
            {
            }
        }
    }

    /**
     * Moves each child of data into root, in place of root's children of
     * the same name.
     */
    private static void replaceChildren(Element root, Element data)
    {
        Iterator it = new ArrayList(data.getChildren()).iterator();
        while (it.hasNext())
        {
            Element child = (Element) it.next();
            root.removeChildren(child.getName());
            root.addContent(child.detach());
        }
    }
}
