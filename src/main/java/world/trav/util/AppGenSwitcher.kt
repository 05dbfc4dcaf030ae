/*
 * Builds Intents for the pre-login screen and for the two journal-reading screens. The two journal
 * builders copy the same five fields from a MobileDiaryJson into a new DiaryJson and attach it
 * under App.DIARY. They differ only in the target activity. The pre-login Intent carries no
 * extras.
 */
package world.trav.util

import android.content.Intent
import android.support.v7.app.AppCompatActivity

import cc.jalralix.trav.explore.diary.MobileDiaryJson
import cc.jalralix.trav.explore.list.model.DiaryJson

import world.trav.App
import world.trav.activity.deeplink.InviteReadJournalAct
import world.trav.activity.deeplink.PreLoginInviteReadJournalAct
import world.trav.activity.preLogin.PreLoginAct

object AppGenSwitcher {
    fun createPreLoginIntent(activity : AppCompatActivity) : Intent {
        return Intent(activity, PreLoginAct::class.java)
    }

    /**
     * Maps id, cover.local_source, name, created_at and about onto DiaryJson id, picUri, name,
     * createDate and description.
     */
    fun createViewJournalIntent(activity : AppCompatActivity, mobileDiaryJson : MobileDiaryJson) : Intent
    {
        val intent = Intent(activity, InviteReadJournalAct::class.java)

        val diary = DiaryJson()

        diary.id = mobileDiaryJson.id
        diary.picUri = mobileDiaryJson.cover.local_source
        diary.name = mobileDiaryJson.name
        diary.createDate = mobileDiaryJson.created_at
        diary.description = mobileDiaryJson.about

        // putExtra returns the same Intent, so the returned value is the Intent with the diary
        // attached. The overload chosen requires DiaryJson to be Parcelable or Serializable.
        return intent.putExtra(App.DIARY, diary)
    }

    /**
     * Same field mapping as createViewJournalIntent; only the target is
     * PreLoginInviteReadJournalAct.
     */
    fun createPreLoginViewJournalIntent(activity : AppCompatActivity, mobileDiaryJson : MobileDiaryJson) : Intent
    {
        val intent = Intent(activity, PreLoginInviteReadJournalAct::class.java)

        val diary = DiaryJson()

        diary.id = mobileDiaryJson.id
        diary.picUri = mobileDiaryJson.cover.local_source
        diary.name = mobileDiaryJson.name
        diary.createDate = mobileDiaryJson.created_at
        diary.description = mobileDiaryJson.about

        return intent.putExtra(App.DIARY, diary)
    }
}
