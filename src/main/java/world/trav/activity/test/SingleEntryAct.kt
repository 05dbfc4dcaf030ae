/*
 * Builds one page in memory from fixed sample text and remote image links, stamps it with a
 * creation date, and shows it in an entry view under a fixed title.
 */
package world.trav.activity.test

import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import cc.jalralix.trav.R
import cc.jalralix.trav.page.Page

import kotlinx.android.synthetic.main.activity_single_post.*

import world.trav.activity.entry.view.v2.EntryView

class SingleEntryAct : AppCompatActivity() {

    private var selectedPage : Page? = null
    private val ADD_ENTRY_LOC_REQUEST = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_post)

        // Items are added in this sequence: text, one image, the same text again, one image, a
        // short text, and then a group of three images.
        var newPage = Page.newInstance(0)
        newPage.setCreationDate(cc.jalralix.trav.page.Date.newDate(cc.jalralix.trav.page.Date()))
        // addItem accepts both plain strings and Uri arrays, so text blocks and image groups go
        // into the same page.
        newPage.addItem("Classes, objects, interfaces, constructors, functions, properties and their setters can have visibility modifiers. (Getters always have the same visibility as the property.) There are four visibility modifiers in Kotlin: private, protected, internal and public. The default visibility, used if there is no explicit modifier, is public.\n\nBelow please find explanations of how the modifiers apply to different types of declaring scopes.")

        // An array of size one runs its initializer once, for index 0, which gives a single-image
        // item.
        newPage.addItem(Array<Uri>(1) {Uri.parse("http://staging.diary-host.example/storage/diary/user1/1/sample_photo.jpg")})

        newPage.addItem("Classes, objects, interfaces, constructors, functions, properties and their setters can have visibility modifiers. (Getters always have the same visibility as the property.) There are four visibility modifiers in Kotlin: private, protected, internal and public. The default visibility, used if there is no explicit modifier, is public.\n\nBelow please find explanations of how the modifiers apply to different types of declaring scopes.")

        newPage.addItem(Array<Uri>(1) {Uri.parse("https://images.pexels.com/photos/248797/pexels-photo-248797.jpeg?auto=compress&cs=tinysrgb&dpr=2&h=750&w=1260")})

        newPage.addItem("test text")

        // The initializer runs for indexes 0, 1 and 2; indexes 0 and 1 get their own links, and
        // index 2 falls to the else branch.
        newPage.addItem(Array<Uri>(3) {key ->
            when (key) {
                0 -> Uri.parse("https://images.pexels.com/photos/414171/pexels-photo-414171.jpeg?auto=compress&cs=tinysrgb&dpr=2&h=750&w=1260")
                1 -> Uri.parse("https://images.pexels.com/photos/371633/pexels-photo-371633.jpeg?auto=compress&cs=tinysrgb&dpr=2&h=750&w=1260")
                else -> Uri.parse("https://images.pexels.com/photos/39811/pexels-photo-39811.jpeg?auto=compress&cs=tinysrgb&dpr=2&h=750&w=1260")
            }})



        // The close callback does nothing with the page, so the page and the activity stay as they
        // are when close is clicked.
        entry.init("New Entry", newPage, object : EntryView.Callback {
            override fun onCloseClick(page: Page) {
            }
        })
    }
}
