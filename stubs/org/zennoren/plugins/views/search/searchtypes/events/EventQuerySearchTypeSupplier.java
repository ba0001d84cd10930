// Stand-in for the host's source of extra search types for event queries.
package org.zennoren.plugins.views.search.searchtypes.events;

public interface EventQuerySearchTypeSupplier {
}
