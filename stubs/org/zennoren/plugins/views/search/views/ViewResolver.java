// Stand-in for the host's source of views that a plug-in holds itself, named by a prefix of the view id.
package org.zennoren.plugins.views.search.views;

public interface ViewResolver {
}
