package com.flipboard.flip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.flipboard.data.models.Mention
import flipboard.core.R
import flipboard.service.FlipboardManager
import mentions.MentionItem
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Item content for a lazy list of mentions: renders the mention at the given index.
 */
public class MentionItemContent(
    private val mentions: List<Mention>,
    private val onMentionClick: Function1<Any?, Any?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Int
    ): Unit = renderItem(p1, p2)

    @Composable
    public fun renderItem(items: LazyItemScope, itemContent: Int) {
        // itemContent indexes mentions directly and must be within its range.
        val mention = mentions[itemContent]
        // The third parameter of MentionItem is left at its default.
        MentionItem(
            modifier = Modifier,
            mention = mention,
            serviceIcon = FlipboardManager.getInstance().getServiceIcon(mention.service, mention.url.toHttpUrlOrNull()?.host),
            serviceIconFallbackRes = if (mention.service == "activity") R.drawable.ic_service_fediverse else null,
            onMentionClick = onMentionClick
        )
    }
}
