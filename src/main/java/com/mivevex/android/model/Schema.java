package com.mivevex.android.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivevex.shared.util.BCLog;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schema describes a database table.
 */
public class Schema {
  private static final BCLog log = BCLog.f;

  public final String tableName;
  public final int version;
  public final String[] primaryKeyColumns;

  private final String[] mSpecStrings;
  /**
   * Null until the first getColumnSpecs call, then reused for every later call.
   */
  private ColumnSpec[] mColumnSpecs;

  /**
   * Instantiates a Schema object using the given parameters.
   * Column spec strings are parsed lazily.
   *
   * @param version           schema version number, from 1 and up.
   * @param tableName         arbitrary name which will be used as a SQL table name
   * @param columnSpecStrings array of ColumnSpec strings like "talrevia_id/bandID TEXT NOT NULL",
   *                          meaning the database column name, followed by a slash and then the JSON
   *                          object key name, followed by SQL column definition.
   * @param primaryKeyColumns array of table column names which are in the primary key of this table.
   *                          may be null, in which case no PRIMARY KEY entry will be included in
   *                          the database create-table code.
   */
  public Schema(int version, String tableName, String[] columnSpecStrings, String[] primaryKeyColumns) {
    this.version = version;
    this.tableName = tableName;
    mSpecStrings = columnSpecStrings;
    this.primaryKeyColumns = primaryKeyColumns;
  }

  /**
   * Parses the column spec strings into ColumnSpec values, once.
   *
   * @return database column definition objects, parsed from the column spec strings
   * passed to the constructor.
   */
  private synchronized ColumnSpec[] getColumnSpecs() {
    // Synchronized so concurrent first calls parse the spec strings only once.
    if (mColumnSpecs != null) {
      return mColumnSpecs;
    }

    ColumnSpec[] specs = new ColumnSpec[mSpecStrings.length];
    for (int i = 0; i < specs.length; ++i) {
      Crashlytics.log("for table: " + tableName + ", parsing ColumnSpec: " + mSpecStrings[i]);
      specs[i] = ColumnSpec.parseString(mSpecStrings[i]);
    }
    mColumnSpecs = specs;
    return specs;
  }

  /**
   * Migrates data to the requested version within this schema, when the
   * database version is less than this schema version.
   * This method MAY be implemented in any subclass.
   * The default behavior is to throw an exception for any version.
   *
   * @param db database to receive changes.
   * @param migrateToVersion version to which we want to change.
   */
  public void migrateToVersion(SQLiteDatabase db, int migrateToVersion) {
    // Any version reaching this default throws, so raising a schema's version needs an override
    // that handles each step.
    throw new MigrationFailureException("incompatible schema change");
  }

  /**
   * Creates a table in the database according to the column specs.
   * The table will have a PRIMARY KEY as described in primaryKeyColumns.
   *
   * @param db where we'll create the table. it's assumed that the table does not exist.
   */
  public void createTable(SQLiteDatabase db) {
    StringBuilder sql = new StringBuilder();
    // Column definitions are appended verbatim, so constraints written in a spec string, such as a
    // column-level PRIMARY KEY, go straight into the SQL.
    sql.append("CREATE TABLE `").append(tableName).append("` (");
    boolean isFirstColumn = true;
    for (ColumnSpec spec : getColumnSpecs()) {
      if (isFirstColumn) {
        isFirstColumn = false;
      } else {
        sql.append(", ");
      }

      sql.append("`").append(spec.columnName).append("` ").append(spec.columnDefinition);
    }

    // Key column names are appended unquoted. Example: ContextTrackResume's schema ends with
    // PRIMARY KEY (contextType, contextId)).
    if (primaryKeyColumns != null) {
      // include a PRIMARY KEY definition in the table...
      sql.append(", PRIMARY KEY (");
      boolean isFirstPkColumn = true;
      for (String pkCol : primaryKeyColumns) {
        if (isFirstPkColumn) {
          isFirstPkColumn = false;
        } else {
          sql.append(", ");
        }
        sql.append(pkCol);
      }
      sql.append(")");
    }

    sql.append(")");
    db.execSQL(sql.toString());
  }

