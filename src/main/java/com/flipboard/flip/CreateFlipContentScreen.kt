package com.flipboard.flip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.feed.MentionsString
import app.ui.button.IconButton
import app.ui.images.UserAvatar
import coil3.compose.AsyncImage
import com.flipboard.data.models.Mention
import flipboard.core.R

private val entryShape = RoundedCornerShape(8.dp)

/**
 * The content step of flipping: the caption with its mention suggestions, the item being flipped,
 * and the buttons that pick the item (gallery, camera, web page) when it may be changed.
 */
@Composable
fun FlipContentScreen(
    itemState: FlipItem,
    targetServiceId: String,
    isAddingCaption: Boolean,
    canPost: Boolean,
    isCameraAvailable: Boolean,
    mentionsEnabled: Boolean,
    userAvatar: String?,
    userName: String,
    mentions: List<Mention>,
    canChangeContent: Boolean,
    isLoading: Boolean,
    placeholderText: () -> String?,
    textFieldValue: TextFieldValue,
    caption: MentionsString,
    onTextChanged: (TextFieldValue) -> TextFieldValue,
    onMentionSelected: (Mention) -> Unit,
    onCaptionFocused: () -> Unit,
    onGalleryClicked: () -> Unit,
    onCameraClicked: () -> Unit,
    onAddFromLinkClicked: () -> Unit,
    onBackPressed: () -> Unit,
    onClearContent: () -> Unit,
    onDone: () -> Unit,
) {
    val textPrimary = colorResource(com.flipboard.ui.core.R.color.text_primary)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(com.flipboard.ui.core.R.color.surface_secondary)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(Icons.Filled.Close, onClick = onBackPressed, color = textPrimary)
            Spacer(Modifier.weight(1f))
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = textPrimary, strokeWidth = 2.dp)
            }
            TextButton(onClick = onDone, enabled = canPost && !isLoading) {
                Text(stringResource(R.string.flip_button), color = textPrimary, fontWeight = FontWeight.Bold)
            }
        }

        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            UserAvatar(40.dp, userName, userAvatar)
            Spacer(Modifier.width(8.dp))
            TextField(
                value = textFieldValue,
                onValueChange = { onTextChanged(it) },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { if (it.isFocused) onCaptionFocused() },
                placeholder = placeholderText()?.let { text -> { Text(text) } },
                colors = TextFieldDefaults.textFieldColors(
                    textColor = textPrimary,
                    backgroundColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
        }

        // While a mention is being typed its suggestions take the place of the item.
        if (mentionsEnabled && caption.hasActiveMention && mentions.isNotEmpty()) {
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(mentions.size) { index ->
                    MentionItemContent(mentions) { mention ->
                        onMentionSelected(mention as Mention)
                    }.renderItem(this, index)
                }
            }
            return@Column
        }

        if (!isAddingCaption) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(16.dp),
            ) {
                FlipItemEntry(itemState, targetServiceId, onClearContent)
            }
            if (canChangeContent) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                ) {
                    IconButton(Icons.Filled.Add, onClick = onGalleryClicked, color = textPrimary)
                    if (isCameraAvailable) {
                        IconButton(Icons.Filled.Face, onClick = onCameraClicked, color = textPrimary)
                    }
                    IconButton(Icons.Filled.Share, onClick = onAddFromLinkClicked, color = textPrimary)
                }
            }
        }
    }
}

/** The item being flipped, as the entry that fits its kind. */
@Composable
private fun FlipItemEntry(itemState: FlipItem, targetServiceId: String, onClearContent: () -> Unit) {
    when (itemState) {
        is FlipItem.CaptionedFlipItem -> ExistingStatusEntry(itemState, onClearContent)
        is FlipItem.ItemPost -> ArticleItemEntry(itemState, onClearContent)
        is FlipItem.ArticleItem -> ExistingArticleEntry(itemState, onClearContent)
        is FlipItem.DomainItem -> EntryCard(onClearContent) {
            Text(itemState.urlDomain, color = colorResource(com.flipboard.ui.core.R.color.text_primary), fontSize = 16.sp)
        }
        FlipItem.LoadingItem -> ProcessingItemLoadingEntry(
            stringResource(R.string.flip_compose_loading_state_processing_title),
            stringResource(R.string.flip_compose_loading_state_processing_description),
            onClearContent,
        )
        else -> {}
    }
}

