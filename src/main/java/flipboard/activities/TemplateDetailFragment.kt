/*
 * Shows one page template as a single text view on a light background, with the template turned
 * into text by MapUtils.toText.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.model.SectionPageTemplate
import text.MapUtils

internal class TemplateDetailFragment constructor(
        private val template: SectionPageTemplate) : LifecycleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): FLStaticTextView {
        val view = FLStaticTextView(inflater.context)
        view.setBackgroundResource(R.color.background_light)
        view.text = MapUtils.toText(template)
        return view
    }
}