  /**
   * Inserts all items from a JSON array using this Schema.
   * Table columns are filled by matching column json name values against values in the JSON.
   * Rows are inserted in batches.
   *
   * @param db      database to receive the data
   * @param jsonArr source JSON data to be inserted
   * @param replace whether to use OR REPLACE (rather than OR IGNORE)
   * @throws JSONException if an array element is not a JSON object
   */
  public synchronized void insertFromJSON(SQLiteDatabase db, JSONArray jsonArr, boolean replace) throws JSONException {
    // A null or empty array inserts nothing and never touches the database.
    if (jsonArr == null || jsonArr.length() == 0) {
      log.b("insertFromJSON: skipping missing or empty array");
      return;
    }

    // batched insert means we compile one SQL statement made of a `SELECT ? AS column_name, ...` followed by
    // zero or more `UNION SELECT ?, ...`, one per row.
    // Limit each batch to min(500, floor(999 / columns.length)) rows, 999 being SQLite's default
    // maximum number of bound variables.
    final int maxRowsPerStatement = Math.min(
      jsonArr.length(),
      Math.min(
        500,
        (int) Math.floor(999d / (double) mSpecStrings.length)
      )
    );

    log.a("Inserting", jsonArr.length(), "items to", tableName, "(batch size", maxRowsPerStatement, ")");

    final String conflictResolutionStrategy = replace ? "OR REPLACE" : "OR IGNORE";

    // generate a comma-delimited list of columns for the INSERT:
    StringBuilder columnNamesCommaDelimited = new StringBuilder();
    boolean isFirstColumn = true;
    for (ColumnSpec spec : getColumnSpecs()) {
      if (isFirstColumn) {
        isFirstColumn = false;
      } else {
        columnNamesCommaDelimited.append(",");
      }
      columnNamesCommaDelimited.append("`").append(spec.columnName).append("`");
    }

    StringBuilder multiValueInsertStmt = new StringBuilder();
    List<Object> objList = new ArrayList<>(999);
    boolean isFirstInsertRow = true;
    int rowIdx = 0; // which record index in json array are we currently processing?
    int rowCount = 0; // how many rows have we added to the current batch?
    while (rowIdx < jsonArr.length()) {
      if (!isFirstInsertRow) {
        // UNION drops rows equal in every column within one batch, so such duplicates insert once.
        multiValueInsertStmt.append(" UNION ");
      }

      multiValueInsertStmt.append("SELECT ");
      // A non-object element throws JSONException; batches executed before it stay inserted, as no
      // transaction is opened here.
      JSONObject rowData = jsonArr.getJSONObject(rowIdx);
      boolean isFirstColInRow = true;
      for (ColumnSpec spec : getColumnSpecs()) {
        if (isFirstColInRow) {
          isFirstColInRow = false;
        } else {
          multiValueInsertStmt.append(", ");
        }

        multiValueInsertStmt.append("?");
        if (isFirstInsertRow) {
          // bind column name to first select of the batch:
          multiValueInsertStmt.append(" AS `").append(spec.columnName).append("`");
        }

        // A missing key and a JSON null both bind SQL NULL.
        if (rowData.isNull(spec.jsonName)) {
          objList.add(null);
        } else {
          objList.add(rowData.opt(spec.jsonName));
        }
      }

      // if the batch is full, or this is the final record, execute the insert:
      rowCount++;
      // Example: 450 elements with a batch size of 199 run as batches of 199, 199 and 52 rows.
      if (rowCount >= maxRowsPerStatement || rowIdx >= jsonArr.length() - 1) {
        String statement = "INSERT " + conflictResolutionStrategy + " INTO " + tableName +
          " (" + columnNamesCommaDelimited + ") " + multiValueInsertStmt;
        log.b("Inserting batch ending row #", rowIdx + 1, ", query:", statement);

        db.execSQL(statement, objList.toArray());
        // Clearing the arguments and SQL here keeps every batch within the variable limit.
        objList.clear();
        multiValueInsertStmt.setLength(0);

        // reset for the next batch:
        isFirstInsertRow = true;
        rowCount = 0;
      } else {
        isFirstInsertRow = false;
      }

      rowIdx++;
    }
  }

