package com.flipboard.flip

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import flipboard.core.R

/**
 * Composable lambdas from CreateFlipContentScreen.kt
 */
object CreateFlipContentComposables {

    // Item spacer
    val itemSpacerLambda: @Composable LazyItemScope.() -> Unit = {
        // The single spacer is sized by 12.dp on the bare Modifier.
        Spacer(Modifier.size(12.dp))
    }

    // Empty content
    val emptyLambda: @Composable () -> Unit = {
        // No content call sits in this lambda, so it emits nothing.
    }

    // Captioned image preview
    private val captionedImageLambda: @Composable () -> Unit = {
        // Preview data with empty url, avatar and ids and a date of 0L; isImage = true is the
        // only field that differs from captionedLambda.
        val item = FlipItem.CaptionedFlipItem("", "Caption", true, "Flip Name", "Author Name", "", "", "", 0L)

        // No-op callback
        ExistingStatusEntry(item, {})
    }

    // Captioned only preview
    private val captionedLambda: @Composable () -> Unit = {
        // Same as the captioned image item but with isImage = false.
        val item = FlipItem.CaptionedFlipItem("", "Caption", false, "Flip Name", "Author Name", "", "", "", 0L)

        // No-op callback
        ExistingStatusEntry(item, {})
    }

    // Article preview
    private val articleLambda: @Composable () -> Unit = {
        // Only title, description, author and publisher name are set; url, image and
        // publisherAvatar are empty and articleDate is 0L.
        val item = FlipItem.ArticleItem("", "Title", "Description", "Author", "", "Publisher Name", "", 0L)

        // No-op callback
        ExistingArticleEntry(item, {})
    }

    // Article item preview
    private val articleItemLambda: @Composable () -> Unit = {
        // The three empty strings before 0L fill flipAttributionAvatar, fromSectionId and
        // articleSocialId, which PostItem stores as itemSocialId.
        val item = FlipItem.ItemPost("", "", "Article Title", "Flip Name", "Item Attribution", "", "", "", 0L)

        // No-op callback
        ArticleItemEntry(item, {})
    }

    // Processing item preview
    private val processingLambda: @Composable () -> Unit = {
        val title = stringResource(R.string.flip_compose_loading_state_processing_title)
        val description = stringResource(R.string.flip_compose_loading_state_processing_description)

        // Same entry composable as flipLoadingLambda; only the two string resources differ.
        ProcessingItemLoadingEntry(title, description, {})
    }

    // Image error preview
    private val errorLambda: @Composable () -> Unit = {
        val title = stringResource(R.string.flip_compose_loading_state_error_title)
        val description = stringResource(R.string.flip_compose_loading_state_error_image_description)

        // Shares ProcessingItemErrorEntry and the title resource with webErrorLambda; only the
        // description differs.
        ProcessingItemErrorEntry(title, description, {})
    }

    // Flip loading preview
    private val flipLoadingLambda: @Composable () -> Unit = {
        val title = stringResource(R.string.flip_compose_loading_state_flip_title)
        val description = stringResource(R.string.flip_compose_loading_state_flip_description)

        ProcessingItemLoadingEntry(title, description, {})
    }

    // Web error preview
    private val webErrorLambda: @Composable () -> Unit = {
        val title = stringResource(R.string.flip_compose_loading_state_error_title)
        // The literal "twitter.com" is the single format argument for the _format description
        // resource.
        val description = stringResource(R.string.flip_compose_loading_state_error_web_description_format, "twitter.com")

        ProcessingItemErrorEntry(title, description, {})
    }
}
