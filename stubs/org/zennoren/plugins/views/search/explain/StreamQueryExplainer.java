// Stand-in for the host's explanation of which streams a search reaches, which a plug-in may replace.
package org.zennoren.plugins.views.search.explain;

public interface StreamQueryExplainer {
}
