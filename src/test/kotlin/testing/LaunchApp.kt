package testing

import android.app.Activity
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * "Starts the app" under Robolectric: starts the stand-in server and points the app's base URLs at it, resolves the
 * launcher activity from the manifest, launches it and prints its view tree. Not matched by surefire's default
 * includes; run it with  mvn test -Dtest=LaunchApp [-Drobo.activity=TopicPickerActivity] [-Drobo.click=button]
 * (or the main() below via exec:java).
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        println("Stand-in server: ${StandIn.pointAppAtServer().baseUrl}")
        // -Drobo.activity=ComposeActivity picks another activity of the manifest; default: the launcher
        val intent = System.getProperty("robo.activity")?.let {
            android.content.Intent().setClassName(app, if (it.contains('.')) it else "flipboard.activities.$it")
        } ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest of ${app.packageName}")
        println("Application: ${app.javaClass.name}, launcher: ${intent.component}")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        var controller = Robolectric.buildActivity(cls, intent).setup()
        ShadowLooper.idleMainLooper()
        // A trampoline (the launcher) finishes and starts the first screen: follow it
        while (controller.get().isFinishing) {
            val next = org.robolectric.Shadows.shadowOf(app).nextStartedActivity ?: break
            println("${controller.get().javaClass.name} -> ${next.component?.className}")
            @Suppress("UNCHECKED_CAST")
            controller = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out Activity>, next).setup()
            ShadowLooper.idleMainLooper()
        }
        val activity = controller.get()
        println("Activity: ${activity.javaClass.name} title=${activity.title}")
        dump(activity.window.decorView, 0)
        (System.getProperty("robo.click") ?: "").split(',').filter { it.isNotBlank() }.forEach { name ->
            val id = activity.resources.getIdentifier(name, "id", app.packageName)
            println("--- click @id/$name"); activity.findViewById<View>(id)!!.performClick()
            ShadowLooper.idleMainLooper(); dump(activity.window.decorView, 0)
        }
        controller.pause().stop().destroy()
    }

    private fun dump(v: View, depth: Int) {
        val id = if (v.id != View.NO_ID) try { " @" + v.resources.getResourceEntryName(v.id) } catch (e: Resources.NotFoundException) { "" } else ""
        val text = if (v is TextView) " text=\"${v.text}\"" else ""
        val vis = if (v.visibility != View.VISIBLE) " visibility=${v.visibility}" else ""
        println("  ".repeat(depth) + v.javaClass.name + id + text + vis + " [${v.left},${v.top}-${v.right},${v.bottom}]")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
        if (v is androidx.compose.ui.platform.ViewRootForTest) dumpSemantics(v.semanticsOwner.unmergedRootSemanticsNode, depth + 1)
    }

    private fun dumpSemantics(n: androidx.compose.ui.semantics.SemanticsNode, depth: Int) {
        val shown = setOf("Text", "EditableText", "ContentDescription", "Role", "TestTag", "OnClick")
        val props = n.config.filter { it.key.name in shown }
            .joinToString(" ") { (k, v) -> if (k.name == "OnClick") "clickable" else "${k.name}=$v" }
        println("  ".repeat(depth) + "(compose #${n.id}) " + props + " " + n.boundsInRoot)
        n.children.forEach { dumpSemantics(it, depth + 1) }
    }

    companion object {
        /** mvn -q test-compile exec:java -Dexec.mainClass=testing.LaunchApp -Dexec.classpathScope=test */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(LaunchApp::class.java)
            result.failures.forEach { println(it.trace) }
            kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
