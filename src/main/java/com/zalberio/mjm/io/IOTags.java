/*
 * Shared element and attribute names for the recent-item XML. IOUtils uses recent-map, name, type
 * and directory to write and read a map definition reference.
 */
package com.zalberio.mjm.io;

public interface IOTags
{
	public static final String CONTAINER = "container";

	public static final String DIRECTORY = "directory";

	public static final String RECENT_MAP = "recent-map";
	public static final String RECENT_MAPS = "recent-maps";
	public static final String RECENT_GEX_INFOS = "recent-globexplorer-infos";
	public static final String RECENT_IMAGE_URL = "recent-image-url";
	public static final String RECENT_METADATA_URL = "recent-metadata-url";
	public static final String RECENT_CLIENT_ID = "recent-client-id";
	public static final String RECENT_APP_ID = "recent-app-id";
	public static final String RECENT_LAYER_STACK = "recent-layer-stack";

	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String FILE = "file";
}
