/*
 * Demonstrates DiffUtil on a RecyclerView of strings. The screen starts with six items, and each
 * tap of btnAppend swaps in a thirteen-item list, computes its difference from the list being
 * shown and dispatches only those changes to the adapter. The shown list lives in a local variable
 * that the click listener captures and reassigns.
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
import android.widget.TextView

import cc.jalralix.trav.R

import kotlinx.android.synthetic.main.activity_diff_util.*

class DiffUtilAct : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diff_util)

        var dataList = createList()
        recyclerView.adapter = Adapter(dataList)
        recyclerView.layoutManager = LinearLayoutManager(this)

        btnAppend.setOnClickListener {
            val list = createNewList()
            // Old [1..6] against new [0,1..6,11..16] gives one insert at position 0 and six
            // inserts at positions 7 to 12; a second tap diffs two equal lists and gives nothing.
            val calculate = DiffUtil.calculateDiff(Diff(dataList, list))

            val adapter = recyclerView.adapter as Adapter
            // The adapter must hold the new list before the dispatch, because the notifications
            // make it read counts and bind rows from that list.
            adapter.setItems(list)
            dataList = list
            calculate.dispatchUpdatesTo(recyclerView.adapter!!)
        }
    }

    private fun createList() : ArrayList<String> {
        return arrayListOf("1", "2", "3", "4", "5", "6")
    }

    private fun createNewList() : ArrayList<String> {
        return arrayListOf("0", "1", "2", "3", "4", "5",
                "6", "11", "12",
                "13", "14", "15",
                "16")
    }

    // Compares strings by value, so equal text counts as the same item and is never reported as
    // changed.
    class Diff(private val oldList : ArrayList<String>,
               private val newList : ArrayList<String>) : DiffUtil.Callback() {

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition] == newList[newItemPosition]
        }

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
    }

    class Adapter(private var list : List<String>) : RecyclerView.Adapter<Adapter.ViewHolder>() {
        class ViewHolder(v: View) : RecyclerView.ViewHolder(v)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(
                    R.layout.diff_list_item, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val tvText = holder.itemView.findViewById<TextView>(R.id.text)
            tvText.text = list[position]
        }

        /**
         * Only swaps the reference; the caller must notify the adapter itself, here through the
         * dispatched diff.
         */
        fun setItems(item : List<String>) {
            this.list = item
        }

    }

}
