package com.obsanix.tools.preference

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import com.obsanix.tools.view.AppUtils
import com.obsanix.tools.view.ViewUtils
import com.obsanix.tools.widget.SelectableAdapter.BoundViewHolder
import java.util.Calendar

/**
 * List item for an optional Preference; its default action edits the preference in an AlertDialog
 */
@Suppress("MemberVisibilityCanPrivate")
open class PreferenceDialog(private val ctx: Context, val title: String, private val preference: Preference<*>?) {
    /**
     * Resolves the string resource first, so the title is always plain text.
     */
    constructor(ctx: Context, title: Int, preference: Preference<*>?) :
            this(ctx, ctx.getString(title), preference)

    companion object Factory {
        // Opens a send intent with the address, the app name as subject and a body listing device
        // brand, model, SDK level and app version; the address is also shown as the row's value
        // text.
        fun createEmail(ctx: Context, email: String) = createWithTitle(ctx, "Email") {
            AppUtils.startActivitySafely(ctx, Intent(Intent.ACTION_SEND)
                    .setType("plain/text")
                    .putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                    .putExtra(Intent.EXTRA_SUBJECT, AppUtils.getAppName(ctx))
                    .putExtra(Intent.EXTRA_TEXT,
                            "${Build.BRAND} ${Build.MODEL}\n" +
                                    "SDK ${Build.VERSION.SDK_INT}\n" +
                                    "Version ${AppUtils.getVersionName(ctx)} (${AppUtils.getVersionCode(ctx)})\n"
                    ))
        }.also { it.valueText = email }

        // With no preference and no replaced action, tapping this row does nothing.
        fun createAbout(ctx: Context) = PreferenceDialog(ctx, AppUtils.getAppName(ctx), null)
                .also { it.valueText = AppUtils.getVersionName(ctx) }

        // The year is read from the current calendar when the row is created.
        fun createCopyright(ctx: Context, name: String) = PreferenceDialog(
                ctx, "© ${Calendar.getInstance()[Calendar.YEAR]} $name", null)
                .also { it.valueText = "The software distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied." }

        fun createWithTitle(ctx: Context, title: String, action: (BoundViewHolder<PreferenceDialog>) -> Unit) =
                PreferenceDialog(ctx, title, null).also { it.action = action }

        fun createWithTitleRes(ctx: Context, titleRes: Int, action: (BoundViewHolder<PreferenceDialog>) -> Unit) =
                PreferenceDialog(ctx, titleRes, null).also { it.action = action }

        // Titles are mapped in the order of preference.values, so itemTitles[i] names values[i].
        fun <T : Enum<*>> createEnumChoice(ctx: Context, title: String, preference: EnumPreference<T>,
                                           itemToTitleAction: (T) -> String) = PreferenceDialog(ctx, title, preference)
                .also { it.itemTitles = preference.values.map(itemToTitleAction) }
    }

    val isBooleanPreference get() = preference is BooleanPreference

    /**
     * A missing or non-boolean preference reads as unchecked.
     */
    open fun isPreferenceChecked() = (preference as? BooleanPreference)?.value ?: false

    val disabled = false

    var dismissable = true

    var summary = ""

    /**
     * Text that was set explicitly wins; otherwise the text is derived from the preference on each
     * read.
     */
    open var valueText = ""
        get() = when {
            field.isNotEmpty() -> field
            preference is StringPreference -> preference.value
            preference is EnumPreference<*> -> {
                val value = preference.value
                // For example, with values [A, B, C], current value B and itemTitles ["One"],
                // index 1 has no title, so "B" is shown.
                itemTitles.getOrNull(preference.values.indexOf(value)) ?: value.name
            }
            else -> ""
        }

    var itemTitles: List<String> = listOf()

    var action: (BoundViewHolder<PreferenceDialog>) -> Unit = { holder ->
        if (preference is BooleanPreference) {
            // Flips the stored value, then rebinds so the row shows the new state.
            preference.value = !preference.value
            holder.bindItem(this@PreferenceDialog)
        } else if (preference is StringPreference) {
            val edit = EditText(ctx).apply {
                id = android.R.id.edit
                setSingleLine()
                // Appending puts the cursor after the current value.
                append(preference.value)
            }
            val frame = FrameLayout(ctx).apply {
                val padding = ViewUtils.dpToPx(ctx.resources, 8)
                setPadding(padding, 0, padding, 0)
                addView(edit)
            }
            // On OK the trimmed text is stored, then the row is rebound; Cancel leaves the value
            // unchanged.
            val dialog = AlertDialog.Builder(ctx).setTitle(title).apply {
                if (summary.isNotEmpty())
                    setMessage(summary)
            }.setView(frame)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        preference.value = edit.text.toString().trim()
                        holder.bindItem(this@PreferenceDialog)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
            // Asks for the soft keyboard to show as soon as the dialog opens.
            dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialog.show()
        } else if (preference is EnumPreference<*>) {
            // Items without a title fall back to the enum constant's name
            val items = preference.values.indices.map { itemTitles.getOrNull(it) ?: preference.values[it].name }.toTypedArray()
            // indexOf gives -1 when the current value is not in values, so the checked item is
            // coerced to the first entry.
            val dialog = AlertDialog.Builder(ctx)
                    .setTitle(title)
                    .setSingleChoiceItems(items, preference.values.indexOf(preference.value).coerceAtLeast(0)) { di, position ->
                        preference.selectByIndex(position)
                        // Closes the list as soon as an item is picked, since tapping a
                        // single-choice item does not close it.
                        di.cancel()
                        holder.bindItem(this@PreferenceDialog)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
            dialog.show()
        }
    }
}
