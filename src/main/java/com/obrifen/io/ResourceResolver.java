/*
 * Declares one lookup that maps a location string to a set of resource URLs.
 */
package com.obrifen.io;

import java.net.URL;
import java.util.Set;

public interface ResourceResolver {

	public Set<URL> getResources(String location);

}
