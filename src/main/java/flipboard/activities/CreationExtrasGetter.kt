/*
 * Supplies view-model creation extras for an activity, using the given producer when present and
 * otherwise the activity's default extras.
 */
package flipboard.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasGetter<A: ComponentActivity>(private val extrasProducer: (() -> CreationExtras)?, private val activity: A) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }

}
