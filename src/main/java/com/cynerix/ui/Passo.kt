package com.cynerix.ui

/** Passos do fluxo do juiz. */
enum class Passo { LOGIN_QR, LOGIN_PIN, REPOUSO, AGENDA, SCAN_ATLETA, MANUAL, CONFIRMAR, ESPERA, CONTAGEM, FINAL }
