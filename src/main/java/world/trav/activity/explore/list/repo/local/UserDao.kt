/*
 * Room access for the Users table: deleteAll clears every row, and insert adds one user and, by
 * Room's default, fails on a duplicate id.
 */
package world.trav.activity.explore.list.repo.local

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

@Dao
@JvmSuppressWildcards
interface UserDao {
    @Query("delete from users")
    fun deleteAll()
    @Insert
    fun insert(user: User)
}
