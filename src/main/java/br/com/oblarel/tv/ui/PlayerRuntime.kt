/*
 * Bundles an ExoPlayer and an Android Handler into one internal value.
 */
package br.com.oblarel.tv.ui

import android.os.Handler

import androidx.media3.exoplayer.ExoPlayer

internal data class PlayerRuntime(val player: ExoPlayer, val handler: Handler)
