/*
 * Runnable that updateSectionPositions schedules one second after a renumbering. It runs
 * SavePositionsAction inside a transaction on the sections table.
 */
package flipboard.service;

import java.util.List;

class SavePositionsTask implements Runnable {
    final UserData userData;
    final List sections;

    SavePositionsTask(UserData userData, List sections) {
        this.userData = userData;
        this.sections = sections;
    }

    @Override
    public void run() {
        userData.manager.runInTableTransaction("sections", true, new SavePositionsAction(this));
    }
}
