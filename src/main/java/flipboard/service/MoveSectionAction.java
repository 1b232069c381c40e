/*
 * Performs one section move as a UserData state change. The section at fromIndex is taken out and
 * put back at toIndex, and then positions are renumbered. Indexes outside the checked range make
 * it report no change.
 */
package flipboard.service;

class MoveSectionAction implements UserData.StateChange {
    final MoveSectionTask task;

    MoveSectionAction(MoveSectionTask task) {
        this.task = task;
    }

    @Override
    public boolean run() {
        if ((task.fromIndex < task.userData.sections.size()) && (task.toIndex <= task.userData.sections.size())) {
            Section section = task.userData.sections.remove(task.fromIndex);
            task.userData.sections.add(task.toIndex, section);
            task.userData.updateSectionPositions(task.userData.sections, true);
        } else {
            return false;
        }
        return true;
    }
}
