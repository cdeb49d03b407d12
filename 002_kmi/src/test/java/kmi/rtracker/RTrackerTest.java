package kmi.rtracker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.etracker.ETrackerTest;

/** RTracker keeps the same database; its state moves go through its own classes. */
public class RTrackerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unitsMoveBetweenTheStateFolders() throws Exception {
        ETrackerTest.changeStates(ETrackerTest.database(tmp.getRoot(), "rtracker.cfg"), "kmi.rtracker.RTracker");
    }
}
