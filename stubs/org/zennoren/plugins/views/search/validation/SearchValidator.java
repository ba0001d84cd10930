// Stand-in for the host's check of a search before it runs.
package org.zennoren.plugins.views.search.validation;

public interface SearchValidator {
}
