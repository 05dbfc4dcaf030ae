/*
 * Repeats the DiffUtil demonstration with records that carry an id, a label, an image address and
 * a drawable resource. Each row shows the label and loads the image address through
 * ImageUtils.glideShow. A tap on btnAppend replaces the six starting records with thirteen. Diff
 * matches records by id and compares label and image address, and the resulting updates are
 * dispatched after the adapter has been given the new list. The local dataList is reassigned so
 * the next tap diffs against what is on screen.
 */
package world.trav.activity.test.diffUtil

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.util.DiffUtil
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cc.jalralix.trav.R

import kotlinx.android.synthetic.main.activity_diff_util_images.*

import world.trav.util.ImageUtils

class DiffUtilImagesAct : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diff_util_images)

        // The click listener captures this and replaces it on each tap, so it always names the
        // list the adapter shows.
        var dataList = createList()
        recyclerView.adapter = Adapter(dataList)
        recyclerView.layoutManager = LinearLayoutManager(this)

        btnAppend.setOnClickListener {
            val list = createNewList()
            val calculate = DiffUtil.calculateDiff(Diff(dataList, list))

            val adapter = recyclerView.adapter as Adapter
            adapter.setItems(list)
            dataList = list
            // Dispatch comes after setItems so that counts and rebinding use the new list; with
            // these lists it reports one insert at 0 and six inserts at 7 to 12, and a second tap
            // reports nothing.
            calculate.dispatchUpdatesTo(recyclerView.adapter!!)
        }
    }

    /**
     * Records 1 to 6 reappear with the same label and address in createNewList, so the diff keeps
     * their rows instead of rebinding them.
     */
    private fun createList() : ArrayList<DataHolder> {
        return arrayListOf(
                DataHolder(1, "1",
                        "https://cdn3.volusion.com/uarwc.hcckz/v/vspfiles/photos/90-441-2.jpg",
                        R.drawable.number_1),
                DataHolder(2, "2",
                        "https://images.homedepot-static.com/productImages/bcad3ad3-6f6d-43a7-8349-1d3c4c8d0cee/svn/architectural-mailboxes-house-letters-numbers-3585b-2-64_1000.jpg",
                        R.drawable.number_2),
                DataHolder(3, "3",
                        "https://images.homedepot-static.com/productImages/ed381ca0-e8be-45c5-b674-b829816f511f/svn/architectural-mailboxes-house-letters-numbers-3585b-3-64_1000.jpg",
                        R.drawable.number_3),
                DataHolder(4, "4",
                        "https://images.homedepot-static.com/productImages/c0e71156-4516-439b-b99a-28b0f02050a1/svn/architectural-mailboxes-house-letters-numbers-3582b-4-64_1000.jpg",
                        R.drawable.number_4),
                DataHolder(5, "5",
                        "https://images.homedepot-static.com/productImages/007164ea-d47e-4f66-8d8c-fd9f621984a2/svn/architectural-mailboxes-house-letters-numbers-3585b-5-64_1000.jpg",
                        R.drawable.number_5),
                DataHolder(6, "6",
                        "https://kingfisher.scene7.com/is/image/Kingfisher/5020657994717_01c",
                        R.drawable.number_6))

    }

    /**
     * Adds id 0 ahead of the original six and ids 11 to 16 after them, giving thirteen records.
     */
    private fun createNewList() : ArrayList<DataHolder> {
        return arrayListOf(
                DataHolder(0, "0",
                        "https://st.hzcdn.com/simgs/bd715f4e06817536_4-2575/home-design.jpg",
                        R.drawable.number_0),
                DataHolder(1, "1",
                "https://cdn3.volusion.com/uarwc.hcckz/v/vspfiles/photos/90-441-2.jpg",
                R.drawable.number_1),
                DataHolder(2, "2",
                "https://images.homedepot-static.com/productImages/bcad3ad3-6f6d-43a7-8349-1d3c4c8d0cee/svn/architectural-mailboxes-house-letters-numbers-3585b-2-64_1000.jpg",
                        R.drawable.number_2),
                DataHolder(3, "3",
                "https://images.homedepot-static.com/productImages/ed381ca0-e8be-45c5-b674-b829816f511f/svn/architectural-mailboxes-house-letters-numbers-3585b-3-64_1000.jpg",
                        R.drawable.number_3),
                DataHolder(4, "4",
                "https://images.homedepot-static.com/productImages/c0e71156-4516-439b-b99a-28b0f02050a1/svn/architectural-mailboxes-house-letters-numbers-3582b-4-64_1000.jpg",
                        R.drawable.number_4),
                DataHolder(5, "5",
                "https://images.homedepot-static.com/productImages/007164ea-d47e-4f66-8d8c-fd9f621984a2/svn/architectural-mailboxes-house-letters-numbers-3585b-5-64_1000.jpg",
                        R.drawable.number_5),
                DataHolder(6, "6",
                "https://kingfisher.scene7.com/is/image/Kingfisher/5020657994717_01c",
                        R.drawable.number_6),

                DataHolder(11, "11",
                "https://mysticalnumbers.com/wp-content/uploads/2012/07/Number-11-red.png",
                        R.drawable.number_11),
                DataHolder(12, "12",
                "https://mysticalnumbers.com/wp-content/uploads/2012/07/number-12.jpg",
                        R.drawable.number_12),
                DataHolder(13, "13",
                        "https://www.lindamandarin.com.sg/wp-content/uploads/2017/07/Why-is-the-Number-13-Lucky-to-the-Chinese-600x300.jpg",
                        R.drawable.number_13),
                DataHolder(14, "14",
                        "http://www.kidsmathgamesonline.com/images/pictures/numbers600/number14.jpg",
                        R.drawable.number_14),
                DataHolder(15, "15",
                "https://pndblog.typepad.com/.a/6a00e0099631d0883301b7c93d428f970b-800wi",
                        R.drawable.number_15),
                DataHolder(16, "16",
                        "https://vignette.wikia.nocookie.net/googology/images/8/85/16.jpg/revision/latest?cb=20180103015901",
                        R.drawable.number_16))
    }

    /**
     * id decides identity in Diff, while text and image decide whether a matched row changed;
     * image has a default, so it may be left out.
     */
    data class DataHolder(val id : Int,
                          val text : String,
                          val image : String = "",
                          val resource: Int)

    /**
     * Rows are bound straight from the list held here, so that list must match what the diff
     * dispatched.
     */
    class Adapter(private var list : List<DataHolder>) : RecyclerView.Adapter<Adapter.ViewHolder>() {
        class ViewHolder(v: View) : RecyclerView.ViewHolder(v)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(
                    R.layout.diff_list_item_image, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * Only the two-argument bind is overridden, so payloads from getChangePayload are not read
         * and a changed row is rebound in full.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val tvText = holder.itemView.findViewById<TextView>(R.id.text)
            tvText.text = list[position].text

            val context = holder.itemView.context
            val image = holder.itemView.findViewById<ImageView>(R.id.image)
            // The image is loaded from the record's address on every bind, including when a
            // recycled view is reused.
            ImageUtils.glideShow(context, image, list[position].image)
        }

        /**
         * Replaces the list without notifying; the caller must dispatch the diff afterwards.
         */
        fun setItems(item : List<DataHolder>) {
            this.list = item
        }

    }

    class Diff(private val oldList : ArrayList<DataHolder>,
               private val newList : ArrayList<DataHolder>) : DiffUtil.Callback() {

        /**
         * Identity by id: two records with the same id are the same row even if their label or
         * image differs, and that difference is then judged by areContentsTheSame.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].id == newList[newItemPosition].id
        }

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        /**
         * The resource field is not compared, so records that differ only in it count as
         * unchanged. For id 3, both lists hold the same label and address, so this returns true
         * and no change is dispatched.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].text == newList[newItemPosition].text &&
                   oldList[oldItemPosition].image == newList[newItemPosition].image
        }

        /**
         * Called only for matched ids whose contents differ; the bundle carries the new label and
         * image address under the keys text and image. The lists here contain no such pair, so it
         * is not reached.
         */
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any {
            val bundle = Bundle()
            bundle.putString("text", newList[newItemPosition].text)
            bundle.putString("image", newList[newItemPosition].image)

            return bundle
        }
    }

}
