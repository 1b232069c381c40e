/*
 * Shows the comments, likes and flips for one feed item inside a Compose bridge activity, and lets
 * the user write a comment or reply. createIntent stores the item, section and display options as
 * extras, and create reads them back to build the presenter. The constructor seeds four
 * activity-scoped view models. renderContent then switches between a comment list and a composer,
 * using state held only in the composition. A reply marks its target by inserting a mention into
 * the composer and setting the commentary view model's pendingAction. The lifecycle observer saves
 * the draft's mentions per item id on pause, and init restores them.
 */
package commentary

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import buttons.AppButton
import buttons.AppButtonDefaults
import buttons.AppIconButton
import buttons.AppTextButton
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposePresenter
import com.flipboard.composeBridge.PresenterType
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import com.flipboard.data.models.ValidSectionLink
import dialog.AppAlertDialog
import app.prefs.ViewUtils
import factory.CommentItemFactory
import flipboard.core.R
import flipboard.gui.section.FeedActionsHandler
import flipboard.model.FeedItem
import flipboard.service.Section
import kotlinx.coroutines.CoroutineScope
import app.mentions.MentionsViewModel
import app.mentions.TextFieldWithMentions
import app.feed.MentionsString as MentionString
import models.authorSectionLink
import models.magazineSectionLink
import designsystem.FlipboardScaffold
import text.HtmlText
import typography.FLTextStyles as TextStyles
import toast.showToast
import utils.isScrollingUp
import utils.rememberFlowWithLifecycle

/**
 * The constructor arguments are not kept as fields; they are only used in init to seed the view
 * models, and later reads go through commentaryViewModel.commentItem.
 */
