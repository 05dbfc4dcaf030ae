package world.trav.activity.explore.journal.repo.local

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import world.trav.util.repo.DataModel

// Love status model
@Entity
class LoveStatus(
    // Journal id
    @PrimaryKey
    override var id:String = "",

    // Love status data
    @ColumnInfo
    var status:String = "",
    @ColumnInfo
    var love_status:Int

) : DataModel()
