package com.flipboard.flip

import b1.m_2
import b1.w_2
import c0.d_2
import com.flipboard.data.models.Mention
import flipboard.core.R
import flipboard.service.AppManager
import mentions.MentionItem
import ms.r_2
import ww.a0_2

/**
 * Item content for a lazy list of mentions: renders the mention at the given index.
 */
public class MentionItemContent(
    private val mentions: List<Mention>,
    private val onMentionClick: Function1<Any?, Any?>
) : r_2<d_2, Int, m_2, Int, Unit> {
    override fun l(
        p1: d_2,
        p2: Int,
        p3: m_2,
        p4: Int
    ): Unit = renderItem(p1, p2, p3, p4)

    public fun renderItem(items: d_2, itemContent: Int, dirty: m_2, dirty1: Int) {
        var dirtyFlags = dirty1
        // When the mask-6 bits are unset, they are filled with 4 if dirty.U(items) is true and 2
        // otherwise.
        if (dirtyFlags and 6 == 0) dirtyFlags = dirtyFlags or (if (dirty.U(items)) 4 else 2)
        if (dirtyFlags and 0x30 == 0) dirtyFlags = dirtyFlags or (if (dirty.c(itemContent)) 32 else 16)
        // Rendering is skipped only when the bits under mask 0x93 equal exactly 146.
        if (dirty.o(dirtyFlags and 0x93 != 146, dirtyFlags and 1)) {
            if (w_2.P()) w_2.Y(802480018, dirtyFlags, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            // itemContent indexes mentions directly and must be within its range.
            val mention = mentions[itemContent]
            // The key -1464270361 opens a group that dirty.P() below closes, so the two must stay
            // paired.
            dirty.V(-1464270361)
            MentionItem(
                o1.m_2,
                mention,
                0L,
                AppManager.companion.getInstance().getServiceIcon(mention.service, a0_2.j.d(mention.url)?.h()),
                if (mention.service == "activity") R.drawable.ic_service_fediverse else null,
                onMentionClick,
                dirty,
                0x6, 0x4
            )
            dirty.P()
            if (w_2.P()) w_2.X()
        } else dirty.M()
    }
}
