// Stand-in for the phone's speaker: Robolectric's AudioTrack drops arrays of 16-bit samples (the
// bell writes its tone so); this one takes them and counts them. Named in robolectric.properties.
package cz.torrezo.audiobook

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class DeviceSpeaker : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        samples += sizeInShorts
        return sizeInShorts
    }

    companion object {
        /** Samples given to the speaker so far. */
        @Volatile var samples = 0
    }
}
