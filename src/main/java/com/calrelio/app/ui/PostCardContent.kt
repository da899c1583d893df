/*
 * Renders the body of one post card, always showing a header with avatar, author and time, and a
 * footer with a button and the comment count. Text and image rows appear only when the post has
 * them. The button's click handler is built from the view model and the post.
 */
package com.calrelio.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.calrelio.app.api.Post

/**
 * Declared on ColumnScope, so it can only be called inside a Column's content, though the body
 * itself uses no ColumnScope members.
 */
@Composable
fun ColumnScope.PostCardContent(
    post: Post,
    model: MainViewModel,
) {
    // The 12dp padding wraps every row below, header through footer.
    Column(modifier = Modifier.padding(12.dp)) {

        // Header: avatar + author + time
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(post.authorAvatar, post.author)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(post.author, fontWeight = FontWeight.SemiBold)
                Text(post.time, style = MaterialTheme.typography.labelSmall)
            }
        }

        // Text content
        if (post.text.isNotBlank()) {
            // The spacer sits inside the branch so a post with blank or whitespace-only text, such
            // as "  ", leaves no extra gap.
            Spacer(Modifier.height(8.dp))
            Text(post.text)
        }

        // Image (full width below text)
        if (post.imageUrl != null) {
            Spacer(Modifier.height(8.dp))
            // FillWidth scales the image to the card's width and keeps its aspect ratio, so its
            // height follows the image, and the null description hides it from accessibility
            // services.
            AsyncImage(
                model = post.imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.FillWidth,
            )
        }

        // Footer: action button + comments count
        Row(verticalAlignment = Alignment.CenterVertically) {

            // Keyed on model and post, the handler is rebuilt only when either one changes, so
            // recompositions with the same post reuse the same onClick.
            TextButton(onClick = remember(model, post) { OpenPostAction(model, post) }) {
                PostButtonContent(post)
            }

            Icon(
                Icons.Filled.ChatBubbleOutline,
                null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(4.dp))
            // The comment count is shown exactly as the post holds it, with no formatting here.
            Text(post.comments)
        }
    }
}
