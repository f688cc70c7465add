package com.cynerix.ui

/** Como a contagem terminou. */
enum class MotivoFim { CONCLUIDO, TEMPO, MANUAL }
