/*
 * Lets the user find a website by typing a URL or search words, browse the result in an embedded
 * web view, and confirm the page that is currently open. SelectUrlContentScreen holds all the
 * state. TopBar turns Enter or the keyboard search action into a new pageUrl through toSearchUrl.
 * WebViewContainer reports each page start and finish, and each report overwrites both the
 * confirmed URL and the text in the field. Confirming passes the URL that the web view reported,
 * not the text the user typed.
 */
package com.flipboard.flip

import android.annotation.SuppressLint
import android.util.Patterns
import android.view.KeyEvent
import android.webkit.WebView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.Divider
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import com.flipboard.ui.core.R
import app.ui.button.iconButtonVector
import okhttp3.HttpUrl

/**
 * onWebsiteSelected receives the sanitized URL of the page that last started or finished loading,
 * never the raw search text.
 */
@Composable
fun SelectUrlContentScreen(
    onWebsiteSelected: (String) -> Unit,
    onDismissClick: () -> Unit,
) {
    // Kept only so that reset can clear the navigation history; it stays null until the web view
    // reports its creation.
    var webView: WebView? by remember { mutableStateOf(null) }
    var searchText by remember { mutableStateOf("") }
    // pageUrl controls what the web view loads and whether it is shown at all, while selectedUrl
    // records the page it actually reached, which can change as the user follows links.
    var pageUrl by remember { mutableStateOf("") }
    var selectedUrl by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.surface_secondary)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // TopBar is given selectedUrl as its pageUrl, so the reset and confirm buttons depend on a
        // page having reported a URL, not merely on a search being submitted.
        TopBar(
            searchText = searchText,
            pageUrl = selectedUrl,
            onSearch = { pageUrl = searchText.toSearchUrl() },
            onSearchTextChange = { searchText = it },
            onReset = {
                searchText = ""
                pageUrl = ""
                selectedUrl = ""
                webView?.clearHistory()
            },
            onSelectUrl = { onWebsiteSelected(selectedUrl) },
            onDismissClick = onDismissClick,
        )
        Divider(
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.divider_tertiary),
            thickness = 1.dp,
        )
        // weight(1f) gives the web area all the height left below the bar and divider.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // Start and finish callbacks write the same values, so the field follows in-page
            // navigation; empty or "about:blank" reports become "", which disables confirm again.
            WebViewContainer(
                url = pageUrl,
                onWebViewCreated = { webView = it },
                onWebUrlChanged = {
                    selectedUrl = it.sanitizedUrl()
                    searchText = selectedUrl
                },
                onWebUrlUpdated = {
                    selectedUrl = it.sanitizedUrl()
                    searchText = selectedUrl
                },
            )
        }
    }
}

@Composable
private fun TopBar(
    searchText: String,
    pageUrl: String,
    onSearch: () -> Unit,
    onSearchTextChange: (String) -> Unit,
    onReset: () -> Unit,
    onSelectUrl: () -> Unit,
    onDismissClick: () -> Unit,
) {
    // Remembered so the same requester survives recomposition and the launched effect below
    // focuses this field.
    val searchFocusRequester = remember {
        FocusRequester()
    }
    val focusManager = LocalFocusManager.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        iconButtonVector(
            vector = FlipboardIcons.ArrowThick,
            onClick = onDismissClick,
            tint = colorResource(R.color.text_primary),
        )
        TextField(
            value = searchText,
            onValueChange = onSearchTextChange,
            modifier = Modifier
                .focusRequester(searchFocusRequester)
                .weight(1f)
                .onKeyEvent {
                    // A hardware Enter key acts like the keyboard search action, and returning
                    // true consumes the event so the field does not handle it too.
                    if (it.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                        onSearch()
                        focusManager.clearFocus()
                        true
                    } else {
                        false
                    }
                },
            placeholder = UrlPlaceholderSingletons.composable,
            textStyle = TextStyle(fontSize = 16.sp, lineHeight = 20.sp),
            colors = TextFieldDefaults.textFieldColors(
                textColor = colorResource(R.color.surface_primary_reverse_emphasis),
                backgroundColor = colorResource(R.color.surface_secondary),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            trailingIcon = {
                // Reset button, shown only once a page URL has been loaded
                AnimatedVisibility(
                    visible = pageUrl.isNotEmpty(),
                ) {
                    iconButtonVector(
                        vector = FlipboardIcons.CloseThin,
                        onClick = onReset,
                        tint = colorResource(R.color.text_primary),
                    )
                }
            },
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                imeAction = ImeAction.Search,
            ),
            keyboardActions = KeyboardActions(
                onSearch = {
                    onSearch()
                    focusManager.clearFocus()
                },
            ),
            singleLine = true,
        )
        // Confirm stays disabled until the web view has reported a non-empty URL.
        iconButtonVector(
            vector = FlipboardIcons.CheckmarkFill,
            enabled = pageUrl.isNotEmpty(),
            onClick = onSelectUrl,
            tint = colorResource(R.color.text_primary),
        )
    }

    // Keyed on Unit, so focus is requested once when the bar enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) {
        searchFocusRequester.requestFocus()
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebViewContainer(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onWebUrlChanged: (String) -> Unit,
    onWebUrlUpdated: (String) -> Unit,
) {
    // An empty url hides the web view, so nothing loads until a search is submitted, and reset
    // hides it again.
    AnimatedVisibility(visible = url.isNotEmpty()) {
        web.WebView(
            urlToLoad = url,
            onWebViewCreated = onWebViewCreated,
            onPageStarted = onWebUrlChanged,
            onPageFinished = onWebUrlUpdated,
        )
    }
}

/**
 * null, "" and "about:blank" all map to ""; any other string passes through unchanged.
 */
private fun String?.sanitizedUrl() = when {
    this.isNullOrEmpty() || this == "about:blank" -> ""
    else -> this
}

private fun String.toSearchUrl(): String {
    val query = this.trim()
    val url = if (!query.contains("://")) {
        "https://$query"
    } else {
        query
    }

    // Assume user is entering URL
    val webMatcher = Patterns.WEB_URL.matcher(url)
    if (webMatcher.find() && webMatcher.group() == url) {
        // Valid URL, navigate immediately
        return url
    }
    // The search uses the trimmed query without the added scheme, so "cats and dogs" becomes the q
    // parameter, which the builder percent-encodes.
    return HttpUrl.Builder()
        .scheme("https")
        .host("www.google.com")
        .addPathSegment("search")
        .addQueryParameter("q", query)
        .build().toString()
}
