/*
 * Database callback that writes each listed section's current position into the pos column of its
 * row, matched by row id. It logs only the rows that update reports as changed.
 */
package flipboard.service;

import android.content.ContentValues;

import java.util.List;

class SavePositionsAction extends DatabaseCallback {
    final SavePositionsTask task;

    SavePositionsAction(SavePositionsTask task) {
        this.task = task;
    }

    @Override
    public void execute() {
        for (Section s : (List<Section>) task.sections) {
            ContentValues values = new ContentValues();
            values.put("pos", s.getPosition());
            if (update(values, "id = ?", new String[]{String.valueOf(s.getId())})) {
                UserData.log.debug("set db section pos: %s: %d ", s.getTitle(), s.getPosition());
            }
        }
    }
}
