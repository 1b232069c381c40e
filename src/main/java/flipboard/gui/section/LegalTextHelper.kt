package flipboard.gui.section

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import ads2.ActivityNavigator
import flipboard.core.R
import flipboard.service.ConfigLoader

/**
 * Shows the terms of use and the privacy policy as two links; each opens its page in the app.
 */
object LegalTextHelper {
    @JvmStatic
    fun setupTosAndPrivacy(textView: TextView, navFrom: String) {
        val context = textView.context
        val termsTitle = context.getString(R.string.about_screen_terms_of_use)
        val privacyTitle = context.getString(R.string.about_screen_privacy_policy)
        val text = SpannableStringBuilder()
        appendLink(text, termsTitle) {
            ActivityNavigator.openWebPage(context, termsTitle, ConfigLoader.getConfig().termsOfUseURLString, navFrom)
        }
        text.append("  ")
        appendLink(text, privacyTitle) {
            ActivityNavigator.openWebPage(context, privacyTitle, ConfigLoader.getConfig().privacyPolicyURLString, navFrom)
        }
        textView.text = text
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun appendLink(text: SpannableStringBuilder, title: String, onClick: () -> Unit) {
        val start = text.length
        text.append(title)
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onClick()
        }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
