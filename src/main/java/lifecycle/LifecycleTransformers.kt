package lifecycle

import com.trello.rxlifecycle4.LifecycleTransformer
import com.trello.rxlifecycle4.android.RxLifecycleAndroid
import rxutils.LifecycleEventSource

object LifecycleTransformers {
    /** Ends the stream when the fragment leaves the stage it was in when the stream started (e.g. its view is destroyed). */
    @JvmStatic
    fun <T : Any> bindLifecycle(source: LifecycleEventSource): LifecycleTransformer<T> = RxLifecycleAndroid.bindFragment(source.lifecycle())
}
