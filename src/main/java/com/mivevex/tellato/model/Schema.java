/*
 * Describes one SQLite table by version, name, column spec strings and primary key, and builds SQL
 * from that description: CREATE TABLE, batched INSERT from JSON arrays, and copy migrations. The
 * column specs are parsed into ColumnSpec objects on first use and cached, and readRows,
 * execCreateTable and insertFromJSON all read the columns through that cache. A copy migration
 * creates a suffixed twin table, copies rows into it with column translations, drops the original
 * and renames the twin into its place, so those steps must run in that order. Subclasses can hook
 * afterCreate and override migrateToVersion, whose default throws MigrationFailureException.
 */
package com.mivevex.tellato.model;

import android.util.Pair;

import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import app.database.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Schema {

    public Schema( int version, String tableName, String[] columnSpecs, String[] primaryKeys )
    {
        this.version = version;
        this.tableName = tableName;
        this.columnSpecs = columnSpecs;
        this.primaryKeys = primaryKeys;
    }

    public final int version;

    public final String tableName;

    /**
     * Each entry has the form "name[/sourceName] TYPE", for example "id INTEGER", and is parsed by
     * ColumnSpec.parse.
     */
    public final String[] columnSpecs;

    /**
     * Appended to tableName to name the temporary copy table, for example "tracks" becomes
     * "tracks__copy_migration"; it is public and mutable, and createCopyTable, copyRows and
     * finishCopyMigration must all see the same value.
     */
    public String copySuffix = "__copy_migration";

    /**
     * When null, no PRIMARY KEY clause is generated; key names are written unquoted.
     */
    public final String[] primaryKeys;

    /**
     * Hook that only createTable calls, right after the real table is created; createCopyTable
     * does not call it.
     */
    public void afterCreate(Database.Connection transaction) {}

    /**
     * Reads every remaining row into a map keyed by column name; a null cursor gives an empty
     * list, columns the cursor lacks (index -1) are left out of the map, and SQL NULL is stored as
     * JSONObject.NULL, so a key that is present never maps to Java null.
     */
    public List<Map<String, Object>> readRows( Database.Cursor c )
    {
        List<Map<String, Object>> rows = new ArrayList<>(10);
        ColumnSpec[] columns = this.getColumns();
        while( c != null && c.next() )
        {
            Map<String, Object> row = new HashMap<>();
            for( ColumnSpec cs : columns )
            {
                int column = c.getColumnIndex( cs.name );
                if( column != -1 )
                {
                    Object v = c.getValue( column );
                    row.put( cs.name, (v == null) ? JSONObject.NULL : v );
                }
            }
            rows.add( row );
        }

        return rows;
    }

    public boolean tableExists( Database.Connection transaction, String tableName )
    {
        // Looks up the given name rather than this.tableName, bound as a parameter; the result is
        // true only when sqlite_master returns a matching table row.
        try ( Database.Cursor c = transaction.query( "SELECT name FROM sqlite_master WHERE type='table' AND name=?", new Object[]{ tableName } ) )
        {
            return c != null && c.next();
        }
    }

    public void createTable(Database.Connection transaction)
    {
        // The empty suffix makes this create the real table, and only after that does afterCreate
        // run.
        this.execCreateTable( transaction, "" );
        afterCreate(transaction);
    }

    public void createCopyTable(Database.Connection transaction)
    {
        LOG.debug( "creating copy-migration table:", this.tableName + copySuffix );
        this.execCreateTable( transaction, copySuffix );
    }

    /**
     * With columns "id INTEGER" and "name TEXT" and primary keys {"id"} this runs CREATE TABLE `t`
     * (`id` INTEGER, `name` TEXT, PRIMARY KEY (id)); the type part of each spec is appended
     * verbatim, so any constraints written in the spec become part of the column definition.
     */
    public void execCreateTable( Database.Connection transaction, String suffix )
    {
        StringBuilder sb = new StringBuilder();

        sb.append( "CREATE TABLE `" ).append( this.tableName ).append( suffix ).append( "` (" );

        boolean first = true;
        for( ColumnSpec cs : this.getColumns() )
        {
            if( first )
            {
                first = false;
            }
            else
            {
                sb.append( ", " );
            }
            sb.append( "`" ).append( cs.name ).append( "` " ).append( cs.type );
        }

        if( this.primaryKeys != null )
        {
            sb.append( ", PRIMARY KEY (" );
            first = true;
            for( String k : this.primaryKeys )
            {
                if( first )
                {
                    first = false;
                }
                else
                {
                    sb.append( ", " );
                }
                sb.append( k );
            }
            sb.append( ")" );
        }

        sb.append( ")" );

        transaction.execSQL( sb.toString() );
    }

    /**
     * One step of an in-place migration of the older SQLite tables, which override it for each
     * version step they handle; any step that reaches this default is incompatible.
     */
    public void migrateToVersion( android.database.sqlite.SQLiteDatabase db, int toVersion )
    {
        throw new MigrationFailureException( "incompatible schema change" );
    }

    /**
     * Throws MigrationFailureException whatever oldVersion is.
     */
    public void failIncompatible(Database.Connection transaction, int oldVersion)
    {
        throw new MigrationFailureException( "incompatible schema change" );
    }

    /**
     * The order matters: the copy table must exist before rows are inserted into it, and
     * finishCopyMigration drops the original, so it can only come after the copy.
     */
    public void runCopyMigration(Database.Connection transaction, List<Pair<String, String>> columnTranslations)
    {
        this.createCopyTable( transaction );
        this.copyRows( transaction, columnTranslations );
        this.finishCopyMigration( transaction );
    }

    public void copyRows(Database.Connection transaction, List<Pair<String, String>> columnTranslations)
    {
        this.insertCopyRows(transaction, columnTranslations, this.tableName, this.tableName + copySuffix );
    }

    /**
     * Each pair maps a source expression (first) to a destination column (second). A source made
     * only of word characters is backtick-quoted as a column name, and anything else is inserted
     * verbatim. For example [("id","id"), ("COALESCE(n, '')","name")] gives INSERT INTO
     * `t__copy_migration` (`id`, `name`) SELECT `id`, COALESCE(n, '') FROM `t`. A bare number also
     * matches the word pattern, so it is quoted as an identifier as well.
     */
    public void insertCopyRows(Database.Connection transaction,
                        List<Pair<String, String>> columnTranslations,
                        String fromTable,
                        String toTable )
    {
        StringBuilder sb = new StringBuilder();

        sb.append( "INSERT INTO `" ).append( toTable ).append( "` (" );

        boolean first = true;
        for( Pair<String, String> p : columnTranslations )
        {
            if( first )
            {
                first = false;
            }
            else
            {
                sb.append( ", " );
            }
            sb.append( "`" ).append( p.second ).append( "`" );
        }

        sb.append( ") SELECT " );

        first = true;
        for( Pair<String, String> p : columnTranslations )
        {
            if( first )
            {
                first = false;
            }
            else
            {
                sb.append( ", " );
            }

            boolean plainSpec = p.first.matches( "^\\w+$" );
            if( plainSpec )
            {
                sb.append( "`" );
            }
            sb.append( p.first );
            if( plainSpec )
            {
                sb.append( "`" );
            }
        }

        sb.append( " FROM `" ).append( fromTable ).append( "`" );

        LOG.debug( "executing copy-migration sql:", sb.toString() );
        // When execSQL reports failure this throws, which stops runCopyMigration before
        // finishCopyMigration can drop the original table.
        if( !transaction.execSQL( sb.toString() ) )
        {
            throw new RuntimeException( "copy-migration failed!" );
        }
    }

    /**
     * Drops the original table first so that the rename can take its name; the rows that were
     * copied into the suffixed table are the only ones left afterwards.
     */
    public void finishCopyMigration(Database.Connection transaction)
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "DROP TABLE `" ).append( this.tableName ).append( "`" );
        LOG.debug( "finishing copy-migration (1):", sb.toString() );
        transaction.execSQL( sb.toString() );

        sb = new StringBuilder();
        sb.append( "ALTER TABLE `" ).append( this.tableName ).append( this.copySuffix );
        sb.append( "` RENAME TO `" ).append( this.tableName ).append( "`" );
        LOG.debug( "finishing copy-migration (2):", sb.toString() );
        transaction.execSQL( sb.toString() );
    }

    /**
     * Cache filled by getColumns; while it is null, the next getColumns call parses columnSpecs
     * again.
     */
    public ColumnSpec[] columns;

    /**
     * Synchronized so that concurrent first calls parse only once; if any spec fails to parse, the
     * exception leaves the cache null.
     */
    public synchronized ColumnSpec[] getColumns()
    {
        if( this.columns != null )
        {
            return this.columns;
        }

        int count = this.columnSpecs.length;
        ColumnSpec[] a = new ColumnSpec[count];
        for (int x = 0; x < count; x++)
        {
            LOG.verbose( "for table: " + this.tableName + ", parsing ColumnSpec: " + this.columnSpecs[x] );
            a[x] = ColumnSpec.parse( this.columnSpecs[x] );
        }
        this.columns = a;
        return a;
    }

    public static final BCLog LOG = BCLog.DATA_LOG;

    /**
     * Returns true for a null or empty array and false as soon as one batch fails. Batches that
     * ran before the failure have already been executed in the transaction. allowReplace chooses
     * INSERT OR REPLACE over INSERT OR IGNORE when a row conflicts with an existing one.
     */
    public synchronized boolean insertFromJSON(Database.Connection transaction, JSONArray items, boolean allowReplace ) throws JSONException
    {
        // keeps each batch within 999 bound parameters and at most MAXPERBATCH rows
        final int MAXPERBATCH = 500;
        final int arrCount = ( items == null) ? 0 : items.length();
        if( arrCount == 0 )
        {
            LOG.debug( "insertFromJSON: skipping missing or empty array" );
            return true;
        }

        // The batch size keeps rows × columns within 999 bound parameters. With 4 columns,
        // floor(999/4)=249 and min(500, 249)=249, and only 100 items lower it to 100; with a
        // single column, 999 is capped at 500.
        int batchSize = Math.min( Math.min( MAXPERBATCH, (int)Math.floor((999.0 / (double)this.columnSpecs.length)) ), arrCount );

        LOG.info( "Inserting", arrCount, "items to", this.tableName, "(batch size", batchSize, "), raw json:\n", items.toString() );

        StringBuilder columnList = new StringBuilder();

        // we build up a query over [batchSize] records to insert into the table -
        // it goes a little something like this:
        // insert [or replace] into table ([cols])
        // SELECT [?id? AS `id`, ] [?name? AS `name`, ] ?, ?
        // UNION
        // SELECT ...

        boolean first = true;
        // Built once and reused as the column list of every batch's INSERT.
        for( ColumnSpec col : this.getColumns() )
        {
            if( first )
            {
                first = false;
            }
            else
            {
                columnList.append( "," );
            }
            columnList.append( "`" ).append( col.name ).append("`");
        }

        StringBuilder queryEnd = new StringBuilder();
        List<Object> args = new ArrayList<>(999);

        // while building the query, we:
        // - keep a sequence number (seq) - we start at 0, and increase by one for
        // each JSON object parsed and added to the query.
        // - when seq > 0, we add a " UNION " to the query.
        // - when seq == 0, we add " ?column? AS `?column?`" to the query for each column
        // in the ColumnSpec
        // - we append " ? " to the query for each column in the spec
        // - when we've added batchsize seqs or reached the last item, we run the built
        // query, reset everything, and continue.

        int seq = 0;

        for( int x = 0; x < items.length(); x++ )
        {
            // True for every row after the first in the current batch; only the first SELECT
            // carries the AS aliases.
            final boolean signalUnion = (seq > 0);
            if( signalUnion )
            { queryEnd.append(" UNION "); }

            queryEnd.append( "SELECT " );

            first = true;
            // org.json throws JSONException here if the element is not an object, and that
            // exception ends the whole insert.
            JSONObject o = items.getJSONObject( x );
            for( ColumnSpec col : this.getColumns() )
            {
                if( first )
                {
                    first = false;
                }
                else
                {
                    queryEnd.append( ", " );
                }
                queryEnd.append( "?" );
                if( !signalUnion )
                {
                    // the first row has aliasing, after which we can omit it
                    queryEnd.append( " AS `" ).append( col.name ).append("`" );
                }
                // isNull is true both when the key is missing and when it holds JSON null, so both
                // bind SQL NULL; values are looked up by sourceName, not by the stored column
                // name.
                if( o.isNull( col.sourceName ) )
                {
                    args.add( null );
                }
                else
                {
                    args.add( o.opt( col.sourceName ) );
                }
            }

            seq++;

            // Runs on a full batch or on the last item. With 5 items and a batch size of 2,
            // batches run after rows 2, 4 and 5. Because the SELECTs are joined with UNION,
            // identical rows in one batch are inserted only once.
            if( seq >= batchSize || x >= items.length() - 1 )
            {
                StringBuilder query = new StringBuilder().append("INSERT ").append( allowReplace ? "OR REPLACE" : "OR IGNORE" );
                query.append( " INTO " ).append( this.tableName ).append( " (" );
                query.append( columnList ).append( ") " ).append( queryEnd );

                LOG.debug( "Inserting batch ending row #", x + 1, ", query:", query.toString() );
                if( !transaction.execute( query.toString(), args.toArray() ) )
                {
                    LOG.debug( "insertFromJSON update failure, bailing after batch" );
                    return false;
                }

                // Clearing these lets the next batch start again with an aliased first SELECT and
                // with its own parameter list.
                queryEnd.setLength( 0 );
                args.clear();
                seq = 0;
            }

        }

        return true;
    }

    // if ColumnSpec#sourceName is provided, it's used as the key for values in the source JSON. It is not used for the stored field
    // name (ColumnSpec#name). In the spec string the source name follows the column name after a slash, e.g. "name/source TYPE".
    public static class ColumnSpec
    {
        /**
         * A null sourceName falls back to name, so JSON keys default to the column name.
         */
        public ColumnSpec(String name, String sourceName, String type)
        {
            this.name = name;
            this.sourceName = sourceName == null ? name : sourceName;
            this.type = type;
        }

        public final String name;
        public final String sourceName;
        public final String type;

        /**
         * Splits at the first whitespace run so that the rest stays together as the type:
         * "title/name TEXT NOT NULL" gives name "title", sourceName "name" and type "TEXT NOT
         * NULL". A spec without a type is reported and then throws; with "a/b/c" only "b" is used
         * as the source name.
         */
        public static ColumnSpec parse(String spec)
        {
            String[] p = spec.split( "\\s+", 2 );
            if( p.length < 2 )
            {
                Platform.getConfiguration().reportError( new IllegalArgumentException( "Invalid ColumnSpec: " + spec ) );
                throw new RuntimeException( "Invalid ColumnSpec: " + spec );
            }

            String[] n = p[0].split( "/" );
            String sourceName = null;
            if( n.length > 1 )
            {
                sourceName = n[1];
            }
            return new ColumnSpec( n[0], sourceName, p[1] );
        }
    }

    public static class MigrationFailureException extends RuntimeException
    {
        public MigrationFailureException( String message )
        {
            super( message );
        }
    }
}
