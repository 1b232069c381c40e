/*
 * Lets any AppScope read the App object returned by App.getInstance().
 */
package app.extensions

val AppScope.app: App
    get() = App.getInstance()
