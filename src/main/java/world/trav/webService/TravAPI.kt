/*
 * Retrofit declarations of the server's GET endpoints: each fills its path segments from its
 * arguments and returns an RxJava Single for one value or an Observable for one or more values,
 * depending on the method.
 */
package world.trav.webService

import cc.jalralix.trav.explore.diary.MobileDiaryJson
import cc.jalralix.trav.explore.list.model.DiaryJson

import io.reactivex.Observable
import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Path

import world.trav.activity.explore.journal.repo.local.Author
import world.trav.activity.explore.journal.repo.local.FollowStatus
import world.trav.activity.explore.journal.repo.local.LoveStatus

interface TravAPI {
    /**
     * Both status calls use a user id and a diary id together in the path.
     */
    @GET("api/m/user/{uid}/diary/{did}/love_status")
    fun getLoveStatus(@Path("uid") uid: String, @Path("did") did: String): Single<LoveStatus>

    @GET("api/m/user/{uid}/diary/{did}/follow_status")
    fun getFollowStatus(@Path("uid") uid: String, @Path("did") did: String): Single<FollowStatus>

    /**
     * Returns public diary ids as integers, which match the Int id that getJournalSummary takes.
     */
    @GET("api/v2/public_diary")
    fun journalIDList(): Observable<Array<Int>>

    @GET("api/v2/diary/{id}")
    fun getJournalSummary(@Path("id") id: Int): Observable<DiaryJson>

    @GET("api/diary/{id}")
    fun getJournalById(@Path("id") id: String): Observable<MobileDiaryJson>

    @GET("api/diary/{id}/bypass_privacy_check")
    fun getJournalByPassPrivacyCheck(@Path("id") id: String): Observable<MobileDiaryJson>

    /**
     * Requests diary did on behalf of visitor vid.
     */
    @GET("api/diary/{did}/visitor/{vid}")
    fun getJournalAsVistor(@Path("did") did: String, @Path("vid") vid: String): Observable<MobileDiaryJson>

    @GET("api/m/user/{id}")
    fun getTraveller(@Path("id") id: String): Single<Author>
}