/** A bordered card with a remove button in its corner. */
@Composable
private fun EntryCard(onRemove: () -> Unit, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, colorResource(com.flipboard.ui.core.R.color.border_stroke), entryShape)
            .padding(12.dp),
    ) {
        Column(Modifier.padding(end = 32.dp)) {
            content()
        }
        IconButton(
            Icons.Filled.Close,
            onClick = onRemove,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(24.dp),
            color = colorResource(com.flipboard.ui.core.R.color.text_primary),
        )
    }
}

/** Who posted the item, with their avatar. */
@Composable
private fun AttributionRow(avatarUrl: String, name: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(24.dp, name, avatarUrl.ifEmpty { null })
        Spacer(Modifier.width(8.dp))
        Text(name, color = colorResource(com.flipboard.ui.core.R.color.text_primary), fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }
}

/** A status or an image being flipped, with its text. */
@Composable
fun ExistingStatusEntry(item: FlipItem.CaptionedFlipItem, onRemove: () -> Unit) {
    EntryCard(onRemove) {
        if (item.flipAttributionName.isNotEmpty()) {
            AttributionRow(item.flipAttributionAvatar, item.flipAttributionName)
            Spacer(Modifier.height(8.dp))
        }
        if (item.isImage && item.url.isNotEmpty()) {
            AsyncImage(
                model = item.url,
                contentDescription = item.caption,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp),
            )
        }
        if (item.caption.isNotEmpty()) {
            Text(item.caption, color = colorResource(com.flipboard.ui.core.R.color.text_primary), fontSize = 14.sp)
        }
    }
}

/** A web article being flipped: its image, title, description and publisher. */
@Composable
fun ExistingArticleEntry(item: FlipItem.ArticleItem, onRemove: () -> Unit) {
    EntryCard(onRemove) {
        if (item.image.isNotEmpty()) {
            AsyncImage(
                model = item.image,
                contentDescription = item.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp),
            )
            Spacer(Modifier.height(8.dp))
        }
        Text(item.title, color = colorResource(com.flipboard.ui.core.R.color.text_primary), fontWeight = FontWeight.Bold, fontSize = 16.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        if (item.description.isNotEmpty()) {
            Text(item.description, color = colorResource(com.flipboard.ui.core.R.color.text_tertiary), fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(8.dp))
        AttributionRow(item.publisherAvatar, item.publisherName)
    }
}

/** An item of a magazine being flipped again: who flipped it, its title and its thumbnail. */
@Composable
fun ArticleItemEntry(item: FlipItem.ItemPost, onRemove: () -> Unit) {
    EntryCard(onRemove) {
        if (item.flipAttributionName.isNotEmpty()) {
            AttributionRow(item.flipAttributionAvatar, item.flipAttributionName)
            Spacer(Modifier.height(8.dp))
        }
        Row {
            Column(Modifier.weight(1f)) {
                Text(item.itemTitle, color = colorResource(com.flipboard.ui.core.R.color.text_primary), fontWeight = FontWeight.Bold, fontSize = 16.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                if (item.itemAttributionName.isNotEmpty()) {
                    Text(item.itemAttributionName, color = colorResource(com.flipboard.ui.core.R.color.text_tertiary), fontSize = 14.sp)
                }
            }
            if (item.itemThumbnail.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                AsyncImage(model = item.itemThumbnail, contentDescription = item.itemTitle, modifier = Modifier.size(72.dp))
            }
        }
    }
}

/** The item is still being prepared (uploaded or loaded). */
@Composable
fun ProcessingItemLoadingEntry(title: String, description: String, onCancel: () -> Unit) {
    EntryCard(onCancel) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, color = colorResource(com.flipboard.ui.core.R.color.text_primary), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text(description, color = colorResource(com.flipboard.ui.core.R.color.text_tertiary), fontSize = 14.sp)
            }
        }
    }
}

/** The item could not be prepared. */
@Composable
fun ProcessingItemErrorEntry(title: String, description: String, onDismiss: () -> Unit) {
    EntryCard(onDismiss) {
        Text(title, color = colorResource(com.flipboard.ui.core.R.color.text_primary), fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Text(description, color = colorResource(com.flipboard.ui.core.R.color.text_tertiary), fontSize = 14.sp)
    }
}
