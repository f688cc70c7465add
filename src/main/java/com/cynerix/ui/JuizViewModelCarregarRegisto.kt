package com.cynerix.ui

import com.cynerix.dados.Registo
import com.cynerix.qr.Qr

/** Resolve o registo a partir do QR (atleta ou combinado) ou, sem QR válido, pelo id, e abre a confirmação. */
internal suspend fun JuizViewModel.carregarRegistoCorpo(qrTexto: String, idRegisto: Long) {
    // A readable athlete or combined QR takes precedence; otherwise the stored record is looked up
    // by id.
    val base: Registo? = when (val doQr = Qr.ler(qrTexto)) {
        is Qr.Atleta -> Registo(idRegisto, doQr.idTor, 0, doQr.heat, doQr.lane, doQr.nome, doQr.wod, pinProva = doQr.pinProva)
        is Qr.Combinado -> Registo(idRegisto, doQr.idTor, 0, doQr.heat, doQr.lane, doQr.nome, doQr.wod, pinProva = doQr.pinProva)
        else -> repo.registos.porId(idRegisto)
    }
    // Only the id lookup can yield null, and then confirmation never opens.
    if (base == null) { _erro.value = "Prova desconhecida."; return }
    abrirConfirmacao(base)
}
