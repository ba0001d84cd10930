package org.zennoren.plugins.datawarehouse.output;

import com.github.joschi.jadconfig.Parameter;

import org.graylog2.Configuration;
import org.graylog2.plugin.PluginConfigBean;

/**
 * Settings of the Data Warehouse journal. Above the utilization threshold (percent) the journal
 * reader commits at once instead of waiting for the commit interval.
 */
public class DataWarehouseJournalConfig implements PluginConfigBean {
    @Parameter(value = "data_warehouse_journal_utilization_threshold")
    private int journalUtilizationThreshold = 95;

    @Parameter(value = "data_warehouse_journal_max_entries")
    private long journalMaxEntries = 1_000_000L;

    public DataWarehouseJournalConfig(Configuration configuration) {
    }

    public int getJournalUtilizationThreshold() {
        return journalUtilizationThreshold;
    }

    public long getJournalMaxEntries() {
        return journalMaxEntries;
    }
}
