package flipboard.service;

/**
 * Something kept as a row of the app's database: the name of its table and its row id there.
 */
public interface Persistable {
    /**
     * The name of the table that holds the row.
     */
    String getListKey();

    int getId();
}
