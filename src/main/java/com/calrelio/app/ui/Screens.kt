/*
 * Draws the app's screens from MainViewModel's state and turns each user action into a call on the
 * model. App chooses between the sign-in form and the tabbed main screen by model.loggedIn, so
 * signing in or out switches screens with no navigation code. Each tab starts its own load when
 * its content enters composition, and a shared Status block shows the model's busy flag, error and
 * the diagnostics text stored under the tab's kind ("feed", "chat", "notifs"). Opening a
 * conversation calls openConversation, and leaving it by the back button, the Tilbage button or a
 * tab switch calls closeConversation.
 */
package com.calrelio.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.calrelio.app.api.Conversation

@Composable
fun App(model: MainViewModel) {
    // Only loggedIn picks the screen, so logout and session expiry bring back the sign-in form by
    // clearing that flag, as JobsTest.signOut and sessionExpiry expect.
    if (model.loggedIn) MainScreen(model) else SignInScreen(model)
}

/** The busy state, the error and, for a tab, its diagnostics text. */
@Composable
private fun Status(model: MainViewModel, kind: String? = null) {
    if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    model.error?.let { Text(it, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error) }
    // diagnostics is looked up by tab kind; with kind left null, as on the sign-in screen, no
    // tab's diagnostics are shown.
    model.diagnostics[kind]?.let { Text(it, Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall) }
}

@Composable
fun SignInScreen(model: MainViewModel) {
    // rememberSaveable keeps both typed fields across rotation and activity recreation, so a
    // failed sign-in leaves them filled for another try.
    var user by rememberSaveable { mutableStateOf("") }
    var pass by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        Text(model.siteTitle, style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("Brugernavn eller e-mail") }, singleLine = true)
        OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("Adgangskode") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        // Disabled while model.busy, so repeated taps cannot start a second login before the first
        // one ends.
        Button({ model.login(user, pass) }, Modifier.fillMaxWidth(), enabled = !model.busy) { Text("Log ind") }
        Status(model)
    }
}

/**
 * Each entry is (label, icon, kind). The list index is MainScreen's tab state, so the when
 * branches below must follow this order, and the kind is the diagnostics key passed to Status.
 */
private val tabs = listOf(Triple("Nyheder", Icons.Filled.Home, "feed"), Triple("Chats", Icons.Filled.Email, "chat"),
    Triple("Notifikationer", Icons.Filled.Notifications, "notifs"))

@Composable
fun MainScreen(model: MainViewModel) {
    // The tab index survives recreation and starts at 0, the news feed.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Scaffold(
        topBar = {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(model.siteTitle, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                TextButton({ model.logout() }) { Text("Log ud") }
            }
        },
        bottomBar = {
            NavigationBar {
                // Only the label and icon are destructured here; the kind is read by index at the
                // Status call.
                tabs.forEachIndexed { i, (label, icon) ->
                    NavigationBarItem(tab == i, { tab = i }, { Icon(icon, null) }, label = { Text(label) })
                }
            }
        }
    ) { padding ->
        Column(Modifier.padding(padding)) {
            Status(model, tabs[tab].third)
            when (tab) {
                0 -> Feed(model)
                1 -> Chats(model)
                else -> {
                    // LaunchedEffect(Unit) runs once each time this branch enters composition, so
                    // returning to the tab reloads notifications but plain recompositions do not.
                    LaunchedEffect(Unit) { model.loadNotifications() }
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        model.notifications.forEach { EntryRow(it.avatar, it.author, it.text, it.time, !it.seen) }
                    }
                }
            }
        }
    }
}

@Composable
private fun Feed(model: MainViewModel) {
    // This runs on every entry to the feed tab, so switching tabs and back refetches the posts.
    LaunchedEffect(Unit) { model.loadFeed() }
    var text by rememberSaveable { mutableStateOf("") }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp), Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Hvad vil du dele?") })
            // The lambda passed to publish empties the field, and the model decides when to call
            // it. JobsTest.publish waits for the placeholder to reappear after the new post
            // arrives.
            Button({ model.publish(text) { text = "" } }, Modifier.padding(start = 8.dp)) { Text("Del") }
        }
        // All cards sit in one scrolling Column rather than a lazy list, so every post is composed
        // at once.
        model.posts.forEach { Card(Modifier.fillMaxWidth()) { PostCardContent(it, model) } }
    }
}

/** A conversation or notification: avatar, name, text, time, and "Ny" when unread or unseen. */
@Composable
private fun EntryRow(avatar: String?, name: String, text: String, time: String, new: Boolean, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(avatar, name)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(name, fontWeight = FontWeight.SemiBold)
            Text(text, fontWeight = if (new) FontWeight.Bold else FontWeight.Normal)
            Text(time, style = MaterialTheme.typography.labelSmall)
        }
        // The new flag also bolds the text line above, so unread chats and unseen notifications
        // stand out twice.
        if (new) Text("Ny", color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun Chats(model: MainViewModel) {
    // Plain remember, not rememberSaveable: an open conversation is not restored after recreation,
    // and the list shows instead.
    var open by remember { mutableStateOf<Conversation?>(null) }
    // Copied into a local val so the null check smart-casts; a delegated var cannot be smart-cast.
    val conversation = open
    if (conversation != null) {
        // back clears open, which removes ConversationScreen from composition and so runs its
        // onDispose.
        ConversationScreen(model, conversation) { open = null }
    } else {
        LaunchedEffect(Unit) { model.loadConversations() }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            model.conversations.forEach { c ->
                EntryRow(c.avatar, c.name, c.lastMessage, c.time, c.unread, Modifier.clickable { open = c })
            }
        }
    }
}

/** Polls the conversation's messages while it is shown; leaving it stops the poll. */
@Composable
private fun ConversationScreen(model: MainViewModel, conversation: Conversation, back: () -> Unit) {
    // Keyed by conversation id: a different id first disposes the old effect, which closes the
    // previous poll, and then opens the new one. Leaving composition for any reason, such as a tab
    // switch, also closes it. JobsTest.conversationIsPolledUntilClosed expects no new messages
    // after that.
    DisposableEffect(conversation.id) {
        model.openConversation(conversation.id)
        onDispose { model.closeConversation() }
    }
    // The system back gesture returns to the conversation list instead of leaving the activity.
    BackHandler(onBack = back)
    var text by rememberSaveable { mutableStateOf("") }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(back) { Text("Tilbage") }
            Text(conversation.name, fontWeight = FontWeight.SemiBold)
        }
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(8.dp)) {
            // Own messages are aligned to the end and use primaryContainer; the other side's
            // messages are aligned to the start.
            model.messages.forEach { m ->
                Surface(Modifier.align(if (m.mine) Alignment.End else Alignment.Start).padding(4.dp), RoundedCornerShape(12.dp),
                    if (m.mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant) {
                    Column(Modifier.padding(10.dp)) {
                        Text(m.text)
                        Text(m.time, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Skriv en besked") })
            // Sends and clears the field at once, without waiting for the server.
            // JobsTest.sendMessage first taps Send with the field empty and still expects exactly
            // one new message.
            Button({ model.sendMessage(conversation.id, text); text = "" }, Modifier.padding(start = 8.dp)) { Text("Send") }
        }
    }
}
