/*
 * Keeps the list of saved devices in a local SQLite table with one row per device id. Reads come
 * back sorted by name, ignoring case. Writes replace any existing row that has the same id.
 * Raising the schema version wipes every saved device, because the upgrade drops the table and
 * creates it again.
 */
package cc.tellania.utility.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import cc.tellania.utility.domain.SavedDevice

class DeviceStore(context: Context) : SQLiteOpenHelper(context, "tellania_utility.db", null, 3) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE devices (device_id TEXT PRIMARY KEY NOT NULL, device_name TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Nothing is migrated, so all saved devices are lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS devices")
        onCreate(db)
    }

    fun list(): List<SavedDevice> = readableDatabase.query(
        "devices", arrayOf("device_id", "device_name"), null, null, null, null,
        "device_name COLLATE NOCASE"
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    SavedDevice(
                        localDeviceId = cursor.getString(0),
                        advertisedName = cursor.getString(1)
                    )
                )
            }
        }
    }

    fun upsert(device: SavedDevice) {
        val values = ContentValues().apply {
            put("device_id", device.localDeviceId)
            // A blank name is stored as a fallback label, so the NOT NULL name column always gets
            // readable text.
            put("device_name", device.advertisedName.ifBlank { "Unknown Device" })
        }
        // With CONFLICT_REPLACE, saving an id that already exists overwrites its name instead of
        // failing on the primary key.
        writableDatabase.insertWithOnConflict("devices", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun delete(deviceId: String) {
        // Deleting an id that is not stored simply affects no rows.
        writableDatabase.delete("devices", "device_id = ?", arrayOf(deviceId))
    }
}
