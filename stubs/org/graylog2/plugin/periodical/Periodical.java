// Stand-in for the host's periodical: work the server runs on a fixed schedule.
package org.graylog2.plugin.periodical;

public abstract class Periodical implements Runnable {
    public abstract int getInitialDelaySeconds();

    public abstract int getPeriodSeconds();

    public abstract void doRun();

    @Override
    public void run() {
        doRun();
    }
}
