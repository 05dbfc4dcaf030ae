/*
 * Room table that caches a journal as serialized JSON under its id; JournalRepoBase writes it
 * after each remote load and reads it back when offline.
 */
package world.trav.activity.explore.journal.repo.local

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import world.trav.database.TableBase

@Entity
class Journal(@PrimaryKey var id: String = "", @ColumnInfo(name = "json") var json: String = "") : TableBase()