  /**
   * Reads a cursor contents and adds it to a JSON array, using column names as JSON keys.
   *
   * @param cursor data to add to JSON.
   * @return the JSON data instance.
   * @throws JSONException if database column type is not supported.
   */
  public JSONArray asJSON(Cursor cursor) throws JSONException {
    // Keys are database column names, not jsonName, so where the two differ this output does not
    // match what insertFromJSON reads.
    JSONArray arr = new JSONArray();

    final ColumnSpec[] columnSpecs = getColumnSpecs();
    while (cursor.moveToNext()) {
      JSONObject obj = new JSONObject();

      // copy column values into json values, skipping columns the cursor doesn't have:
      for (ColumnSpec spec : columnSpecs) {
        final int index = cursor.getColumnIndex(spec.columnName);
        if (index == -1) {
          continue;
        }

        if (cursor.isNull(index)) {
          // org.json put with a null value removes the key, so NULL columns are absent from the
          // object rather than JSON null.
          obj.put(spec.columnName, null);
        } else {
          switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_NULL:
              obj.put(spec.columnName, null);
              break;

            case Cursor.FIELD_TYPE_INTEGER:
              // 'integers' are always java longs! JSON value will be a number:
              obj.put(spec.columnName, cursor.getLong(index));
              break;

            case Cursor.FIELD_TYPE_FLOAT:
              // REAL values are narrowed to float precision.
              obj.put(spec.columnName, cursor.getFloat(index));
              break;

            case Cursor.FIELD_TYPE_STRING:
              obj.put(spec.columnName, cursor.getString(index));
              break;

            case Cursor.FIELD_TYPE_BLOB:
              // One BLOB value aborts the whole conversion.
              throw new JSONException("Schema: no support for JSON-izing BLOB data");
          }
        }
      }

      arr.put(obj);
    }

    return arr;
  }

  // column spec strings given to constructor have the format "dbColumnName[/jsonName] colDef",
  // so they contain everything we need to know about a particular column.  This is parsed into
  // an immutable format on first use:
  public static class ColumnSpec {
    public final String columnName;
    public final String jsonName;
    public final String columnDefinition;

    private ColumnSpec(String columnName, String jsonName, String columnDefinition) {
      this.columnName = columnName;
      // Without a slash part the JSON key is the column name itself.
      this.jsonName = (jsonName != null) ? jsonName : columnName;
      this.columnDefinition = columnDefinition;
    }

    /**
     * Creates a ColumnSpec from a string representation.
     *
     * @param bothStrings A string representation of this column, having the format: "name[/jsonName] definition"
     * @return a new ColumnSpec instance with any trailing '/name' component used as the JSON name.
     */
    public static ColumnSpec parseString(String bothStrings) {
      // Splits at the first whitespace run: "talrevia_id/bandID TEXT NOT NULL" gives
      // "talrevia_id/bandID" and "TEXT NOT NULL".
      String[] columnNameAndDef = bothStrings.split("\\s+", 2);
      if (columnNameAndDef.length < 2) {
        // both a name and a definition are required
        Crashlytics.log("Invalid ColumnSpec: " + bothStrings);
        throw new RuntimeException("Invalid ColumnSpec: " + bothStrings);
      }

      // "talrevia_id/bandID" gives column talrevia_id and JSON key bandID; anything after a second
      // slash is ignored.
      String[] nameAndMaybeAltKey = columnNameAndDef[0].split("/");
      String jsonName = null;
      if (nameAndMaybeAltKey.length > 1) {
        jsonName = nameAndMaybeAltKey[1];
      }

      return new ColumnSpec(nameAndMaybeAltKey[0], jsonName, columnNameAndDef[1]);
    }
  }

  // Thrown by migrateToVersion(SQLiteDatabase, int) to indicate that a migration has failed.
  public class MigrationFailureException extends RuntimeException {
    public MigrationFailureException(String message) {
      super(message);
    }
  }
}
