/*
 * Room entity for the Users table. Both columns have defaults, so Room can build it without
 * arguments.
 */
package world.trav.activity.explore.list.repo.local

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "Users")
class User(
    @PrimaryKey
    @ColumnInfo(name = "id")
    var id: Int = -1,
    @ColumnInfo(name = "name")
    var name: String = ""
)
