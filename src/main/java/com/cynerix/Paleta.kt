/*
 * Declares the app's eight-role colour palette type, one fixed dark instance, a composition local
 * that falls back to that instance, and a direct alias for its background colour.
 */
package com.cynerix

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Paleta de cores da app (tema escuro para o ginásio). */
data class Paleta(
    val fundo: Color,
    val superficie: Color,
    val texto: Color,
    val suave: Color,
    val destaque: Color,
    val ok: Color,
    val erro: Color,
    val aviso: Color,
)

val SemiPaleta = Paleta(
    fundo = Color(0xFF121418),
    superficie = Color(0xFF1F242B),
    texto = Color(0xFFF2F4F7),
    suave = Color(0xFF9AA3AF),
    destaque = Color(0xFFFF7A1A),
    ok = Color(0xFF3DBE6B),
    erro = Color(0xFFE5484D),
    aviso = Color(0xFFF5C542),
)

/**
 * Static local: composables read SemiPaleta unless an ancestor provides another palette.
 */
val LocalPaleta = staticCompositionLocalOf { SemiPaleta }

val SP_BG: Color = SemiPaleta.fundo
