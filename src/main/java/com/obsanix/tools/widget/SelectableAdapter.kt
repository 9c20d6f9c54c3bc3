/*
 * Binds a list of items to RecyclerView rows and tracks which positions are selected.
 * getItemViewType returns the index of the first registered check that accepts a position, and
 * onCreateViewHolder uses that index to inflate the entry's layout and build its holder. Selection
 * is a sparse map from position to flag; replacing items does not clear it, and the selection
 * calls do not notify the adapter. Holders derived from BoundViewHolder get their item through
 * setItem during binding.
 */
package com.obsanix.tools.widget

import android.content.Context
import android.content.res.Resources
import android.support.v7.widget.RecyclerView
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * A recycler view adapter that supports selection mode.
 */
abstract class SelectableAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val selectedStates = SparseBooleanArray()
    /**
     * The adapter's view type is the index in this list, and the first element of each entry is
     * inflated as the layout resource.
     */
    private val viewTypes = mutableListOf<Triple<Int, (Int) -> Boolean, (View) -> RecyclerView.ViewHolder>>()

    var items: List<T> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun addViewType(viewType: Int, typeCheck: (Int) -> Boolean, viewHolderCreator: (View) -> RecyclerView.ViewHolder) =
            viewTypes.add(Triple(viewType, typeCheck, viewHolderCreator))

    fun isSelected(position: Int): Boolean = selectedStates[position]

    val firstSelectedPosition: Int
        get() = selectedStates.indexOfValue(true).let { if (it != -1) selectedStates.keyAt(it) else -1 }

    val firstSelectedItem: T?
        get() = getItem(firstSelectedPosition)

    val selectedPositions: List<Int>
        get() = (0.until(selectedStates.size()))
                .map { selectedStates.keyAt(it) }
                .filter { position -> isSelected(position) }

    val selectedItems: List<T>
        get() = selectedPositions.mapNotNull { getItem(it) }

    val selectedCount: Int
        get() = selectedPositions.count()

    /**
     * Set specific position selected or not.
     *
     * Only the state value changes; no view holder is rebound by this call.
     *
     * @see [SelectableAdapter.isSelected]
     */
    fun setSelected(position: Int, isSelected: Boolean) = selectedStates.put(position, isSelected)


    /**
     * Stored positions may lie past the end after items shrink; they are not counted. An empty
     * list counts as all selected.
     */
    open fun isAllSelected(): Boolean = selectedPositions.count { it < itemCount } >= itemCount

    open fun selectAll() {
        0.until(itemCount).forEach { selectedStates.put(it, true) }
    }

    open fun clearSelection() = selectedStates.clear()

    open fun getItem(position: Int): T? = items.getOrNull(position)

    override fun getItemViewType(position: Int) = viewTypes.indexOfFirst { it.second(position) }

    override fun getItemCount() = items.size

    /**
     * Example: type 1 at position 5 gives 2147483652, and type 0 gives the position itself.
     */
    override fun getItemId(position: Int) = if (hasStableIds()) Int.MAX_VALUE * getItemViewType(position).toLong() + position else -1L

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? BoundViewHolder<*>)?.setItem(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? =
            viewTypes.getOrNull(viewType)?.let { (layout, _, viewHolderCreator) ->
                viewHolderCreator(LayoutInflater.from(parent.context).inflate(layout, parent, false))
            }

    abstract class BoundViewHolder<K>(view: View) : RecyclerView.ViewHolder(view) {
        private val context = view.context
        private val resources = view.resources

        @Suppress("MemberVisibilityCanBePrivate")
        val itemContext: Context get() = context

        @Suppress("MemberVisibilityCanBePrivate")
        val itemResources: Resources get() = resources

        private var item: K? = null
        val boundItem: K? get() = item

        abstract fun bindItem(item: K)

        fun bindClickListener(view: View, action: (K) -> Unit) {
            // boundItem is read at click time, so the listener follows later rebinds and does
            // nothing when no item is bound.
            view.setOnClickListener { boundItem?.let(action) }
        }

        fun setItem(item: Any?) {
            // K is erased, so this cast does not check the type; a null item is stored, but
            // bindItem is skipped and the views stay as they were.
            @Suppress("UNCHECKED_CAST")
            this.item = item as? K
            this.item?.let { bindItem(it) }
        }
    }

}
