package app.feed

import com.flipboard.data.models.Mention

/**
 * Text that holds mentions. Each mention stands in the text as its display name and is kept
 * together with its place, so edits move it along; an edit that cuts into a mention removes the
 * whole mention. A mention is being typed ([hasActiveMention]) while the cursor follows an "@"
 * with no space after it; [activeMentionQuery] is the text typed after that "@".
 */
class MentionsString(text: String = "", mentions: List<Pair<Mention, Int>> = emptyList()) {

    private class Span(val mention: Mention, var start: Int) {
        val end: Int
            get() = start + mention.displayName.length
    }

    private val spans = mentions.map { (mention, start) -> Span(mention, start) }.toMutableList()

    var text: String = text
        private set

    private var cursor: Int = text.length

    private var activeMentionStart: Int = -1

    /** Whether the caption field holding this text has taken the focus. */
    var isFocused: Boolean = false

    val mentions: List<Mention>
        get() = spans.sortedBy { it.start }.map { it.mention }

    /** Each mention with the range of the text it stands in, in text order. */
    val mentionRanges: List<Pair<Mention, IntRange>>
        get() = spans.sortedBy { it.start }.map { it.mention to (it.start until it.end) }

    val hasActiveMention: Boolean
        get() = activeMentionStart >= 0

    val activeMentionQuery: String
        get() = if (hasActiveMention) text.substring(activeMentionStart + 1, cursor.coerceIn(activeMentionStart + 1, text.length)) else ""

    /**
     * Takes an edit that cuts into a mention: the whole mention goes, and the resulting text is
     * kept here. Returns the new cursor index then, or -1 when the edit touches no mention (the
     * caller then passes it to [updateText]).
     */
    fun onMentionEdited(newText: String, selectionStart: Int, selectionEnd: Int): Int {
        val prefix = commonPrefix(text, newText)
        val suffix = commonSuffix(text, newText, prefix)
        val removedEnd = text.length - suffix
        if (removedEnd <= prefix) {
            return -1
        }
        val hit = spans.filter { it.start < removedEnd && it.end > prefix }
        if (hit.isEmpty()) {
            return -1
        }
        val cutStart = minOf(prefix, hit.minOf { it.start })
        val cutEnd = maxOf(removedEnd, hit.maxOf { it.end })
        val inserted = newText.substring(prefix, newText.length - suffix)
        spans.removeAll(hit)
        replace(cutStart, cutEnd, inserted)
        cursor = cutStart + inserted.length
        updateActiveMention()
        return cursor
    }

    /**
     * Follows an edit that touches no mention: mentions after it move along.
     */
    fun updateText(newText: String, selectionStart: Int, selectionEnd: Int, addSpaceOnInsert: Boolean) {
        val prefix = commonPrefix(text, newText)
        val suffix = commonSuffix(text, newText, prefix)
        val removedEnd = text.length - suffix
        val delta = newText.length - text.length
        spans.removeAll { it.start < removedEnd && it.end > prefix }
        spans.filter { it.start >= removedEnd }.forEach { it.start += delta }
        text = newText
        cursor = selectionEnd.coerceIn(0, text.length)
        updateActiveMention()
    }

    /**
     * Puts [mention] in place of the "@" being typed, at the start of the text ([addToStart]) or
     * at the cursor, followed by a space. A mention already in the text is not added twice.
     * Returns the cursor index after the mention.
     */
    fun insertMention(mention: Mention, addToStart: Boolean = false): Int {
        spans.firstOrNull { it.mention.id == mention.id }?.let {
            return if (addToStart) text.length else it.end
        }
        val token = mention.displayName + " "
        val (start, end) = when {
            addToStart -> 0 to 0
            hasActiveMention -> activeMentionStart to cursor.coerceIn(activeMentionStart, text.length)
            else -> cursor to cursor
        }
        replace(start, end, token)
        spans += Span(mention, start)
        activeMentionStart = -1
        cursor = if (addToStart) text.length else start + token.length
        return cursor
    }

    /**
     * Takes [mention] and the space after it out of the text.
     */
    fun removeMention(mention: Mention) {
        val span = spans.firstOrNull { it.mention.id == mention.id } ?: return
        spans.remove(span)
        val end = if (span.end < text.length && text[span.end] == ' ') span.end + 1 else span.end
        replace(span.start, end, "")
        cursor = text.length
        updateActiveMention()
    }

    private fun replace(start: Int, end: Int, replacement: String) {
        val delta = replacement.length - (end - start)
        spans.filter { it.start >= end }.forEach { it.start += delta }
        text = text.substring(0, start) + replacement + text.substring(end)
    }

    private fun updateActiveMention() {
        val at = text.lastIndexOf('@', (cursor - 1).coerceAtLeast(-1))
        activeMentionStart = if (
            at >= 0 && at < cursor &&
            text.substring(at + 1, cursor).none { it.isWhitespace() } &&
            spans.none { at >= it.start && at < it.end }
        ) at else -1
    }

    private fun commonPrefix(a: String, b: String): Int {
        var i = 0
        while (i < a.length && i < b.length && a[i] == b[i]) i++
        return i
    }

    private fun commonSuffix(a: String, b: String, prefix: Int): Int {
        var i = 0
        while (i < a.length - prefix && i < b.length - prefix && a[a.length - 1 - i] == b[b.length - 1 - i]) i++
        return i
    }
}
