package com.obsanix.tools.preference

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.obsanix.tools.R
import com.obsanix.tools.text.SimpleSpannableStringBuilder
import com.obsanix.tools.view.DividerItemDecoration
import com.obsanix.tools.view.ViewUtils
import com.obsanix.tools.widget.SelectableAdapter

class PreferenceListAdapter() : SelectableAdapter<PreferenceDialog>() {
    init {
        // The predicate accepts every item, so all rows share this layout and holder.
        addViewType(R.layout.preference, { true }) { ItemViewHolder(it) }
    }

    fun createDecoration(dividerColor: Int): DividerItemDecoration {
        return object : DividerItemDecoration(dividerColor, 0, true) {
            override fun shouldDrawDivider(parent: RecyclerView, position: Int): Boolean {
                // A divider goes only between two consecutive items that both have disabled unset.
                // A missing item ends the check, so no divider is drawn.
                if (super.shouldDrawDivider(parent, position)) {
                    val item = getItem(position) ?: return false
                    if (!item.disabled) {
                        val nextItem = getItem(position + 1)
                        if (nextItem != null && !nextItem.disabled)
                            return true
                    }
                }
                return false
            }
        }
    }

    inner class ItemViewHolder(view: View) : SelectableAdapter.BoundViewHolder<PreferenceDialog>(view) {
        private val textView = view.findViewById(R.id.textPreference) as TextView
        private val checkBox = view.findViewById(R.id.checkPreference) as CheckBox
        /**
         * Theme colours are looked up once per holder; the Color constants are passed as defaults.
         */
        private val normalColor = ViewUtils.getThemeColor(itemContext, android.R.attr.textColorPrimary, Color.WHITE)
        private val secondaryColor = ViewUtils.getThemeColor(itemContext, android.R.attr.textColorSecondary, Color.LTGRAY)
        private val accentColor = ViewUtils.getThemeColor(itemContext, R.attr.colorAccent, Color.CYAN)
        private val padding = ViewUtils.dpToPx(itemResources, 16)

        init {
            this.bindClickListener(view) { it.action(this); }
        }

        override fun bindItem(item: PreferenceDialog) {
            // Items with disabled set get a disabled item view.
            itemView.isEnabled = !item.disabled
            // Items with disabled set get no bottom padding.
            textView.setPadding(padding, padding, padding, if (item.disabled) 0 else padding)
            checkBox.isChecked = item.isPreferenceChecked()
            ViewUtils.setVisible(item.isBooleanPreference, checkBox)
            val s = item.valueText
            // Items with disabled set show the title in the accent colour; the others use the
            // primary text colour.
            textView.text = SimpleSpannableStringBuilder(itemContext)
                    .apply { if (item.disabled) appendRelativeSize(0.9f) }
                    .appendTextColor(if (item.disabled) accentColor else normalColor).appendRelativeSize(1.12f).append(item.title).closeRelativeSize().appendTextColor(secondaryColor)
                    .apply {
                        // A small gap line separates the title from the value text.
                        if (s.isNotEmpty()) appendNewline().appendRelativeSize(0.2f).appendNewline().closeRelativeSize().append(s)
                    }
                    .build()
        }
    }
}
