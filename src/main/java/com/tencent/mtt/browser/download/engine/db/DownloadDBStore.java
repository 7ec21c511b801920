/*
 * Keeps download tasks and their byte-range slices in SQLite, either in a file or, for processes
 * not in processWhitelist, in an in-memory database, and answers the engine's lookups through
 * IDownloadDBPolicy. Every read goes through runQuery with a BaseQuery subclass that supplies
 * table, selection, arguments and order, and turns each cursor row into a task (via taskPolicy and
 * the optional taskConverter) or into a slice (via cursorToSlice). Writes go through insertRows,
 * updateRows and deleteRows, which open the database lazily through getWritableDb and swallow
 * failures, returning zero counts. New task ids come from idCounter, which ensureMaxIdLoaded seeds
 * from the table once before the first id is handed out. Asynchronous column updates are queued on
 * the single DbThread, so they run one at a time in posting order.
 */
package com.tencent.mtt.browser.download.engine.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.tencent.mtt.browser.download.engine.DownloadInfo;
import com.tencent.mtt.browser.download.engine.DownloadTask;
import com.tencent.mtt.browser.download.engine.IDownloadDBPolicy;
import com.tencent.mtt.browser.download.engine.IDownloadTaskConverter;
import com.tencent.mtt.browser.download.engine.IDownloadTaskPolicy;
import com.tencent.mtt.browser.download.engine.IReporter;
import com.tencent.mtt.browser.download.engine.PauseReason;
import com.tencent.mtt.browser.download.engine.config.IDownloadConfig;
import com.tencent.mtt.browser.download.engine.slice.DownloadSlice;
import com.tencent.mtt.browser.download.engine.utils.DLogger;
import com.tencent.mtt.browser.download.engine.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class DownloadDBStore extends SQLiteOpenHelper implements IDownloadDBPolicy {
    /**
     * Processes named here get the on-disk database file; any other name, or an empty one, gets an
     * in-memory database (see initAndGetInstance).
     */
    private static final List<String> processWhitelist = new ArrayList<>();

    static {
        processWhitelist.add("com.tencent.mtt");
        processWhitelist.add("com.tencent.mm:tools");
        processWhitelist.add("com.tencent.mobileqq:tool");
    }

    private final IDownloadConfig config;
    private final IDownloadTaskConverter taskConverter;
    private final IDownloadTaskPolicy taskPolicy;
    private final String processName;
    private final boolean isMemoryDb;
    private static final String maxIdQuery = "SELECT MAX(id) FROM " + DownloadTable.TABLE_NAME + ";";
    // -1024 marks that the max id has not been loaded from the database yet
    private AtomicInteger idCounter = new AtomicInteger(-1024);
    /**
     * Created once by initAndGetInstance and kept for the life of the process.
     */
    private static DownloadDBStore instance;
    /**
     * Single background thread for commitChange's async path; one looper serves it, so queued
     * updates run in the order they were posted.
     */
    private DbThread dbThread;
    private Context context;

    private class DbThread extends HandlerThread {
        private Handler handler;

        DbThread() {
            super("down_db", Process.THREAD_PRIORITY_BACKGROUND);
            // start must come before getLooper, because HandlerThread.getLooper returns null for a
            // thread that is not alive and otherwise waits until the looper exists; this binds the
            // Handler to this thread's looper.
            start();
            handler = new Handler(getLooper());
        }

        public void post(Runnable runnable) {
            handler.post(runnable);
        }
    }

    private DownloadDBStore(Context context, String processName, boolean isMemoryDb,
                            IDownloadTaskPolicy taskPolicy,
                            IDownloadConfig config) {
        // A null name makes SQLiteOpenHelper open an in-memory database, which is lost when the
        // helper is closed or the process ends; the schema version is fixed at 1.
        super(context, isMemoryDb ? null : "new_download", null, 1);
        this.processName = processName;
        this.isMemoryDb = isMemoryDb;
        this.taskPolicy = taskPolicy;
        this.config = config;
        // Read once here, whereas getReporter is read from config again at each failed
        // beginTransaction.
        this.taskConverter = config.getTaskConverter();
        // The thread starts inside the constructor, so the store owns one running thread from
        // creation on.
        this.dbThread = new DbThread();
        this.context = context;
    }

    /**
     * Only the first call builds the store; later calls return it and ignore their arguments,
     * including a different context or config. Synchronized so concurrent first calls cannot build
     * two stores.
     */
    public synchronized static IDownloadDBPolicy initAndGetInstance(Context context, IDownloadTaskPolicy policy, IDownloadConfig config) {
        if (instance == null) {
            final String processName = Utils.getProcessName(context);
            // For example, a null or empty name from Utils.getProcessName, or any name not in the
            // whitelist, yields isMemoryDb true.
            boolean isMemoryDb = (TextUtils.isEmpty(processName) || !processWhitelist.contains(processName));
            instance = new DownloadDBStore(context, processName, isMemoryDb, policy, config);
            DLogger.d("QB_DOWN::DownDBStore", "[INIT] DownloadDBStore process_name=[" + processName + "], isMemoryDB=[" + isMemoryDb + "]");
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DLogger.d("QB_DOWN::DownDBStore", "[CREATE_DB] process_name=[" + processName + "]");
        // onCreate runs only when the database has no schema yet, so the copy from the old store
        // inside createTables happens once per database file.
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DLogger.d("QB_DOWN::DownDBStore", "[UPDATE_DB] called with: db = [" + db + "], oldVersion = [" + oldVersion + "], newVersion = [" + newVersion + "]");
    }

    @Override
    public List<DownloadTask> getAllDownloadList(boolean isHidden) {
        // Rows with status 7 are never returned, and hidden_task is matched as 1 or 0; there is no
        // ORDER BY, unlike queryTaskList's newest-first order.
        return queryDownloadList("status<>7 AND hidden_task=" + (isHidden ? 1 : 0), null);
    }

    @Override
    public SQLiteDatabase getDatabase() {
        // May return null when the database can't be opened, so callers must check.
        return getWritableDb();
    }

    @Override
    public List<DownloadTask> getDownloadedList() {
        // queryTaskList results are ordered by create_time, newest first.
        return queryTaskList("status=3");
    }

    @Override
    public List<DownloadTask> getAllVideoDownloadList() {
        return queryDownloadList("status<>7 AND type=1", null);
    }

    @Override
    public List<DownloadTask> getAllDownloadList() {
        // Unlike the boolean overload, this one doesn't filter on hidden_task and orders the rows
        // newest first.
        return queryTaskList("status!=7");
    }

    @Override
    public DownloadTask getDownloadTask(int taskId) {
        // Returns the first matching row, or null when none matches or the query fails.
        return queryFirstTask("id=" + taskId, null);
    }

    @Override
    public DownloadTask getDownloadTask(String url) {
        // The url is passed as a bound argument. If several rows share the url, which one comes
        // back depends on SQLite's row order, since queryDownloadList sets no ORDER BY.
        return queryFirstTask("url=?", new String[]{url});
    }

    @Override
    public DownloadTask getDownloadTask(String url, String postData) {
        // post_data must match exactly; a null postData makes the argument binding throw, which
        // runQuery catches, so null is returned.
        return queryFirstTask("url=? AND post_data=?", new String[]{url, postData});
    }

    @Override
    public DownloadTask getApkDownloadTask(String pkgName) {
        return queryFirstTask("pkg_name=?", new String[]{pkgName});
    }

    @Override
    public DownloadTask getNotCompletedDownloadTask(String url) {
        // Excludes the same four status values as getNotCompletedTaskList; status 3 is the value
        // getDownloadedList selects.
        return queryFirstTask("url=? AND status!=3 AND status!=7 AND status!=8 AND status!=9",
                new String[]{url});
    }

    @Override
    public List<DownloadTask> getNotCompletedTaskList() {
        // Same row conversion as queryDownloadList, but with no bound arguments and no ordering.
        return runQuery(new BaseQuery<DownloadTask>("status!=3 AND status!=7 AND status!=8 AND status!=9", DownloadTable.TABLE_NAME) {

            public DownloadTask cursorToTask(Cursor c) {
                DownloadTask task = taskPolicy.cursor2DownloadTask(c);
                if (taskConverter != null)
                    return taskConverter.convertDownloadTask(task.getTaskType(), task);
                else return task;
            }

            @Override
            public String[] getQuerySelectionArg() {
                return null;
            }

            @Override
            public DownloadTask onCursorItemResult(Cursor cursor) {
                return cursorToTask(cursor);
            }
        });
    }

    @Override
    public DownloadTask getDownloadedTask(String urlOrDownloadPath) {
        // Despite the parameter name, only the url column is compared.
        return queryFirstTask("url=? AND status=3", new String[]{urlOrDownloadPath});
    }

    @Override
    public DownloadTask getDownloadedTask(String directory, String fileName) {
        return queryFirstTask("folder_path=? AND file_name=? AND status=3",
                new String[]{directory, fileName});
    }

    @Override
    public DownloadTask getPreDownloadTask(String location) {
        // In SQLite LIKE, '_' matches any single character, so location must appear with at least
        // one character on each side. For location "home" the pattern "%_home_%" matches
        // "a_home_b" and also "xhomey"; any '%' or '_' inside location acts as a wildcard too.
        return queryFirstTask("annotation LIKE \"@PREDOWNLOAD%\" AND annotation_ext LIKE ? AND status!=7 AND status!=8 AND status!=9",
                new String[]{"%_" + location + "_%"});
    }

    @Override
    public List<DownloadTask> getAllPreDownloadTask() {
        return queryTaskList("annotation LIKE \"@PREDOWNLOAD%\" AND status!=7 AND status!=8 AND status!=9");
    }

    @Override
    public DownloadTask newDownloadTask(DownloadInfo info, boolean saveToDB) {
        // Must run before the first incrementAndGet, or the first id would be -1023. For example,
        // with a stored max id of 41 the next task gets 42.
        ensureMaxIdLoaded();
        DownloadTask task = taskPolicy.downloadInfo2DownloadTask(context, info, idCounter.incrementAndGet());
        if (saveToDB) {
            // With saveToDB false the id is still consumed, so the next task skips it.
            insertToDb(task);
        }
        return task;
    }

    @Override
    public List<DownloadTask> newDownloadTaskList(List<DownloadInfo> infoList) {
        ensureMaxIdLoaded();
        // Returns null, not an empty list, for null or empty input.
        List<DownloadTask> rst = null;
        if (infoList != null && !infoList.isEmpty()) {
            List<ContentValues> insertList = new ArrayList<>();
            rst = new ArrayList<>();
            for (DownloadInfo info : infoList) {
                // Ids are taken one by one in list order, so three infos after max id 41 get 42,
                // 43 and 44.
                DownloadTask task = taskPolicy.downloadInfo2DownloadTask(context, info, idCounter.incrementAndGet());
                insertList.add(taskPolicy.downloadTask2ContentValue(task));
                rst.add(task);
            }
            // All rows go in one transaction: if any insert throws, none is committed, yet the
            // tasks are still returned with their ids.
            insertRows(DownloadTable.TABLE_NAME, insertList);
        }
        return rst;
    }

    @Override
    public void insertToDb(DownloadTask task) {
        final List<ContentValues> tasks = new ArrayList<>();
        // Goes through insertRows, so even a single row is written inside a transaction.
        tasks.add(taskPolicy.downloadTask2ContentValue(task));
        insertRows(DownloadTable.TABLE_NAME, tasks);
    }

    @Override
    public void insertToDb(List<DownloadTask> taskList) {
        if (taskList != null && !taskList.isEmpty()) {
            List<ContentValues> insertList = new ArrayList<>(taskList.size());
            for (DownloadTask t : taskList) {
                insertList.add(taskPolicy.downloadTask2ContentValue(t));
            }
            insertRows(DownloadTable.TABLE_NAME, insertList);
        }
    }

    @Override
    public void beginBatchUpdate() {

    }

    @Override
    public void endBatchUpdate() {

    }

    @Override
    public void commitChange(final int taskId, final ColumnType type, final String column,
                             final Object value, boolean async) {
        // The async path writes on dbThread, so the write may land after this method returns and
        // after later synchronous writes made from the caller's thread.
        if (async) {
            dbThread.post(new Runnable() {
                @Override
                public void run() {
                    // buildValues also runs on the background thread, so a value of the wrong
                    // boxed type fails there rather than in the caller.
                    updateDownloadTask(taskId, buildValues(type, column, value));
                }
            });
        } else {
            updateDownloadTask(taskId, buildValues(type, column, value));
        }
    }

    @Override
    public void updateDownloadTask(int taskId, ContentValues values) {
        final String whereClause = "id=" + taskId;
        updateRows(DownloadTable.TABLE_NAME, values, whereClause);
    }

    @Override
    public int removeDownloadTaskRecord(int taskId) {
        // Deletes only the task row; its rows in the slice table stay until clearDownloadSliceList
        // or saveDownloadSlice removes them. Returns 0 when nothing matched or the delete failed.
        final String whereClause = "id=" + taskId;
        return deleteRows(DownloadTable.TABLE_NAME, whereClause);
    }

    @Override
    public List<DownloadSlice> getDownloadSliceList(int taskId) {
        final String selection = "task_id=" + taskId;
        return runQuery(new SliceQuery(selection));
    }

    @Override
    public void updateDownloadSlice(int taskId, DownloadSlice slice) {
        // Only range_left and range_right change; if no row with this task and index exists,
        // nothing is inserted and zero rows change.
        final String selection = "task_id=" + taskId + " AND index_id=" + slice.getIndex();
        ContentValues values = new ContentValues();
        values.put("range_left", slice.getRangeLeft());
        values.put("range_right", slice.getRangeRight());
        updateRows(DownloadSliceTable.TABLE_NAME, values, selection);
    }

    @Override
    public void saveDownloadSlice(int taskId, List<DownloadSlice> slices) {
        final String whereClause = "task_id=" + taskId;
        // Existing slices are deleted first, so the stored set becomes exactly the given list. The
        // delete and the insert are separate steps, so between them the task has no slices. An
        // empty list just clears them, and a null list throws at the loop.
        deleteRows(DownloadSliceTable.TABLE_NAME, whereClause);
        final List<ContentValues> records = new ArrayList<>();
        for (DownloadSlice slice : slices) {
            ContentValues record = new ContentValues();
            record.put("task_id", taskId);
            record.put("index_id", slice.getIndex());
            record.put("range_left", slice.getRangeLeft());
            record.put("range_right", slice.getRangeRight());
            records.add(record);
        }
        insertRows(DownloadSliceTable.TABLE_NAME, records);
    }

    @Override
    public void clearDownloadSliceList(int taskId) {
        final String whereClause = "task_id=" + taskId;
        deleteRows(DownloadSliceTable.TABLE_NAME, whereClause);
    }

    @Override
    public int queryDownloadTaskListCount(String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = getWritableDb();
        if (db != null) {
            Cursor c = null;
            try {
                // selection is appended after WHERE as raw SQL, so it must be a non-empty
                // condition; an empty one leaves "WHERE " dangling, and the syntax error is
                // caught, giving 0.
                c = db.rawQuery("SELECT COUNT(*) FROM " + DownloadTable.TABLE_NAME + " WHERE " + selection, selectionArgs);
                // COUNT(*) yields exactly one row; the loop reads it once and breaks.
                while (c != null && c.moveToNext()) {
                    count = c.getInt(0);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
            }
        }
        return count;
    }

    @Override
    public List<DownloadTask> queryAllDownloadingTaskList() {
        // Matches three status values joined with OR, newest first.
        String selection = "status=1 OR status=0 OR status=2";
        return queryTaskList(selection);
    }

    @Override
    public List<DownloadTask> queryAllNonFinishedAndNonManualPausedTaskList() {
        // Leaves out finished and stopped states, failed tasks (status 5) and tasks paused
        // manually; tasks paused for the network stay in, so a network switch brings them back. It
        // compares against the ordinal of PauseReason.MANUAL, so reordering that enum changes
        // which rows match.
        String selectionAuto = "status!=3 AND status!=7 AND status!=8 AND status!=9 AND status!=5 AND pause_reason!="
                + PauseReason.MANUAL.ordinal();
        return runQuery(new BaseQuery<DownloadTask>(selectionAuto, DownloadTable.TABLE_NAME) {

            public DownloadTask cursorToTask(Cursor c) {
                DownloadTask task = taskPolicy.cursor2DownloadTask(c);
                if (taskConverter != null)
                    return taskConverter.convertDownloadTask(task.getTaskType(), task);
                else return task;
            }

            @Override
            public String[] getQuerySelectionArg() {
                return null;
            }

            @Override
            public DownloadTask onCursorItemResult(Cursor cursor) {
                return cursorToTask(cursor);
            }
        });
    }

    @Override
    public void syncUpdateDownloadTaskStatus(int taskId, int status) {
        ContentValues values = new ContentValues();
        // id is set to its own value, so the key doesn't change; the update runs on the caller's
        // thread, unlike commitChange with async true.
        values.put("id", taskId);
        values.put("status", status);
        updateDownloadTask(taskId, values);
    }

    @Override
    public void removeDownloadSlice(int taskId, DownloadSlice slice) {
        final String whereClause = "task_id=" + taskId + " AND index_id=" + slice.getIndex();
        deleteRows(DownloadSliceTable.TABLE_NAME, whereClause);
    }

    @Override
    public <T> List<T> queryDataListFromDB(ICursorQuery<T> query) {
        // Lets callers run their own ICursorQuery through the same open, filter, map and close
        // steps.
        return runQuery(query);
    }

    /**
     * Returns the number of deleted rows, or 0 if the database couldn't be opened or the delete
     * threw; the callers build whereClause with its values inline, so no bind arguments are
     * passed.
     */
    private int deleteRows(String tableName, String whereClause) {
        int rows = 0;
        SQLiteDatabase db = getWritableDb();
        if (db != null) {
            try {
                rows = db.delete(tableName, whereClause, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rows;
    }

    /**
     * Returns 0 for null values, a database that couldn't be opened, or a failed update;
     * whereClause carries its values inline, so no bind arguments are passed.
     */
    private long updateRows(String tableName, ContentValues values, String whereClause) {
        long changed = 0;
        if (values != null) {
            SQLiteDatabase db = getWritableDb();
            if (db != null) {
                try {
                    changed = db.update(tableName, values, whereClause, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return changed;
    }

    private long insertRows(String tableName, List<ContentValues> entries) {
        long inserted = 0;
        if (entries != null && !entries.isEmpty()) {
            SQLiteDatabase db = getWritableDb();
            if (db != null) {
                // The transaction commits the whole batch at once and discards it when an insert
                // throws.
                beginTransactionSafe(db);
                try {
                    for (ContentValues values : entries) {
                        if (values != null) {
                            db.insert(tableName, null, values);
                            // SQLiteDatabase.insert reports failure as -1 instead of throwing, and
                            // that return is ignored, so the count is of non-null entries
                            // attempted, not rows written.
                            ++inserted;
                        }
                    }
                    // Reached only if no insert threw; without this call endTransaction rolls the
                    // batch back.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    endTransactionSafe(db);
                }
            }
        }
        return inserted;
    }

    /**
     * The cast must match the boxed type of value: INT needs an Integer and LONG a Long, otherwise
     * a ClassCastException is thrown. A null value throws on unboxing for INT or LONG but is
     * stored as SQL NULL for STRING. Any other type leaves the values empty.
     */
    private ContentValues buildValues(ColumnType type, String column, Object value) {
        ContentValues values = new ContentValues(1);
        if (type == ColumnType.INT) {
            values.put(column, (int) value);
        } else if (type == ColumnType.LONG) {
            values.put(column, (long) value);
        } else if (type == ColumnType.STRING) {
            values.put(column, (String) value);
        }
        return values;
    }

    /**
     * getWritableDatabase creates or opens the database on its first call, which is what triggers
     * onCreate; failures are printed and turned into null, which every caller treats as doing
     * nothing.
     */
    private SQLiteDatabase getWritableDb() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return db;
    }

    @Override
    public List<DownloadTask> queryDownloadList(String selection, final String[] args) {
        // args bind in order to the '?' placeholders in selection; no ORDER BY is set.
        return runQuery(new BaseQuery<DownloadTask>(selection, DownloadTable.TABLE_NAME) {

            // taskConverter may replace the task with one suited to its task type; without a
            // converter the policy's task is returned as is.
            public DownloadTask cursorToTask(Cursor c) {
                DownloadTask task = taskPolicy.cursor2DownloadTask(c);
                if (taskConverter != null)
                    return taskConverter.convertDownloadTask(task.getTaskType(), task);
                else return task;
            }

            @Override
            public String[] getQuerySelectionArg() {
                return args;
            }

            @Override
            public DownloadTask onCursorItemResult(Cursor cursor) {
                return cursorToTask(cursor);
            }
        });
    }

    private List<DownloadTask> queryTaskList(String selection) {
        return runQuery(new TaskQuery(selection));
    }

    /**
     * Defaults shared by every query: all columns, no ordering and no per-row filter. Subclasses
     * supply the arguments and the row mapping.
     */
    private abstract class BaseQuery<R> implements ICursorQuery<R> {
        private String querySelection;
        private String tableName;

        BaseQuery(String selection, String tableName) {
            this.querySelection = selection;
            this.tableName = tableName;
        }

        @Override
        public String getOrderBy() {
            return null;
        }

        @Override
        public String getQuerySelection() {
            return querySelection;
        }

        @Override
        public boolean onCursorItemFilter(Cursor cursor) {
            return true;
        }

        @Override
        public String getTableName() {
            return tableName;
        }

        @Override
        public String[] getCursorColumns() {
            return null;
        }
    }

    private DownloadTask queryFirstTask(String selection, String[] selectionArgs) {
        List<DownloadTask> taskList = queryDownloadList(selection, selectionArgs);
        // Takes the first row of an unordered result, so when several rows match, the query
        // doesn't decide which one wins.
        return taskList == null || taskList.isEmpty() ? null : taskList.get(0);
    }

    /**
     * Unlike BaseQuery, it orders rows newest first by create_time; selectionArgs may be null when
     * the selection has no placeholders.
     */
    class TaskQuery extends BaseQuery<DownloadTask> {
        String[] selectionArgs;

        TaskQuery(String selection) {
            this(selection, null);
        }

        TaskQuery(String selection, String[] selectionArgs) {
            super(selection, DownloadTable.TABLE_NAME);
            this.selectionArgs = selectionArgs;
        }

        public DownloadTask cursorToTask(Cursor c) {
            DownloadTask task = taskPolicy.cursor2DownloadTask(c);
            if (taskConverter != null)
                return taskConverter.convertDownloadTask(task.getTaskType(), task);
            else return task;
        }

        @Override
        public String getOrderBy() {
            return "create_time DESC";
        }

        @Override
        public DownloadTask onCursorItemResult(Cursor cursor) {
            return cursorToTask(cursor);
        }

        @Override
        public String[] getQuerySelectionArg() {
            return selectionArgs;
        }
    }

    /**
     * Reads the slice table with no ordering, so slices come back in SQLite's row order, not
     * sorted by index_id.
     */
    private class SliceQuery extends BaseQuery<DownloadSlice> {

        SliceQuery(String selection) {
            super(selection, DownloadSliceTable.TABLE_NAME);
        }

        public DownloadSlice cursorToSlice(Cursor cursor) {
            return DownloadDBStore.this.cursorToSlice(cursor);
        }

        @Override
        public DownloadSlice onCursorItemResult(Cursor cursor) {
            return cursorToSlice(cursor);
        }

        @Override
        public String[] getQuerySelectionArg() {
            return null;
        }
    }

    /**
     * Always returns a list, never null. A failure while reading is caught, and the list then
     * holds the rows mapped before it; rows rejected by onCursorItemFilter or mapped to null are
     * left out.
     */
    private <T> List<T> runQuery(ICursorQuery<T> query) {
        List<T> rst = new ArrayList<>();
        SQLiteDatabase db = getWritableDb();
        if (db != null) {
            Cursor c = null;
            try {
                c = db.query(query.getTableName(), query.getCursorColumns(),
                        query.getQuerySelection(), query.getQuerySelectionArg(), null, null,
                        query.getOrderBy());
                if (c != null) {
                    while (c.moveToNext()) {
                        if (query.onCursorItemFilter(c)) {
                            T r = query.onCursorItemResult(c);
                            if (r != null) {
                                rst.add(r);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    // Closing in finally releases the cursor even when mapping a row throws.
                    c.close();
                }
            }
        }
        return rst;
    }

    /**
     * For an on-disk database, all rows of the old store are copied into the newly created tables;
     * an in-memory database starts empty.
     */
    private void createTables(SQLiteDatabase db) {
        DLogger.d("QB_DOWN::DownDBStore", "createNewDownloadTable process_name=[" + processName + "]");
        DownloadSliceTable.createTable(db);
        DownloadTable.createTable(db);
        if (!isMemoryDb) {
            final DownloadOldDBStore oldDB = new DownloadOldDBStore(context);
            // The tables must exist before copyAll writes into them, which is why both are created
            // first.
            DownloadScheduler.copyAll(oldDB.getDatabase(), db);
            try {
                // The old helper is closed right after copying; a failure while closing it is only
                // printed.
                oldDB.close();
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
    }

    /**
     * Loads the highest stored id once, on first use, so new tasks continue numbering after
     * existing rows. If MAX(id) returns a row, the counter is set to that value even when the
     * table is empty: SQL NULL reads back as 0 through getInt, and emptyDb is cleared either way.
     * The fallback 1000024 is used only when no database could be opened or the query threw. It is
     * synchronized, so a thread that already took an id cannot have the counter set back.
     */
    private synchronized void ensureMaxIdLoaded() {
        if (idCounter.get() == -1024) {
            Cursor c = null;
            boolean emptyDb = true;
            SQLiteDatabase db = getWritableDb();
            if (db != null) {
                try {
                    c = db.rawQuery(maxIdQuery, null);
                    if (c != null && c.moveToFirst()) {
                        idCounter.set(c.getInt(0));
                        emptyDb = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null) c.close();
                }
            }
            if (emptyDb) {
                idCounter.set(1000024);
            }
        }
    }

    /**
     * The columns are read by position, so the slice table's column order must be id-like first,
     * then task_id, index_id, range_left, range_right. The ranges are read as longs. A slice
     * with left >= right is dropped, and runQuery skips the null. For example, 500 and 500
     * yields no slice.
     */
    private DownloadSlice cursorToSlice(Cursor cursor) {
        long left = cursor.getLong(3);
        long right = cursor.getLong(4);
        if (left >= right) return null;
        int taskId = cursor.getInt(1);
        int indexId = cursor.getInt(2);
        return new DownloadSlice(taskId, indexId, left, right);
    }

    private void beginTransactionSafe(SQLiteDatabase db) {
        try {
            db.beginTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failure to begin is reported through the config's reporter when one is set;
            // insertRows goes on with its inserts either way.
            IReporter reporter = config.getReporter();
            if (reporter != null)
                reporter.doReportException("DOWNLOAD_SQL_EXCEPTION: beginTransaction",
                        new DownloadSqlException(ex.getMessage(), ex));
        }
    }

    private void endTransactionSafe(SQLiteDatabase db) {
        try {
            // endTransaction commits if setTransactionSuccessful was called and rolls back
            // otherwise; errors here are only printed.
            db.endTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