class CommentaryPresenter(
    internal val activity: ComponentActivity,
    commentItem: CommentItem,
    commentaryDisplayType: CommentaryTab,
    expandCaptionOnOpen: Boolean,
) : ComposePresenter {
    /**
     * viewModels delegates resolve lazily against the activity's ViewModelStore, so these
     * instances survive configuration changes and are shared with anything else in the same
     * activity; init touches all four, so they are created during construction.
     */
    internal val commentaryViewModel by activity.viewModels<CommentaryViewModel>()
    private val composerViewModel by activity.viewModels<MentionsViewModel>()
    private val likesViewModel by activity.viewModels<LikesCommentaryViewModel>()
    private val flipsViewModel by activity.viewModels<FlipsCommentaryViewModel>()

    /**
     * Assigned from CommentSheet on each of its compositions and stays null until the comment list
     * has been composed once.
     */
    private var coroutineScope: CoroutineScope? = null

    /**
     * The two states that renderContent crossfades between; the composer is reachable only from
     * the list.
     */
    private enum class CommentScreen {
        CommentList,
        NewComment,
    }

    /**
     * Because the view models outlive the presenter, a recreated presenter runs these calls again
     * on the same instances. The mentions passed to the composer are those that onPause saved
     * under the same itemId.
     */
    init {
        commentaryViewModel.initComment(commentItem, expandCaptionOnOpen, commentaryDisplayType)
        likesViewModel.setCommentItem(commentItem)
        flipsViewModel.setCommentItem(commentItem)
        val mentions = MentionsCache.getMentions(commentItem.itemId)
        composerViewModel.initialize(commentItem.service, mentions)
        commentaryViewModel.logCommentaryView(commentaryDisplayType)
    }

    @Composable
    override fun renderContent() {
        FlipboardScaffold {
            // Held with remember rather than rememberSaveable, so after the activity is recreated
            // the screen starts on the list again, while the draft text in composerViewModel is
            // kept.
            var currentScreen by remember { mutableStateOf(CommentScreen.CommentList) }
            Crossfade(targetState = currentScreen) { screen ->
                when (screen) {
                    CommentScreen.CommentList -> {
                        // A null replyTarget means a top-level comment with no mention to insert.
                        // Magazine comments never open the composer and are handed to
                        // FeedActionsHandler instead, whatever the target.
                        CommentSheet(onReplyClicked = { replyTarget: CommentAttribution?, isMagazineComment: Boolean ->
                            if (isMagazineComment) {
                                FeedActionsHandler.onMagazineCommentReply(activity)
                            } else {
                                if (replyTarget != null) {
                                    replyToComment(replyTarget)
                                }
                                currentScreen = CommentScreen.NewComment
                            }
                        })
                    }

                    CommentScreen.NewComment -> {
                        // The suggestions flow is collected only while the composer is on screen
                        // and starts as an empty list until it first emits.
                        val mentionSuggestions by rememberFlowWithLifecycle(composerViewModel.observeSuggestions())
                            .collectAsState(initial = emptyList())
                        // Reading .value of the composer's state objects during composition means
                        // this sheet recomposes whenever the text or mentions change.
                        NewCommentSheet(
                            composerViewModel.getTextFieldValueState().value,
                            composerViewModel.getMentionsStringState().value,
                            mentionSuggestions,
                            commentaryViewModel.isSubmitting,
                            commentaryViewModel.commentAttribution,
                            onTextFieldValueChange = { textFieldValue ->
                                commentaryViewModel.onReplyTextChanged(textFieldValue.text)
                                composerViewModel.onMentionInputTextUpdated(
                                    textFieldValue,
                                    commentaryViewModel.commentAttribution?.branchMentions
                                )
                            },
                            onDismissClicked = {
                                currentScreen = CommentScreen.CommentList
                                composerViewModel.reset()
                                cancelReply()
                            },
                            onSubmitCommentClick = {
                                commentaryViewModel.addComment(activity, composerViewModel.getMentionsStringState().value, false) {
                                    // This block runs when addComment invokes it. It empties the
                                    // composer before going back to the list, so a later visit
                                    // starts from a blank field.
                                    composerViewModel.reset()
                                    currentScreen = CommentScreen.CommentList
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Saving on pause keys the current mentions by item id so the next presenter for the same item
     * restores them in init; stop handling is left to the view model.
     */
    override fun getLifecycleObserver(): DefaultLifecycleObserver {
        return object : DefaultLifecycleObserver {
            override fun onPause(owner: LifecycleOwner) {
                MentionsCache.saveMentions(commentaryViewModel.commentItem.itemId, composerViewModel.getMentionsStringState().value)
                super.onPause(owner)
            }

            override fun onStop(owner: LifecycleOwner) {
                commentaryViewModel.onStop()
            }
        }
    }

    /**
     * Always true, so the bridge host lays this screen out edge to edge.
     */
    override fun needsEdgeToEdge(): Boolean {
        return true
    }

    companion object {
        /**
         * Same result as create; null means the intent cannot be shown.
         */
        fun createFromIntent(activity: ComponentActivity, intent: Intent): CommentaryPresenter? = create(activity, intent)

        /**
         * Returns null if the intent lacks a feed item or section, or if CommentItemFactory cannot
         * build a comment item; a missing nav source becomes "unknown".
         */
        fun create(activity: ComponentActivity, intent: Intent): CommentaryPresenter? {
            val item = ViewUtils.feedItemOf(intent) ?: return null
            val section = ViewUtils.sectionOf(intent) ?: return null
            val isMagazineComment = intent.getBooleanExtra("extra_is_magazine_comment", false)
            val navFrom = ViewUtils.navFromOf(intent) ?: "unknown"
            val commentItem = CommentItemFactory.create(activity, item, section, isMagazineComment, navFrom) ?: return null
            // Reads back the ordinal written by createIntent, so the stored value must be a valid
            // index into CommentaryTab.entries. An absent extra gives 0, the first entry; a tab
            // stored as ordinal 2 is read back as entries[2], the same tab.
            val commentaryDisplayType = CommentaryTab.entries[intent.getIntExtra("extra_commentary_display_type", 0)]
            val expandCaptionOnOpen = intent.getBooleanExtra("extra_expand_comment_on_open", false)

            return CommentaryPresenter(activity, commentItem, commentaryDisplayType, expandCaptionOnOpen)
        }

        /**
         * The extra keys here must match the ones create reads. The item, section and nav source
         * go through ViewUtils so that create can recover them with its matching getters.
         */
        fun createIntent(
            context: Context,
            item: FeedItem,
            section: Section,
            commentaryDisplayType: CommentaryTab,
            expandCaptionOnOpen: Boolean,
            isMagazineComment: Boolean,
            navFrom: String,
        ): Intent {
            val intent = ComposeBridgeActivity.createIntent(context, PresenterType.Commentary)
            intent.putExtra("extra_commentary_display_type", commentaryDisplayType.ordinal)
            intent.putExtra("extra_expand_comment_on_open", expandCaptionOnOpen)
            intent.putExtra("extra_is_magazine_comment", isMagazineComment)
            ViewUtils.putSection(intent, section)
            ViewUtils.putItem(intent, item)
            ViewUtils.putNavFrom(intent, navFrom)

            return intent
        }
    }

    @Composable
    fun CommentSheet(onReplyClicked: (CommentAttribution?, Boolean) -> Unit) {
        // The scope is tied to this composable's time in composition and is copied into the
        // presenter field on every recomposition.
        val coroutineScope = rememberCoroutineScope()
        this.coroutineScope = coroutineScope

        val isMagazineComment = commentaryViewModel.isMagazineComment
        // EMPTY_TREE is shown until the tree flow first emits, and collection pauses with the
        // lifecycle.
        val commentTree by rememberFlowWithLifecycle(commentaryViewModel.commentsTree())
            .collectAsState(initial = EMPTY_TREE)
        val commentCount = commentaryViewModel.commentCount.collectAsState().value
        val commentaryErrorState = commentaryViewModel.commentState.collectAsState().value

        // The magazine branch ignores the selected tab and the comment tree; only the item header
        // and its attribution are listed.
        if (isMagazineComment) {
            // Magazine comments only show the header of the item
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(com.flipboard.ui.core.R.color.surface_primary)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The reply callback passed here lets the caption's reply action reach
                // renderContent, which sends it to FeedActionsHandler because the item is a
                // magazine comment.
                headerSheetContent(
                    commentaryViewModel.commentItem,
                    commentaryViewModel.showFullCaption,
                    true,
                    onReplyClicked
                )
                // Bottom padding so the last header row is not flush with the screen edge.
                item {
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        } else {
            CommentSheetContent(
                Modifier.fillMaxSize(),
                commentTree,
                commentCount,
                commentaryErrorState,
                onReplyClicked
            )
        }
    }

    @Composable
    fun CommentSheetContent(
        modifier: Modifier = Modifier,
        commentTree: CommentaryTree,
        commentCount: Int,
        genericErrorState: CommentaryState,
        onReplyToCommentClicked: (CommentAttribution?, Boolean) -> Unit,
    ) {
        // Only the comments tab uses the tree, count and error state given here; the likes and
        // flips tabs read their own view models.
        when (commentaryViewModel.commentaryDisplayType) {
            CommentaryTab.COMMENTS -> CommentsSheetContent(
                modifier,
                commentTree,
                commentCount,
                genericErrorState,
                onReplyToCommentClicked
            )

            CommentaryTab.LIKES -> LikesSheetContent()
            CommentaryTab.FLIPS -> FlipsSheetContent()
        }
    }

    /**
     * The opt-in covers stickyHeader. A status item is a plain row that scrolls away, while any
     * other context item stays pinned at the top of the list.
     */
    @OptIn(ExperimentalFoundationApi::class)
    private fun LazyListScope.headerSheetContent(
        commentItem: CommentItem,
        showFullCaption: Boolean,
        showAttribution: Boolean,
        onOriginalItemReplyClicked: ((CommentAttribution?, Boolean) -> Unit)? = null,
    ) {
        // Mentions in a status header are resolved against the context item's own section links.
        if (commentItem.contextItem.isStatus) {
            item(key = "contextStatusHeader") {
                ContextStatusHeader(commentItem.contextItem, showFullCaption) { mention ->
                    findSectionLinkForMention(mention, commentItem.contextItem.sectionLinks)
                }
            }
        } else {
            stickyHeader(key = "contextItemHeader") {
                ContextItemHeader(commentItem.contextItem)
            }
        }
        // The likes and flips tabs pass false, so only the comment views show the flip attribution
        // and its caption.
        if (showAttribution) {
            val flipAttribution = commentItem.flipAttribution
            if (flipAttribution != null) {
                item(key = "flipAttribution") {
                    FlipAttributionWithCaption(
                        flipAttribution,
                        commentItem.serviceBadgeUrl,
                        // Fediverse items show the service icon
                        if (commentItem.service == "activity") R.drawable.ic_service_fediverse else null,
                        showFullCaption,
                        commentItem.allowCommenting,
                        commentItem.isMagazineComment,
                        commentaryViewModel.buildMenuItems(LocalContext.current, true, null),
                        {
                            // Replying to the caption wraps the flip attribution as the reply
                            // target; nothing happens when no callback was supplied.
                            onOriginalItemReplyClicked?.invoke(
                                CommentAttribution.ShareAttribution(flipAttribution),
                                commentItem.isMagazineComment
                            )
                        },
                        {
                            // Opens the author section taken from the attribution's links; nothing
                            // opens if the links are null or no author link is found.
                            flipAttribution.sectionLinks?.let { authorSectionLink(it) }?.let { openSection(it) }
                        },
                        {
                            // Same as the author action, but opens the magazine section instead.
                            flipAttribution.sectionLinks?.let { magazineSectionLink(it) }?.let { openSection(it) }
                        },
                        { mention -> findSectionLinkForMention(mention, flipAttribution.sectionLinks) }
                    )
                }
            }
        }
    }

    private fun LazyListScope.commentsItems(
        allowCommenting: Boolean,
        comments: List<Commentary>,
        onReplyToCommentClicked: (CommentAttribution?, Boolean) -> Unit,
    ) {
        // Keys use id!!, so every comment must carry a non-null id, and ids must be unique across
        // all threads in the list because LazyColumn rejects duplicate keys. The menu flag is
        // remembered per key, so it follows its comment when the list changes.
        items(comments, key = { it.id!! }) { commentary ->
            var isMenuExpanded by remember { mutableStateOf(false) }
            CommentaryItem(
                commentary = commentary,
                allowCommenting = allowCommenting,
                isMenuExpanded = isMenuExpanded,
                onMenuExpandedChange = { isMenuExpanded = it },
                onReplyClicked = onReplyToCommentClicked,
                onMentionClicked = { mention, sectionLinks -> findSectionLinkForMention(mention, sectionLinks) },
                onSectionLinkClicked = { openSection(it) },
            )
        }
    }

    /**
     * The thread id in the key keeps each thread's button distinct when several threads have more
     * replies.
     */
    private fun LazyListScope.moreCommentsItem(threadId: String) {
        item(key = "loadMoreCommentsButton_$threadId") {
            AppTextButton(
                stringResource(R.string.show_more_overflow_title),
                {
                    // This calls the view model's cancelReply, not the presenter's private one, so
                    // any reply mention already inserted in the composer is left in place.
                    commentaryViewModel.cancelReply()
                    commentaryViewModel.loadMoreReplies(threadId)
                },
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = AppButtonDefaults.textButtonStyle,
            )
        }
    }

    @Composable
    fun CommentsSheetContent(
        modifier: Modifier = Modifier,
        commentTree: CommentaryTree,
        commentCount: Int,
        commentaryErrorState: CommentaryState,
        onReplyToCommentClicked: (CommentAttribution?, Boolean) -> Unit,
    ) {
        val commentItem = commentaryViewModel.commentItem
        val showFullCaption = commentaryViewModel.showFullCaption
        val listState = rememberLazyListState()
        // Decides below whether the compose button is visible.
        val isScrollingUp = listState.isScrollingUp()

        Box(modifier = modifier.background(colorResource(com.flipboard.ui.core.R.color.surface_primary))) {
            LazyColumn(state = listState) {
                headerSheetContent(commentItem, showFullCaption, true, onReplyToCommentClicked)

                // The threads are listed only when the total count is positive, so a tree that
                // still holds threads while the count is 0 shows just the empty header.
                if (commentCount > 0) {
                    // Each thread gets a divider before it (except the first), an optional
                    // fediverse header, its count, its comments and a load-more button. With two
                    // threads whose second id starts with "activity", divider_1 separates them and
                    // only the second gets a header.
                    commentTree.threads.forEachIndexed { index, thread ->
                        if (index > 0) {
                            item(key = "divider_$index") {
                                Divider()
                            }
                        }
                        if (commentTree.threads.size > 1 && thread.id.startsWith("activity")) {
                            item(key = "comment_header_$index") {
                                FediverseThreadHeader()
                            }
                        }
                        item(key = "comment_count_$index") {
                            CommentCountHeader(thread.commentCount)
                        }
                        commentsItems(commentItem.allowCommenting, thread.comments, onReplyToCommentClicked)
                        if (thread.hasMoreComments) {
                            moreCommentsItem(thread.id)
                        }
                    }
                    // Extra space at the end so the floating button, which is anchored at the
                    // bottom end with 24dp padding, does not hide the last row.
                    item(key = "fab_spacer") {
                        Spacer(modifier = Modifier.height(88.dp))
                    }
                } else {
                    item(key = "comment_count_empty") {
                        CommentCountHeader(0)
                    }
                    // In the empty state the spacer is added only when commenting is allowed,
                    // which is the only case where the button can appear.
                    if (commentItem.allowCommenting) {
                        item {
                            Spacer(modifier = Modifier.height(88.dp))
                        }
                    }
                }
            }

            val density = LocalDensity.current
            // The button shows only when commenting is allowed and the list is scrolling up. It
            // slides in from 40dp below while fading in, and fades out over 120ms.
            AnimatedVisibility(
                visible = commentItem.allowCommenting && isScrollingUp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(24.dp),
                enter = slideInVertically(initialOffsetY = { with(density) { 40.dp.roundToPx() } }) + fadeIn(),
                exit = fadeOut(animationSpec = keyframes { durationMillis = 120 }),
            ) {
                // The button replies to the flip attribution when there is one, otherwise it
                // starts a top-level comment. For magazine comments it is drawn at 38% alpha but
                // stays clickable and leads to FeedActionsHandler.
                FloatingActionButton(
                    onClick = {
                        val flipAttribution = commentItem.flipAttribution
                        onReplyToCommentClicked(
                            if (flipAttribution != null) CommentAttribution.ShareAttribution(flipAttribution) else null,
                            commentItem.isMagazineComment
                        )
                    },
                    backgroundColor = colorResource(R.color.brand_red)
                        .copy(alpha = if (commentItem.isMagazineComment) 0.38f else 1.0f),
                ) {
                    Icon(imageVector = Icons.Filled.Edit, contentDescription = null)
                }
            }
        }

        // These run on every composition of the comments tab and sit outside the Box. Each
        // dialog's visibility comes from a view-model flag, and the error helper acts on
        // commentaryErrorState.
        DisplayBlockUserConfirmationDialogIfPresent()
        DisplayDeleteConfirmationDialogIfPresent()
        DisplayReportConfirmationDialogIfPresent()
        DisplayGenericCommentaryError(commentaryErrorState)
    }

    @Composable
    fun LikesSheetContent() {
        val commentItem = commentaryViewModel.commentItem
        val showFullCaption = commentaryViewModel.showFullCaption
        // The like list starts empty until the flow emits, and its size feeds the count header.
        val likes by rememberFlowWithLifecycle(likesViewModel.commentaries).collectAsState(initial = emptyList())
        val errorState = likesViewModel.errorState.collectAsState()
        // The error helper is called only for a non-Empty state and is given likesViewModel's own
        // clear function, so clearing does not touch the commentary view model.
        if (errorState.value != CommentaryState.Empty) {
            DisplayGenericCommentaryError(errorState.value, likesViewModel::clearError)
        }
        val listState = rememberLazyListState()

        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                headerSheetContent(commentItem, showFullCaption, false)

                item(key = "likesCount") {
                    LikesCountHeader(likes.size)
                }

                // Keys use userId!!, so each like must have a non-null user id and no user may
                // appear twice.
                items(likes, key = { it.userId!! }) { commentary ->
                    LikeItem(commentary, commentItem, onSectionLinkClicked = { openSection(it) })
                }
            }
        }
    }

    @Composable
    fun FlipsSheetContent() {
        val commentItem = commentaryViewModel.commentItem
        val showFullCaption = commentaryViewModel.showFullCaption
        val flips by rememberFlowWithLifecycle(flipsViewModel.commentariesFlow).collectAsState(initial = emptyList())
        val errorState = flipsViewModel.errorState.collectAsState()
        if (errorState.value != CommentaryState.Empty) {
            DisplayGenericCommentaryError(errorState.value, flipsViewModel::clearError)
        }
        val listState = rememberLazyListState()

        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                headerSheetContent(commentItem, showFullCaption, false)

                item(key = "flipsCount") {
                    FlipsCountHeader(flips.size)
                }

                // Flips have no key, so their rows are identified by position.
                items(flips) { commentary ->
                    FlipItem(commentary, onSectionLinkClicked = { openSection(it) })
                }
            }
        }
    }

    @Composable
    fun NewCommentSheet(
        commentFieldValue: TextFieldValue,
        mentionsString: MentionString,
        mentionSuggestions: List<Mention>,
        isSubmitting: Boolean,
        replyTarget: CommentAttribution?,
        onTextFieldValueChange: (TextFieldValue) -> Unit,
        onDismissClicked: () -> Unit,
        onSubmitCommentClick: () -> Unit,
    ) {
        val focusManager = LocalFocusManager.current
        val focusRequester = remember { FocusRequester() }
        // This flag is local to the sheet and starts false. It changes only when the field reports
        // an edit, and it alone enables the Post button.
        var hasText by remember { mutableStateOf(false) }

        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIconButton(
                    Icons.Filled.Close,
                    { onDismissClicked() },
                    tint = colorResource(com.flipboard.ui.core.R.color.text_primary),
                )
                Text(
                    text = stringResource(R.string.new_comment),
                    modifier = Modifier.weight(1f),
                    color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                    textAlign = TextAlign.Center,
                    style = TextStyles.Header.regular,
                )
                // While the comment is being posted, the button shows loading and the text field
                // below is disabled.
                AppButton(
                    text = stringResource(R.string.post_button),
                    onClick = {
                        focusManager.clearFocus()
                        onSubmitCommentClick()
                    },
                    modifier = Modifier.padding(end = 16.dp),
                    isLoading = isSubmitting,
                    enabled = hasText,
                )
            }

            // A reply target without a display name shows an empty name rather than hiding the
            // header.
            if (replyTarget != null) {
                ReplyingToHeader(replyTarget.displayName ?: "", replyTarget.commentText)
            }

            LazyColumn(modifier = Modifier.fillMaxSize(), state = rememberLazyListState()) {
                item(key = "input") {
                    // The field is focused by the focusRequester attached here and is disabled
                    // while isSubmitting is true.
                    TextFieldWithMentions(
                        Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Min)
                            .focusRequester(focusRequester),
                        mentionsString,
                        commentFieldValue,
                        { textFieldValue ->
                            hasText = textFieldValue.text.isNotEmpty()
                            // The flag is updated from the same value before it is forwarded, so
                            // Post enables on the first typed character.
                            onTextFieldValueChange(textFieldValue)
                        },
                        100,
                        enabled = !isSubmitting,
                        placeHolderTxt = stringResource(R.string.type_your_reply),
                        singleLine = false,
                    )
                }

                item(key = "contentSpacer") {
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // Picking a suggestion calls insertMention without the extra flag that
                // replyToComment passes.
                if (mentionSuggestions.isNotEmpty()) {
                    items(mentionSuggestions, key = { it.id }) { mention ->
                        MentionSuggestionItem(mention, onClick = { composerViewModel.insertMention(mention) })
                    }
                }
            }
        }

        // The toxic-comment dialog belongs to the composer because only a submission from here can
        // raise it.
        DisplayToxicCommentDialogIfPresent()

        // Keyed on Unit, so focus is requested once when the composer enters composition and not
        // again on recomposition.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }

        // System back while composing acts like the close button, returning to the list and
        // dropping the reply instead of leaving the activity.
        BackHandler {
            onDismissClicked()
        }
    }

    /**
     * Runs during composition, so the toast and clear happen as a side effect each time it is
     * composed with a Result. Callers other than the comments tab pass their own clear function.
     */
    @Composable
    private fun DisplayGenericCommentaryError(commentaryErrorState: CommentaryState, clearError: () -> Unit = commentaryViewModel::clearError) {
        when (commentaryErrorState) {
            is CommentaryState.Result -> {
                // A blank or null server message is replaced by the generic error string, so the
                // toast always has text.
                val message: String? = if (commentaryErrorState.flapResult.message.isNullOrBlank()) {
                    activity.getString(R.string.something_wrong_error_message)
                } else {
                    commentaryErrorState.flapResult.message
                }
                if (message != null) {
                    showToast(activity, message)
                }
                // The error is cleared through its own view model right after the toast is raised.
                clearError()
            }

            // Empty means there is nothing to report.
            CommentaryState.Empty -> Unit
        }
    }

    @Composable
    private fun DisplayDeleteConfirmationDialogIfPresent() {
        // Dismissing only lowers the flag; confirming leaves the deletion and any flag change to
        // confirmDelete.
        AnimatedVisibility(visible = commentaryViewModel.showDeleteDialog) {
            AppAlertDialog(
                onDismissRequest = { commentaryViewModel.showDeleteDialog = false },
                confirmButtonText = stringResource(R.string.remove_button),
                onConfirmClick = { commentaryViewModel.confirmDelete() },
                dismissButtonText = stringResource(R.string.cancel_button),
                title = { Text(stringResource(R.string.delete_comment_dialog_title)) },
                text = { Text(stringResource(R.string.delete_comment_dialog_message)) },
            )
        }
    }

    @Composable
    private fun DisplayToxicCommentDialogIfPresent() {
        val focusManager = LocalFocusManager.current
        // Shown from the view model's flag. Dismissing reports the isEditing value to onToxicEdit
        // before hiding the dialog.
        AnimatedVisibility(visible = commentaryViewModel.showToxicCommentDialog) {
            // Cleared when the comment is posted anyway, so only an edit is reported as such
            var isEditing: Boolean? = remember { true }
            // The confirm button is labelled edit, while "post anyway" calls addComment with true
            // as its third argument. It then clears focus and empties the composer from
            // addComment's callback.
            AppAlertDialog(
                onDismissRequest = {
                    commentaryViewModel.onToxicEdit(isEditing)
                    commentaryViewModel.showToxicCommentDialog = false
                },
                confirmButtonText = stringResource(R.string.edit_button),
                dismissButtonText = stringResource(R.string.toxic_comment_confirmation_post_anyway_button),
                onDismissClick = {
                    isEditing = false
                    commentaryViewModel.addComment(activity, composerViewModel.getMentionsStringState().value, true) {
                        focusManager.clearFocus()
                        composerViewModel.reset()
                    }
                },
                title = { Text(stringResource(R.string.toxic_comment_confirmation_title)) },
                text = {
                    HtmlText(
                        stringResource(
                            R.string.toxic_comment_confirmation_message,
                            commentaryViewModel.communityGuidelinesUrl()
                        )
                    )
                },
            )
        }
    }

    @Composable
    private fun DisplayBlockUserConfirmationDialogIfPresent() {
        // Dismissing lowers blockUserState; confirming delegates to confirmBlockUser.
        AnimatedVisibility(visible = commentaryViewModel.blockUserState) {
            AppAlertDialog(
                onDismissRequest = { commentaryViewModel.blockUserState = false },
                confirmButtonText = stringResource(R.string.block_user_confirm_button),
                onConfirmClick = { commentaryViewModel.confirmBlockUser() },
                dismissButtonText = stringResource(R.string.cancel_button),
                title = { Text(stringResource(R.string.block_user_dialog_title)) },
                text = { Text(stringResource(R.string.block_user_dialog_message)) },
            )
        }
    }

    @Composable
    private fun DisplayReportConfirmationDialogIfPresent() {
        // Dismissing lowers showReportDialog; confirming calls reportComment.
        AnimatedVisibility(visible = commentaryViewModel.showReportDialog) {
            AppAlertDialog(
                onDismissRequest = { commentaryViewModel.showReportDialog = false },
                confirmButtonText = stringResource(R.string.flag_inappropriate),
                onConfirmClick = { commentaryViewModel.reportComment() },
                dismissButtonText = stringResource(R.string.cancel_button),
                title = { Text(stringResource(R.string.flag_inappropriate)) },
                text = { Text(stringResource(R.string.report_comment_dialog_message)) },
            )
        }
    }

    /**
     * Opens the first link whose id equals the mention's id and does nothing when the list is null
     * or no link matches. For example, a mention with id 7 opens the link with id 7 even if later
     * links share it.
     */
    internal fun findSectionLinkForMention(mention: Mention, links: List<ValidSectionLink>?) {
        links?.firstOrNull { it.id == mention.id }?.let { sectionLink ->
            openSection(sectionLink)
        }
    }

    /**
     * Clearing first means that switching from one reply target to another removes the first
     * target's mention before the new one is inserted, so the text holds only one reply mention. A
     * target with no mention still becomes the pending action.
     */
    private fun replyToComment(replyTarget: CommentAttribution) {
        cancelReply()
        replyTarget.mention?.let {
            composerViewModel.insertMention(it, true)
        }
        commentaryViewModel.pendingAction = replyTarget
    }

    private fun cancelReply() {
        // The attribution is read before pendingAction = null clears it; swapping these lines
        // would leave the old mention in the text.
        commentaryViewModel.commentAttribution?.mention?.let {
            composerViewModel.removeMention(it)
        }
        commentaryViewModel.pendingAction = null
    }

    /**
     * Every section opened from this screen goes through the view model with the hosting activity.
     */
    internal fun openSection(sectionLink: ValidSectionLink) {
        commentaryViewModel.openSection(activity, sectionLink)
    }
}
