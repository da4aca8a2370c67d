// Stand-in for what Android itself does around the app and Robolectric does not: it serves a
// local folder through FolderProvider, answers the system folder picker with that folder's tree,
// and creates and binds PlayerService when a MediaController connects to it.
package cz.torrezo.audiobook

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.DocumentsContract
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.cancel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Host {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Serves [dir] as a picked folder would be served; returns its tree uri. */
    fun serve(dir: File): Uri {
        FolderProvider.volume = dir.absoluteFile.parentFile!!
        Robolectric.buildContentProvider(FolderProvider::class.java).create(
            ProviderInfo().apply { authority = FolderProvider.AUTHORITY },
        )
        return DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, "${FolderProvider.VOLUME}:${dir.name}")
    }

    /** The system folder picker's answer to the request that [activity] started last. */
    fun answerFolderPicker(activity: Activity, tree: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(tree))
    }

    private var service: ServiceController<PlayerService>? = null

    /** Creates PlayerService and lets a MediaController's bind reach it, as the system does. */
    fun bindPlayerService(): ServiceController<PlayerService> {
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlayerService::class.java.name)
        val service = Robolectric.buildService(PlayerService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayerService::class.java),
            service.get().onBind(intent),
        )
        return service.also { this.service = it }
    }

    /** The app's process ends: its session and the work it had going end with it. */
    fun end() {
        service?.get()?.let { old ->
            old.sessions.forEach { it.release() }
            old.graph.scope.cancel()
        }
        service = null
    }
}
