/*
 * Runnable that moveSection schedules. When it runs, it applies a MoveSectionAction through
 * applyStateChange, so the move happens under the state lock and queues a server sync.
 */
package flipboard.service;

class MoveSectionTask implements Runnable {
    final UserData userData;
    final int fromIndex;
    final int toIndex;

    MoveSectionTask(UserData userData, int fromIndex, int toIndex) {
        this.userData = userData;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    @Override
    public void run() {
        userData.applyStateChange(new MoveSectionAction(this));
    }
}
