package cz.torrezo.audiobook

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

// Window insets for the app sheet's content: none.
internal val appSheetContentInsets: @Composable () -> WindowInsets = { WindowInsets(0, 0, 0, 0) }
