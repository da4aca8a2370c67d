package cz.torrezo.audiobook

import android.content.ComponentName
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private var controller: ListenableFuture<MediaController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { AudiobookApp() }
    }

    /** Connects to the [PlayerService] session while the activity is started. */
    override fun onStart() {
        super.onStart()
        // A new controller is built on every start and released in onStop, so the session
        // connection lasts only while the activity is started.
        controller = MediaController.Builder(
            this,
            SessionToken(this, ComponentName(this, PlayerService::class.java)),
        ).buildAsync()
    }

    override fun onStop() {
        controller?.let(MediaController::releaseFuture)
        controller = null
        // Save pending state when the activity leaves the screen.
        graph.scope.launch { graph.stateStore.flush() }
        super.onStop()
    }
}
