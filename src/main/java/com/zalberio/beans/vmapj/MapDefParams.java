package com.zalberio.beans.vmapj;

import com.zalberio.mapdefcontainer.MapDefContainer;

/**
 * Names a map definition: the container it is stored in and its name
 * there.
 */
public class MapDefParams
{
    private MapDefContainer m_container;
    private String m_mapName;

    /**
     * Creates the parameters of a map definition.
     *
     * @param container the container that holds the map definition
     * @param mapName   the name of the map definition in the container
     */
    public MapDefParams(MapDefContainer container, String mapName)
    {
        m_container = container;
        m_mapName = mapName;
    }

    /**
     * Returns the name of the map definition.
     *
     * @return the map name
     */
    public String getMapName()
    {
        return m_mapName;
    }

    /**
     * Returns the container of the map definition.
     *
     * @return the container
     */
    public MapDefContainer getMapDefContainer()
    {
        return m_container;
    }
}
