/*
 * Converts a MapDefParams into a recent-map element and back again. composeRecentMap records the
 * map name and, for file-based containers, the type "file" and the directory as a child element.
 * resolveRecentMap reads those back, so a file container round-trips to an equivalent one.
 */
package com.zalberio.mjm.io;

import com.zalberio.beans.vmapj.MapDefParams;
import com.zalberio.mapdefcontainer.FileMapDefContainer;
import com.zalberio.mapdefcontainer.MapDefContainer;

import org.jdom.Element;

public final class IOUtils
{
	public static final Element composeRecentMap (MapDefParams mdp)
	{
		Element me = new Element (IOTags.RECENT_MAP);
		me.setAttribute (IOTags.NAME, mdp.getMapName ());
		MapDefContainer mdc = mdp.getMapDefContainer ();
		// Only FileMapDefContainer gets a type and directory. Any other container is written with
		// just the name.
		if (mdc instanceof FileMapDefContainer)
		{
			me.setAttribute (IOTags.TYPE, "file");
			Element directory = new Element (IOTags.DIRECTORY);
			directory.setText (((FileMapDefContainer) mdc).getDirectory());
			me.addContent (directory);
		}
		return me;
	}

	public static final MapDefParams resolveRecentMap (Element e)
	{
		String type = e.getAttributeValue (IOTags.TYPE);
		MapDefContainer mdc = null;
		// The type attribute must be present, or equals on null throws. Any type other than "file"
		// leaves the container null.
		if (type.equals ("file"))
		{
			mdc = new FileMapDefContainer (e.getChildText (IOTags.DIRECTORY));
		}
		return new MapDefParams (mdc, e.getAttributeValue (IOTags.NAME));
	}

}
