// Stand-in for the host's leader election: the runner is a cluster of one node, which leads.
package org.graylog2.cluster.leader;

public class LeaderElectionService {
    public boolean isLeader() {
        return true;
    }
}
