/*
 * Room entity that stores an author as a raw JSON string under its string id.
 */
package world.trav.activity.explore.journal.repo.local

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import world.trav.util.repo.DataModel

@Entity
class Author(@PrimaryKey override var id: String = "", var json: String = "") : DataModel()
