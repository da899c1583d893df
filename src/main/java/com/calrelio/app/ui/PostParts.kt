package com.calrelio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.calrelio.app.api.Post

/** The picture at [url], or with none a solid circle with the name's initial. */
@Composable
fun Avatar(url: String?, name: String) {
    // Both branches share this size and clip, so a missing picture keeps the row's layout.
    val shape = Modifier.size(40.dp).clip(CircleShape)
    if (url != null) {
        AsyncImage(model = url, contentDescription = name, modifier = shape, contentScale = ContentScale.Crop)
    } else {
        Box(shape.background(MaterialTheme.colorScheme.primary), contentAlignment = Alignment.Center) {
            // take(1) gives "" for an empty name, so the circle stays blank rather than throwing.
            Text(name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimary)
        }
    }
}

/** The post card's click handler: likes the post, or unlikes it when already liked. */
class OpenPostAction(private val model: MainViewModel, private val post: Post) : () -> Unit {
    /**
     * Only the id is passed; model.react decides between liking and unliking.
     */
    override fun invoke() { model.react(post.id) }
}

/** The reaction button's content: a like icon, filled when liked, and the count. */
@Composable
fun RowScope.PostButtonContent(post: Post) {
    // Tests find the reaction buttons by this content description, so changing it breaks JobsTest.
    Icon(if (post.iReacted) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp, contentDescription = "Synes godt om")
    Spacer(Modifier.width(4.dp))
    // The server's string is shown as is, with no number formatting.
    Text(post.reactions)
}
