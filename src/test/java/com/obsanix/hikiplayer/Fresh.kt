package com.obsanix.hikiplayer

/**
 * AppContainer is a process-wide object and Robolectric keeps it from test to test: this puts each
 * of its lazy members back to uninitialized, so every test builds them anew for its own context.
 */
object Fresh {
    private val initializers = HashMap<String, Any?>()
    private val uninitialized = Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null)

    fun appContainer() {
        for (field in AppContainer::class.java.declaredFields.filter { it.name.endsWith("\$delegate") }) {
            field.isAccessible = true
            val lazy = field.get(AppContainer)
            val initializer = lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }
            val value = lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
            initializer.set(lazy, initializers.getOrPut(field.name) { initializer.get(lazy) })
            value.set(lazy, uninitialized)
        }
    }
}
