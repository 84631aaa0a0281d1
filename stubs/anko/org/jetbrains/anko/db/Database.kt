/*
 * Stand-in for Anko's SQLite helpers (org.jetbrains.anko.db), written for this app: a nestable
 * use { } on the open database, table creation, select/insert/update/delete builders and row
 * parsing into a class. Values always go to SQLite as bound arguments: a `{name}` placeholder in
 * a where clause becomes `?`. Table and column names are the app's own constants.
 */
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Opens the writable database for each use block; only the outermost block closes it. */
abstract class ManagedSQLiteOpenHelper(
        ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private var openCount = 0

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        val db = acquire()
        try {
            return db.f()
        } finally {
            release()
        }
    }

    @Synchronized private fun acquire(): SQLiteDatabase {
        val db = writableDatabase
        openCount++
        return db
    }

    @Synchronized private fun release() {
        if (--openCount == 0) close()
    }
}

class TransactionAbortException : RuntimeException()

class SqlTypeModifier(val sql: String)

class SqlType(val sql: String) {
    operator fun plus(modifier: SqlTypeModifier) = SqlType("$sql ${modifier.sql}")
}

val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlTypeModifier("PRIMARY KEY")
val UNIQUE = SqlTypeModifier("UNIQUE")

private fun quote(name: String) = "\"" + name.replace("\"", "\"\"") + "\""

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifClause = if (ifNotExists) "IF NOT EXISTS " else ""
    val body = columns.joinToString(", ") { "${quote(it.first)} ${it.second.sql}" }
    execSQL("CREATE TABLE $ifClause${quote(tableName)} ($body)")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}${quote(tableName)}")
}

/** Turns each `{name}` into `?` and returns the clause with the matching values in order. */
private fun bindNamed(clause: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
    val values = args.toMap()
    val bound = ArrayList<String>()
    val sql = Regex("\\{([^{}]+)\\}").replace(clause) { match ->
        val name = match.groupValues[1]
        bound.add((values[name] ?: throw IllegalArgumentException("No value for {$name} in: $clause")).toString())
        "?"
    }
    return sql to bound.toTypedArray()
}

private fun contentValuesOf(values: Array<out Pair<String, Any?>>) = ContentValues().apply {
    for ((key, value) in values) {
        when (value) {
            null -> putNull(key)
            is String -> put(key, value)
            is Int -> put(key, value)
            is Long -> put(key, value)
            is Double -> put(key, value)
            is Float -> put(key, value)
            is Boolean -> put(key, value)
            is ByteArray -> put(key, value)
            else -> throw IllegalArgumentException("Unsupported value type for column $key: ${value.javaClass}")
        }
    }
}

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null
    private var limit: String? = null
    private var orderBy: String? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        val (sql, bound) = bindNamed(select, args)
        selection = sql
        selectionArgs = bound
        return this
    }

    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder {
        selection = select
        selectionArgs = arrayOf(*args)
        return this
    }

    fun limit(count: Int): SelectQueryBuilder {
        limit = count.toString()
        return this
    }

    fun orderBy(value: String): SelectQueryBuilder {
        orderBy = value
        return this
    }

    fun <T> exec(f: Cursor.() -> T): T {
        val cursor = db.query(tableName, null, selection, selectionArgs, null, null, orderBy, limit)
        try {
            return cursor.f()
        } finally {
            cursor.close()
        }
    }
}

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val tableName: String, private val values: ContentValues) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        val (sql, bound) = bindNamed(select, args)
        selection = sql
        selectionArgs = bound
        return this
    }

    /** Returns the number of rows changed. */
    fun exec(): Int = db.update(tableName, values, selection, selectionArgs)
}

fun SQLiteDatabase.select(tableName: String) = SelectQueryBuilder(this, tableName)

/** Returns the new row id, or -1 when SQLite refuses the row. */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
        insert(tableName, null, contentValuesOf(values))

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) =
        UpdateQueryBuilder(this, tableName, contentValuesOf(values))

/** Deletes the matching rows (every row when whereClause is empty) and returns how many. */
fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    if (whereClause.isEmpty()) return delete(tableName, "1", null)
    val (sql, bound) = bindNamed(whereClause, args)
    return delete(tableName, sql, bound)
}

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

/** Builds T through its public constructor taking as many parameters as the row has columns. */
inline fun <reified T : Any> classParser(): RowParser<T> = classParser(T::class.java)

@PublishedApi internal fun <T : Any> classParser(clazz: Class<T>) = object : RowParser<T> {
    override fun parseRow(columns: Array<Any?>): T {
        val constructor = clazz.constructors.singleOrNull { it.parameterTypes.size == columns.size }
                ?: throw IllegalStateException("${clazz.name} needs exactly one constructor with ${columns.size} parameters")
        val types = constructor.parameterTypes
        val args = Array(columns.size) { i ->
            val value = columns[i]
            when {
                value is Long && (types[i] == Int::class.javaPrimitiveType || types[i] == Int::class.javaObjectType) -> value.toInt()
                value is Double && (types[i] == Float::class.javaPrimitiveType || types[i] == Float::class.javaObjectType) -> value.toFloat()
                else -> value
            }
        }
        return clazz.cast(constructor.newInstance(*args))
    }
}

/** The current row's values in column order, each read as the type SQLite holds it in. */
private fun Cursor.readRow(): Array<Any?> = Array(columnCount) { i ->
    when (getType(i)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
        Cursor.FIELD_TYPE_BLOB -> getBlob(i)
        else -> getString(i)
    }
}

fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> {
    val rows = ArrayList<T>(count)
    moveToPosition(-1)
    while (moveToNext()) rows.add(parser.parseRow(readRow()))
    return rows
}

/** Parses the only row; throws an SQLException when the cursor holds no row or several. */
fun <T : Any> Cursor.parseSingle(parser: RowParser<T>): T {
    if (count != 1) throw SQLException("parseSingle expects exactly one row, got $count")
    moveToFirst()
    return parser.parseRow(readRow())
}
