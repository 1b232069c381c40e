/*
 * Holds the state of a caption field with @-mentions: a MentionsString model, the TextFieldValue
 * the field shows, and a flow of mention suggestions. Each edit goes through
 * onMentionInputTextUpdated, which lets MentionsString either rewrite the text itself or take the
 * plain edit, then publishes the text and cursor to both Compose states. After every edit a new
 * coroutine replaces the previous one and rebuilds suggestions for the active mention query.
 * initialize sets the service flag and starting text, and insertMention, removeMention and reset
 * keep both states in step with mentionsString.
 */
package app.mentions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.feed.MentionsString
import com.flipboard.data.models.Mention
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.launch

class MentionsViewModel(private val mentionsRepository: MentionsRepository) : ViewModel() {

    /**
     * True only when the service id is "activity"; it is passed to every fetchMentions call and
     * also turns on mentionsEnabled.
     */
    private var isActivity: Boolean = false
    /**
     * The model every edit is applied to; after each change the same instance is written back to
     * mentionsStringState.
     */
    private var mentionsString: MentionsString = MentionsString()
    private val suggestions = MutableStateFlow<List<Mention>>(emptyList())
    /**
     * Holds the running suggestion lookup so a later edit, insert or reset can cancel it before a
     * stale result is published.
     */
    private var suggestionsJob: Job? = null
    private val textFieldValueState = mutableStateOf(TextFieldValue("", TextRange(0)))
    private val mentionsStringState = mutableStateOf(mentionsString)

    fun getMentionsStringState(): MutableState<MentionsString> = mentionsStringState

    fun initialize(serviceId: String, initialMentionsString: MentionsString = MentionsString()) {
        isActivity = serviceId == "activity"
        mentionsString = initialMentionsString
        mentionsStringState.value = initialMentionsString
        textFieldValueState.value = TextFieldValue(
            mentionsString.text,
            TextRange(mentionsString.text.length)
        )
    }

    fun getTextFieldValueState(): MutableState<TextFieldValue> = textFieldValueState

    fun observeSuggestions(): Flow<List<Mention>> = suggestions.buffer()

    fun onMentionInputTextUpdated(
        textFieldValue: TextFieldValue,
        previousSuggestions: Collection<Mention>? = null
    ) {
        // Update suggestions
        val selectionStart = textFieldValue.selection.min
        val selectionEnd = textFieldValue.selection.max
        // A non-negative result is a cursor position chosen by MentionsString after it rewrote the
        // text; -1 sends the edit to updateText in the else branch.
        val updatedIndex = mentionsString.onMentionEdited(textFieldValue.text, selectionStart, selectionEnd)

        if (updatedIndex > -1) {
            val composition = textFieldValueState.value.composition
            // The field shows the model's text rather than the typed text; an index past the end
            // falls back to 0, so index 12 on a 10-character text puts the cursor at the start.
            textFieldValueState.value = TextFieldValue(
                mentionsString.text,
                TextRange(
                    if (updatedIndex > mentionsString.text.length) 0 else updatedIndex
                ),
                composition
            )
            mentionsStringState.value = mentionsString
        } else {
            mentionsString.updateText(
                textFieldValue.text,
                textFieldValue.selection.min,
                textFieldValue.selection.max,
                addSpaceOnInsert
            )
            // Plain edits are shown exactly as typed, with their own selection and composition.
            textFieldValueState.value = textFieldValue
            mentionsStringState.value = mentionsString
        }

        // Cancelling first means only the lookup for the latest text can write suggestions.
        suggestionsJob?.cancel()
        suggestionsJob = viewModelScope.launch {
            if (mentionsString.hasActiveMention) {
                // Matching previous suggestions come first; fetched results only fill in missing keys.
                suggestions.value = buildMap<String, Mention> {
                    // Entries are keyed by screen name and buildMap keeps insertion order, so
                    // previous "ann" plus fetched "bob" and "ann" gives [ann (the previous one),
                    // bob].
                    val query = mentionsString.activeMentionQuery
                    // A blank query keeps every previous suggestion; otherwise the screen name or
                    // display name must start with the query, ignoring case.
                    previousSuggestions?.forEach { suggestion ->
                        if (
                            query.isBlank() ||
                            suggestion.screenName.startsWith(query, true) ||
                            suggestion.displayName.startsWith(query, true)
                        ) {
                            put(suggestion.screenName, suggestion)
                        }
                    }
                    mentionsRepository.fetchMentions(query, isActivity).forEach {
                        putIfAbsent(it.screenName, it)
                    }
                }.values.toList()
            } else {
                suggestions.value = emptyList()
            }
        }
    }

