/*
 * Base record carrying an id and the epoch seconds when it was constructed.
 */
package world.trav.util.repo

import java.util.Date

abstract class DataModel {
    var last_update = Date().time/1000
    abstract var id: String
}
