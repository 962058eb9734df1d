package app.database;

/**
 * The app's SQLite store (tables in app.database.tables). Reads run on a connection without a
 * transaction; writes run in one transaction that commits unless the callback asks for rollback.
 */
public interface Database {

    void write(WriteCallback callback);

    void rawRead(ReadCallback callback);

    interface WriteCallback {
        void run(Connection connection, TransactionControl transaction);
    }

    interface ReadCallback {
        void run(Connection connection);
    }

    interface TransactionControl {
        void setRollback(boolean rollback);
    }

    interface Connection {
        /**
         * @return the rows, or null on failure; the caller closes the cursor
         */
        Cursor query(String sql, Object... args);

        Cursor rawQuery(String sql);

        /**
         * @return false on failure
         */
        boolean execute(String sql, Object... args);

        boolean execSQL(String sql);
    }

    /**
     * Sits before the first row: call next before the first read.
     */
    interface Cursor extends AutoCloseable {
        boolean next();

        Object getValue(int column);

        String getString(int column);

        long getLong(int column);

        float getFloat(int column);

        int getInt(int column);

        Integer getNullableInt(int column);

        Long getNullableLong(int column);

        int getColumnIndex(String columnName);

        String getString(String columnName);

        float getFloat(String columnName);

        long getLong(String columnName);

        Long getNullableLong(String columnName);

        int getInt(String columnName);

        @Override
        void close();
    }
}
