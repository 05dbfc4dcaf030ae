/*
 * Room entity that caches one journal as JSON text keyed by its id. The last_update column the DAO
 * filters on comes from TableBase.
 */
package world.trav.activity.explore.list.repo.local

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import world.trav.database.TableBase

@Entity
class JournalSummary(
    @PrimaryKey
    var id: String= "",
    @ColumnInfo(name = "json")
    var json: String = "") : TableBase()
