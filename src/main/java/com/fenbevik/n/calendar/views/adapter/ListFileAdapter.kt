/*
 * Shows file names as radio buttons with at most one checked, tracked by rdPositionSelected, where
 * -1 means none. A tap stores the row's position, reports the file name through onClickItem and
 * redraws all rows so that the previously checked one clears. setListRadioFile swaps in a new list
 * and moves the selection to the chosen name's new index.
 */
package com.fenbevik.n.calendar.views.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R

class ListFileAdapter(
    val context: Context,
    var onClickItem: ((String) -> Unit)? = null,
) : RecyclerView.Adapter<ListFileAdapter.MyViewHolder>() {
    private var rdPositionSelected = -1
    var listFileRestore: List<String> = ArrayList()

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(fileRestore: String) {
            itemView.findViewById<RadioButton>(R.id.rdNameFileRestore).text = fileRestore
            // Cleared here because holders are recycled; onBindViewHolder then sets the real state
            // right after onBind.
            itemView.findViewById<RadioButton>(R.id.rdNameFileRestore).isChecked = false
            itemView.invalidate()

            itemView.findViewById<RadioButton>(R.id.rdNameFileRestore).setOnClickListener {
                rdPositionSelected = adapterPosition
                itemView.findViewById<RadioButton>(R.id.rdNameFileRestore).isChecked = true
                onClickItem?.invoke(fileRestore)
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_list_file, parent, false)
        )
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.onBind(listFileRestore[position])
        holder.itemView.findViewById<RadioButton>(R.id.rdNameFileRestore).isChecked = position == rdPositionSelected
    }

    override fun getItemCount(): Int {
        return listFileRestore.size
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setListRadioFile(list: List<String>) {
        // The chosen file keeps its check mark at its position in the new list.
        val selectedName = listFileRestore.getOrNull(rdPositionSelected)
        listFileRestore = list
        // For example, with "b" chosen in [a, b] and a new list [b, c], the index becomes 0; if
        // the name is missing, indexOf gives -1 and nothing is checked.
        rdPositionSelected = if (selectedName == null) -1 else list.indexOf(selectedName)
        this.notifyDataSetChanged()
    }
}
