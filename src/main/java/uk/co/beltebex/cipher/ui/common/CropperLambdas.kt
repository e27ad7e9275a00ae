/*
 * Keeps fixed composable slot content, a preview overlay, an empty overlay and two white button
 * labels, in object fields, so every read returns the same lambda instance.
 */
package uk.co.beltebex.cipher.ui.common

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object WallpaperCropperLambdas {
  /**
   * Draws WallpaperPreviewOverlay inside the caller's Box scope.
   */
  internal val previewOverlay: @Composable BoxScope.() -> Unit = {
    WallpaperPreviewOverlay()
  }
}

internal object ImageCropperLambdas {
  // Empty overlay content.
  internal val emptyOverlay: @Composable BoxScope.() -> Unit = {}

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = Color.White)
  }

  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Close", color = Color.White)
  }
}
