/*
 * Gives subclasses a last_update column set when the object is created.
 */
package world.trav.database

import android.arch.persistence.room.ColumnInfo

import java.util.Date

open class TableBase {
    // Unix time in seconds
    @ColumnInfo(name = "last_update") var lastUpate: Long = Date().time / 1000
}
