package org.zennoren.plugins.datawarehouse;

import org.zennoren.plugins.views.search.explain.StreamQueryExplainer;

/**
 * Replaces the host's stream query explainer; nothing in the plug-in asks it anything yet.
 */
public class DataWarehouseStreamQueryExplainer implements StreamQueryExplainer {
}