    fun insertMention(mention: Mention, addToStart: Boolean = false) {
        // Suggestions are cleared before inserting so a pending lookup for the old query cannot
        // fill the list again.
        suggestionsJob?.cancel()
        suggestions.value = emptyList()
        val updatedIndex = mentionsString.insertMention(mention, addToStart)
        val composition = textFieldValueState.value.composition
        // The cursor moves to the index insertMention returns, and the field's current composition
        // is kept.
        textFieldValueState.value = TextFieldValue(
            mentionsString.text,
            TextRange(updatedIndex),
            composition
        )
        mentionsStringState.value = mentionsString
    }

    fun removeMention(mention: Mention) {
        mentionsString.removeMention(mention)
        // removeMention returns no position, so the cursor goes to the end of the text.
        textFieldValueState.value = TextFieldValue(
            mentionsString.text,
            TextRange(mentionsString.text.length)
        )
        mentionsStringState.value = mentionsString
    }

    fun startMentionInput() {
        val text = textFieldValueState.value
        // "@" is inserted at the start of the selection, and the selection shifts by one.
        // For example, "hi" with the cursor at 2 becomes "hi@" with the cursor at 3.
        val selectionStart = text.selection.min + 1
        val selectionEnd = text.selection.max + 1
        // Routing through onMentionInputTextUpdated gives the new "@" the same mention handling
        // and suggestion lookup as typed text.
        onMentionInputTextUpdated(
            TextFieldValue(
                text = text.text.substring(0, text.selection.min) + "@" + text.text.substring(text.selection.min),
                selection = TextRange(selectionStart, selectionEnd),
                composition = text.composition
            )
        )
    }

    fun reset() {
        // A fresh MentionsString drops all mentions, and the cancel comes before the clear so an
        // in-flight lookup cannot refill suggestions.
        mentionsString = MentionsString()
        suggestionsJob?.cancel()
        suggestions.value = emptyList()
        textFieldValueState.value = TextFieldValue()
        mentionsStringState.value = mentionsString
    }

    /**
     * Passed to updateText on every plain edit; it is always true here.
     */
    val addSpaceOnInsert = true

    // The names the flip screen uses for the members above.
    val mentions: Flow<List<Mention>> get() = observeSuggestions()
    val value: MutableState<MentionsString> get() = mentionsStringState
    val textFieldValue: MutableState<TextFieldValue> get() = textFieldValueState
    fun updateText(textFieldValue: TextFieldValue) = onMentionInputTextUpdated(textFieldValue)
    fun addMention(mention: Mention) = insertMention(mention)
    fun clearText() = reset()

    /** The service the caption is posted to; mentions are looked up for Flipboard and ActivityPub only. */
    private var targetServiceId: String = "flipboard"
    /**
     * initialize sets isActivity but not targetServiceId, which changes only through
     * setRepositoryTarget and otherwise stays "flipboard".
     */
    val mentionsEnabled: Boolean get() = targetServiceId == "flipboard" || isActivity

    /** Mention lookups go to [serviceId], the service the flip is posted to. */
    fun setRepositoryTarget(serviceId: String) {
        targetServiceId = serviceId
        // Keeps isActivity in step with the target so later fetches use the matching flag.
        isActivity = serviceId == "activity"
    }

    /** Marks the caption focused, so a later focus change does not ask for it again. */
    fun requestFocus() {
        // The same instance is written back to the state after the flag is set.
        mentionsString.isFocused = true
        mentionsStringState.value = mentionsString
    }
}
