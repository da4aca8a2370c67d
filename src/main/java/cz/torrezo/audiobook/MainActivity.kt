/*
 * Hosts the Compose UI and, while the activity is started, holds a media controller connected to
 * PlayerService. When stopped, it releases that controller and asks the state store to flush.
 * AudiobookApp works out the theme from the settings and watches the library root. With no root it
 * shows the folder picker; otherwise it shows a NavHost over the library, player, history and
 * settings screens. Picking a folder calls LibraryModel.setRoot, which sets the root flow, so the
 * UI switches from picker to library without any navigation call.
 */
package cz.torrezo.audiobook

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * The pending controller connection. It is null before onStart and after onStop, so each start
     * builds a fresh connection and each stop ends it.
     */
    private var controller: ListenableFuture<MediaController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { AudiobookApp() }
    }

    /** Connects to the [PlayerService] session while the activity is started. */
    override fun onStart() {
        super.onStart()
        controller = MediaController.Builder(
            this,
            SessionToken(this, ComponentName(this, PlayerService::class.java)),
        ).buildAsync()
    }

    override fun onStop() {
        // releaseFuture releases the controller whether or not the asynchronous connection has
        // finished, so stopping mid-connect still tears it down.
        controller?.let(MediaController::releaseFuture)
        controller = null
        // The flush runs as a coroutine on the graph's scope, so onStop returns without waiting
        // for it.
        graph.scope.launch { graph.stateStore.flush() }
        super.onStop()
    }
}

@Composable
fun AudiobookApp() {
    val context = LocalContext.current
    val graph = context.graph
    val settings by graph.settings.settings.collectAsState()
    // The root goes null when the user has never picked a folder, and also when a rescan hits a
    // SecurityException and forgets it. Either way the picker screen replaces the whole navigation
    // graph.
    val root by graph.library.root.collectAsState()

    val dark = when (settings.theme) {
        Theme.DARK -> true
        Theme.LIGHT -> false
        Theme.SYSTEM -> isSystemInDarkTheme()
    }

    // OpenDocumentTree delivers null when the user cancels, which leaves the current root
    // unchanged.
    val treeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { graph.library.setRoot(it) }
    }
    // Passing null suggests no starting folder to the system picker.
    val pickRoot: () -> Unit = { treeLauncher.launch(null) }

    // Ask for the notification permission on Android 13+.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Keyed on Unit, this check runs once when AudiobookApp enters composition. The permission
    // result is ignored, so a denial changes nothing here.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // System bar style follows the resolved theme.
    val activity = context as? ComponentActivity
    // Keyed on dark, so the bar style is applied again each time the resolved theme flips,
    // including when it follows the system.
    LaunchedEffect(dark) {
        val style = if (dark) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        activity?.enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
    }

    AppTheme(dark = dark) {
        if (root == null) {
            FolderPickerScreen(onPick = pickRoot)
        } else {
            // The controller exists only while a root is set. Losing the root drops the back
            // stack, so picking a folder again starts at "library".
            val nav = rememberNavController()
            fun pop() { nav.popBackStack() }
            NavHost(
                navController = nav,
                startDestination = "library",
                enterTransition = { EnterTransition.None },
                exitTransition = { ExitTransition.None },
                popEnterTransition = { EnterTransition.None },
                popExitTransition = { ExitTransition.None },
            ) {
                composable("library") {
                    LibraryScreen(
                        onOpenBook = { b ->
                            graph.playback.openBook(b, false)
                            nav.navigate("player")
                        },
                        onOpenHistory = { b -> nav.navigate("history/${encodeKey(b.key)}") },
                        onOpenSettings = { nav.navigate("settings") },
                    )
                }
                composable("player") {
                    PlayerScreen(
                        onClose = { pop() },
                        onOpenHistory = { b -> nav.navigate("history/${encodeKey(b.key)}") },
                    )
                }
                // The key was Uri-encoded into the route by encodeKey. If the argument is missing,
                // the destination renders nothing.
                composable("history/{key}") { entry ->
                    val key = entry.arguments?.getString("key")?.let { Uri.decode(it) } ?: return@composable
                    HistoryScreen(
                        bookKey = key,
                        onClose = { pop() },
                        onJumped = {
                            if (!nav.popBackStack("player", false)) {
                                nav.popBackStack()
                                nav.navigate("player")
                            }
                        },
                    )
                }
                composable("settings") {
                    SettingsScreen(onPickFolder = pickRoot, onBack = { pop() })
                }
            }
        }
    }
}

// Book keys are URL-encoded so they fit into a single route segment.
private fun encodeKey(key: String): String = Uri.encode(key)

@Composable
private fun FolderPickerScreen(onPick: () -> Unit) {
    val c = LocalAppColors.current
    Column(
        modifier = Modifier.fillMaxSize().background(c.bg).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(AppIcons.Headphones, contentDescription = null, modifier = Modifier.size(48.dp), tint = c.accent)
        Spacer(Modifier.height(20.dp))
        Text(
            "Choose the folder with your audiobooks — for example the folder Syncthing syncs. " +
                "Every folder of audio files inside it is a book; positions and history are kept " +
                "in audiobook.json next to them.",
            style = appText(15.sp, color = c.textPreview, lineHeight = 22.sp),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        // onPick launches the same tree picker that Settings uses, so both paths go through
        // setRoot.
        PillButton(text = "Choose audiobook folder", onClick = onPick, modifier = Modifier.fillMaxWidth())
    }
}
