package org.zennoren.plugins.datawarehouse.output;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import org.graylog2.shared.journal.InMemoryJournal;

/**
 * The one Data Warehouse journal, handed out both as the journal and as a managed service.
 */
@Singleton
public class DataWarehouseJournalProvider implements Provider<InMemoryJournal> {
    private final InMemoryJournal journal;

    @Inject
    public DataWarehouseJournalProvider(DataWarehouseJournalConfig journalConfig) {
        this.journal = new InMemoryJournal(journalConfig.getJournalMaxEntries());
    }

    @Override
    public InMemoryJournal get() {
        return journal;
    }
}
