/*
 * Creates and migrates the local SQLite file that the DAOs use, with three tables: duties,
 * expenses and payments. A new install gets the whole current schema from onCreate in one pass. An
 * existing file at an older version is brought forward by onUpgrade, which runs every step whose
 * threshold is above the stored version, so a version-1 file goes through both the v2 and the v3
 * blocks in order. Each migration statement is wrapped on its own, so one failing statement, such
 * as a column that already exists, does not stop the rest. One synchronized instance is shared by
 * all callers.
 */
package com.dalvorix.dutytracker.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DBHelper v3 — additive (non-destructive) upgrade path.
 *
 * v3 adds:
 *  • duties.daily_rate      REAL
 *  • duties.work_day_type   TEXT
 *  • duties.contractor_name TEXT
 *  • payments table
 *
 * onUpgrade only adds columns, tables and indexes — no DROP TABLE ever.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Changing this name would make the app open a new, empty file and leave the old data in the
     * previous file.
     */
    private static final String DB_NAME    = "duty_tracker_local.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version on the next
     * open. A column added in a new upgrade step must also appear in onCreate, because fresh
     * installs never run onUpgrade.
     */
    private static final int    DB_VERSION = 3;

    private static DBHelper instance;

    /**
     * The method is synchronized so two threads calling at once cannot build two helpers for the
     * same file. The application context is kept so the singleton does not hold on to a
     * short-lived context.
     */
    public static synchronized DBHelper getInstance(Context ctx) {
        if (instance == null) instance = new DBHelper(ctx.getApplicationContext());
        return instance;
    }

    private DBHelper(Context context) {
        // A null cursor factory selects the default cursors. The file itself is opened or created
        // lazily, on the first getReadableDatabase or getWritableDatabase call.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists yet. It already includes every v3 column, so a
        // new install goes straight to the current schema.
        db.execSQL(
            "CREATE TABLE duties ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "server_id INTEGER DEFAULT 0,"
                + "local_id TEXT,"
                + "title TEXT,"
                + "description TEXT,"
                + "duty_type TEXT DEFAULT 'shift',"
                + "duty_date TEXT,"
                + "start_time TEXT,"
                + "end_time TEXT,"
                + "break_minutes INTEGER DEFAULT 0,"
                + "hourly_rate REAL DEFAULT 0,"
                + "total_hours REAL DEFAULT 0,"
                + "total_earning REAL DEFAULT 0,"
                + "status TEXT DEFAULT 'scheduled',"
                + "notes TEXT,"
                + "color_tag TEXT DEFAULT '#6366F1',"
                + "daily_rate REAL DEFAULT 0,"
                + "work_day_type TEXT DEFAULT 'full',"
                + "contractor_name TEXT,"
                + "is_synced INTEGER DEFAULT 0,"
                + "is_deleted INTEGER DEFAULT 0,"
                + "created_at TEXT,"
                + "updated_at TEXT"
                + ");"
        );
        db.execSQL(
            "CREATE TABLE expenses ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "server_id INTEGER DEFAULT 0,"
                + "local_id TEXT,"
                + "title TEXT,"
                + "description TEXT,"
                + "amount REAL DEFAULT 0,"
                + "category TEXT DEFAULT 'other',"
                + "expense_date TEXT,"
                + "payment_method TEXT DEFAULT 'cash',"
                + "notes TEXT,"
                + "is_synced INTEGER DEFAULT 0,"
                + "is_deleted INTEGER DEFAULT 0,"
                + "created_at TEXT,"
                + "updated_at TEXT"
                + ");"
        );
        // The payments table carries the same server_id, local_id, is_synced and is_deleted
        // bookkeeping columns as the other two tables.
        db.execSQL(
            "CREATE TABLE payments ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "server_id INTEGER DEFAULT 0,"
                + "local_id TEXT,"
                + "contractor_name TEXT,"
                + "amount REAL DEFAULT 0,"
                + "payment_date TEXT,"
                + "notes TEXT,"
                + "is_synced INTEGER DEFAULT 0,"
                + "is_deleted INTEGER DEFAULT 0,"
                + "created_at TEXT,"
                + "updated_at TEXT"
                + ");"
        );
        // These indexes serve the columns DutyDao filters on: duty_date for date-range queries and
        // contractor_name for per-contractor lists and totals.
        db.execSQL("CREATE INDEX idx_duties_date ON duties(duty_date);");
        db.execSQL("CREATE INDEX idx_expenses_date ON expenses(expense_date);");
        db.execSQL("CREATE INDEX idx_duties_contractor ON duties(contractor_name);");
        db.execSQL("CREATE INDEX idx_payments_contractor ON payments(contractor_name);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // v1 -> v2: duties v2 columns
        if (oldVersion < 2) {
            // Each ALTER sits in its own try because SQLite rejects ADD COLUMN for a name that
            // already exists. Catching per statement lets the remaining columns still be added.
            // Existing rows receive the column's DEFAULT, or NULL when none is given.
            try { db.execSQL("ALTER TABLE duties ADD COLUMN local_id TEXT");                              } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE duties ADD COLUMN title TEXT");                                 } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE duties ADD COLUMN description TEXT");                           } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE duties ADD COLUMN duty_type TEXT DEFAULT 'shift'");             } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE duties ADD COLUMN end_time TEXT");                              } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE duties ADD COLUMN break_minutes INTEGER DEFAULT 0");            } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE duties ADD COLUMN hourly_rate REAL DEFAULT 0");                 } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE duties ADD COLUMN total_hours REAL DEFAULT 0");                 } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE duties ADD COLUMN status TEXT DEFAULT 'scheduled'");             } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE duties ADD COLUMN notes TEXT");                                 } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE duties ADD COLUMN color_tag TEXT DEFAULT '#6366F1'");           } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE duties ADD COLUMN created_at TEXT");                            } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE duties ADD COLUMN updated_at TEXT");                            } catch (Exception ignored) {}

            // v1 -> v2: expenses v2 columns
            try { db.execSQL("ALTER TABLE expenses ADD COLUMN local_id TEXT");                            } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE expenses ADD COLUMN title TEXT");                               } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE expenses ADD COLUMN description TEXT");                         } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE expenses ADD COLUMN payment_method TEXT DEFAULT 'cash'");       } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE expenses ADD COLUMN notes TEXT");                               } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE expenses ADD COLUMN updated_at TEXT");                          } catch (Exception ignored) {}
        }

        // v2 -> v3: daily rate, work day type, contractor, payments
        if (oldVersion < 3) {
            // A version-1 file reaches this block too, right after the v2 block, because both
            // conditions hold for oldVersion 1.
            try { db.execSQL("ALTER TABLE duties ADD COLUMN daily_rate REAL DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE duties ADD COLUMN work_day_type TEXT DEFAULT 'full'"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE duties ADD COLUMN contractor_name TEXT"); } catch (Exception ignored) {}

            try {
                // IF NOT EXISTS leaves an existing payments table untouched. The column list
                // matches onCreate, so upgraded and fresh installs end up with the same table
                // shape.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS payments ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "server_id INTEGER DEFAULT 0,"
                        + "local_id TEXT,"
                        + "contractor_name TEXT,"
                        + "amount REAL DEFAULT 0,"
                        + "payment_date TEXT,"
                        + "notes TEXT,"
                        + "is_synced INTEGER DEFAULT 0,"
                        + "is_deleted INTEGER DEFAULT 0,"
                        + "created_at TEXT,"
                        + "updated_at TEXT"
                        + ");"
                );
            } catch (Exception ignored) {}

            // IF NOT EXISTS makes these statements harmless when the index is already there. The
            // payments index relies on the table created just above.
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_duties_contractor ON duties(contractor_name)"); } catch (Exception ignored) {}
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_payments_contractor ON payments(contractor_name)"); } catch (Exception ignored) {}
        }
    }
}
