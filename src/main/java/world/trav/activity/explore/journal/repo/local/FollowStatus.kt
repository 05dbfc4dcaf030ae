/*
 * Room entity for a follow status keyed by id, with a string status and an integer follow_status
 * column that has no default value.
 */
package world.trav.activity.explore.journal.repo.local

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import world.trav.util.repo.DataModel

@Entity
class FollowStatus(@PrimaryKey override var id: String = "", @ColumnInfo var status: String = "", @ColumnInfo var follow_status: Int): DataModel()
