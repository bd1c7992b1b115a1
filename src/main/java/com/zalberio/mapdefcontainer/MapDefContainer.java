package com.zalberio.mapdefcontainer;

/**
 * A place where map definitions are stored.
 */
public interface MapDefContainer
{
}
