package mentions

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.images.UserAvatar
import coil3.compose.AsyncImage
import com.flipboard.data.models.Mention
import com.flipboard.ui.core.R

/**
 * One suggestion of the mention list: the person's avatar, name and handle, and the icon of the
 * service they are on (or [serviceIconFallbackRes] when the service has no icon). Tapping it hands
 * the mention to [onMentionClick].
 */
@Composable
fun MentionItem(
    modifier: Modifier = Modifier,
    mention: Mention,
    serviceIcon: String? = null,
    @DrawableRes serviceIconFallbackRes: Int? = null,
    onMentionClick: (Any?) -> Any?,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onMentionClick(mention) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(40.dp, mention.displayName, mention.imageUrl ?: mention.userImageUrl)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = mention.fullName,
                color = colorResource(R.color.text_primary),
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "@${mention.userName}",
                color = colorResource(R.color.text_tertiary),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (serviceIcon != null) {
            AsyncImage(model = serviceIcon, contentDescription = mention.service, modifier = Modifier.size(16.dp))
        } else if (serviceIconFallbackRes != null) {
            androidx.compose.foundation.Image(
                painter = painterResource(serviceIconFallbackRes),
                contentDescription = mention.service,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
