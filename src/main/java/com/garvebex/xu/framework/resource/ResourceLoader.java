/*
 * Contract that resolves a resource path to a URL.
 */
package com.garvebex.xu.framework.resource;

import java.net.URL;

public interface ResourceLoader {
	URL load(String path);
}
