// Stand-in for the host's reference to a search that a plug-in ships and that must not be cleaned up.
package org.zennoren.plugins.views.search.db;

public record StaticReferencedSearch(String id) {
}
