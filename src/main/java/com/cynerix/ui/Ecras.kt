/*
 * Compose screens for a judging flow: QR then PIN login, a lane agenda, a rest screen, athlete
 * scanning and manual lane choice, readiness confirmation and waiting, three counting modes (plain
 * reps, card, load) and a final result form. Each screen gets its data and callbacks from the
 * caller, which decides what screen comes next. Only text typed into fields and a few selections
 * are held in local remembered state. The private pieces Ecra, Botao, BotaoSec and Campo read
 * their colours from LocalPaleta.current, so every screen follows the same palette. textoTempo
 * turns a millisecond clock value into the text that Relogio shows.
 */
package com.cynerix.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cynerix.LocalPaleta
import com.cynerix.cartao.Cartao
import com.cynerix.dados.Registo

// ---------- peças comuns ----------

@Composable
private fun Ecra(
    rolar: Boolean = false,
    alinhar: Alignment.Horizontal = Alignment.Start,
    conteudo: @Composable ColumnScope.() -> Unit,
) {
    // Providing LocalContentColor here makes any Text below without an explicit colour use the
    // palette's text colour.
    CompositionLocalProvider(LocalContentColor provides LocalPaleta.current.texto) {
        // Scroll is added before padding, so the 16dp padding scrolls with the content. In this
        // document only EcraFinal passes rolar = true.
        val m = Modifier.fillMaxSize().let { if (rolar) it.verticalScroll(rememberScrollState()) else it }
        // The arguments are positional: modifier, vertical arrangement (8dp gaps), horizontal
        // alignment, then content.
        Column(m.padding(16.dp), Arrangement.spacedBy(8.dp), alinhar, conteudo)
    }
}

@Composable
private fun Titulo(texto: String) = Text(texto, fontSize = 22.sp, fontWeight = FontWeight.Bold)

/**
 * The filled main button. A null cor falls back to the palette's destaque colour, and text is
 * drawn in the fundo colour. When disabled it switches to superficie and suave regardless of cor.
 */
@Composable
private fun Botao(
    texto: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    ativo: Boolean = true,
    cor: Color? = null,
    tamanho: Int = 18,
    onClick: () -> Unit,
) {
    val p = LocalPaleta.current
    Button(
        onClick = onClick, modifier = modifier, enabled = ativo,
        colors = ButtonDefaults.buttonColors(
            containerColor = cor ?: p.destaque, contentColor = p.fundo,
            disabledContainerColor = p.superficie, disabledContentColor = p.suave,
        ),
    ) { Text(texto, fontSize = tamanho.sp, fontWeight = FontWeight.Bold) }
}

/**
 * The outlined secondary button, with a fixed 16sp label. Its border stays suave whether it is
 * enabled or not.
 */
@Composable
private fun BotaoSec(texto: String, modifier: Modifier = Modifier.fillMaxWidth(), ativo: Boolean = true, onClick: () -> Unit) {
    val p = LocalPaleta.current
    OutlinedButton(
        onClick = onClick, modifier = modifier, enabled = ativo,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = p.texto, disabledContentColor = p.suave),
        border = BorderStroke(1.dp, p.suave),
    ) { Text(texto, fontSize = 16.sp) }
}

/**
 * A single-line text field. With digitos it also acts as a numeric filter, and with pin it masks
 * its input.
 */
@Composable
private fun Campo(
    valor: String,
    onValor: (String) -> Unit,
    rotulo: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    max: Int = 6,
    digitos: Boolean = true,
    pin: Boolean = false,
    ativo: Boolean = true,
) {
    val p = LocalPaleta.current
    // When digitos is true, each edit is reduced to its digits and cut to max characters. For
    // example, pasting "12a345678" with max 6 gives "123456". When it is false, text passes
    // unchanged and max is ignored. For the keyboard type, pin takes precedence over digitos.
    OutlinedTextField(
        value = valor,
        onValueChange = { n -> onValor(if (digitos) n.filter { it.isDigit() }.take(max) else n) },
        modifier = modifier,
        enabled = ativo,
        singleLine = true,
        label = { Text(rotulo) },
        visualTransformation = if (pin) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = when { pin -> KeyboardType.NumberPassword; digitos -> KeyboardType.Number; else -> KeyboardType.Text }
        ),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = p.texto, unfocusedTextColor = p.texto, disabledTextColor = p.suave,
            focusedBorderColor = p.destaque, unfocusedBorderColor = p.suave, disabledBorderColor = p.superficie,
            focusedLabelColor = p.destaque, unfocusedLabelColor = p.suave, disabledLabelColor = p.suave,
            cursorColor = p.destaque,
        ),
    )
}

/** Linha clicável de uma lista. */
@Composable
private fun Carta(onClick: () -> Unit, conteudo: @Composable ColumnScope.() -> Unit) {
    // The outer 4dp vertical padding comes before clip and background, so it leaves a gap between
    // cards. The inner 12dp comes after clickable, so the whole rounded area responds to taps.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(8.dp))
            .background(LocalPaleta.current.superficie).clickable(onClick = onClick).padding(12.dp),
        content = conteudo,
    )
}

/** Quem e o quê: rótulo, nome, wod, escalão, heat e lane. */
@Composable
private fun Cabecalho(registo: Registo) {
    val p = LocalPaleta.current
    // The small label above the name comes from Termos, chosen by whether the record is a team.
    Text(Termos(registo.ehEquipa).NOME, fontSize = 12.sp, color = p.suave)
    Text(registo.nome, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    Text(registo.wod, fontSize = 18.sp)
    // A blank escalao produces no line at all rather than an empty one.
    if (registo.escalao.isNotBlank()) Text(registo.escalao, color = p.suave)
    Text("Heat ${registo.heat} · Lane ${registo.lane}", fontSize = 18.sp)
}

/** Cabeçalho curto dos ecrãs de contagem. */
@Composable
private fun CabecalhoCurto(registo: Registo) {
    Text(registo.nome, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Text("${registo.wod} · Heat ${registo.heat} · Lane ${registo.lane}", color = LocalPaleta.current.suave, textAlign = TextAlign.Center)
}

@Composable
private fun Relogio(tempo: String, esgotado: Boolean) {
    val p = LocalPaleta.current
    // A blank tempo hides the clock, but "Tempo esgotado" is still shown whenever esgotado is
    // true.
    if (tempo.isNotBlank()) Text(tempo, fontSize = 44.sp, fontWeight = FontWeight.Bold, color = if (esgotado) p.erro else p.texto)
    if (esgotado) Text("Tempo esgotado", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = p.erro)
}

// ---------- barra de estado e relógio ----------

@Composable
fun BarraEstado(pendentes: Int, vozLigada: Boolean, onToggleVoz: () -> Unit, onSincronizarAgora: () -> Unit) {
    // The left button shows the pending count in the aviso colour, or "Tudo sincronizado" in ok
    // when it is zero. It calls onSincronizarAgora in both cases.
    val p = LocalPaleta.current
    Row(
        Modifier.fillMaxWidth().background(p.superficie).statusBarsPadding().padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onSincronizarAgora) {
            Text(
                if (pendentes == 0) "Tudo sincronizado" else "$pendentes por sincronizar",
                color = if (pendentes == 0) p.ok else p.aviso,
            )
        }
        TextButton(onClick = onToggleVoz) {
            Text(if (vozLigada) "Voz: ligada" else "Voz: desligada", color = p.texto)
        }
    }
}

/**
 * Texto do relógio. dir "desc" (qualquer valor começado por "d") conta para baixo a partir de
 * duracaoSegs; outro valor mostra o tempo decorrido.
 */
fun textoTempo(tempoMs: Long, duracaoSegs: Int, dir: String, prepSegs: Int): String {
    // Long.MIN_VALUE means there is no clock value, and it gives an empty string, which Relogio
    // hides.
    if (tempoMs == Long.MIN_VALUE) return ""
    // Minutes are not wrapped into hours, so 3725 seconds gives "62:05".
    fun mmss(s: Long) = "%d:%02d".format(s / 60, s % 60)
    // A negative value is time before the start, shown with a leading "-" and rounded up to whole
    // seconds: -1500 ms gives 2 and "-0:02". A positive prepSegs caps the shown value, so with
    // prepSegs 10, -15000 ms shows "-0:10". A prepSegs of zero or below leaves it uncapped.
    if (tempoMs < 0) {
        val falta = (-tempoMs + 999) / 1000
        return "-" + mmss(if (prepSegs > 0) falta.coerceAtMost(prepSegs.toLong()) else falta)
    }
    // The countdown applies only when duracaoSegs is positive. Otherwise even a "desc" direction
    // falls through to elapsed time.
    if (dir.startsWith("d", ignoreCase = true) && duracaoSegs > 0) {
        // The remaining time is clamped at zero, so it stays at "0:00" after the end. Rounding up
        // keeps the full duration visible at the start: for 60 s, 0 ms shows "1:00" and 1500 ms
        // shows "0:59".
        val resta = (duracaoSegs * 1000L - tempoMs).coerceAtLeast(0)
        return mmss((resta + 999) / 1000)
    }
    // Elapsed time truncates, so 1999 ms shows "0:01".
    return mmss(tempoMs / 1000)
}

// ---------- login ----------

@Composable
fun EcraLoginQr(ocupado: Boolean, onScan: (String) -> Unit) {
    Ecra {
        Titulo("Ler QR do juiz")
        Text("Aponta a câmara ao QR de juiz ou de pista.", color = LocalPaleta.current.suave)
        // While ocupado, the Scanner is not composed at all, so no new codes reach onScan during a
        // check.
        if (ocupado) Text("A verificar…", fontSize = 18.sp)
        else Scanner(Modifier.fillMaxWidth().weight(1f), onScan)
    }
}

/**
 * Both PIN fields live only in this composable. The caller sees them only through onEntrar, whose
 * second argument is true in create mode.
 */
@Composable
fun EcraLoginPin(
    nomeJuiz: String,
    criar: Boolean,
    ocupado: Boolean,
    onEntrar: (pin: String, confirmar: Boolean) -> Unit,
    onFechar: () -> Unit,
) {
    val p = LocalPaleta.current
    var pin by remember { mutableStateOf("") }
    var pin2 by remember { mutableStateOf("") }
    Ecra {
        Titulo(if (nomeJuiz.isBlank()) "Olá" else "Olá, $nomeJuiz")
        Text(if (criar) "Define o teu PIN de 4 dígitos." else "Introduz o teu PIN.", color = p.suave)
        Campo(pin, { pin = it }, "PIN", max = 4, pin = true, ativo = !ocupado)
        if (criar) {
            Campo(pin2, { pin2 = it }, "Confirmar PIN", max = 4, pin = true, ativo = !ocupado)
            // The mismatch warning waits until both fields hold four digits, so it does not appear
            // while the judge is still typing.
            if (pin.length == 4 && pin2.length == 4 && pin != pin2) Text("Os PINs não coincidem", color = p.erro)
            // Creation is enabled only for a four-digit PIN that equals the confirmation and while
            // no check is running.
            Botao("Criar PIN", ativo = !ocupado && pin.length == 4 && pin == pin2) { onEntrar(pin, true) }
        } else {
            Botao("Entrar", ativo = !ocupado && pin.length == 4) { onEntrar(pin, false) }
        }
        if (ocupado) Text("A verificar…")
        // Fechar is disabled during a check, so the screen cannot be left mid-verification.
        TextButton(onClick = onFechar, enabled = !ocupado) { Text("Fechar", color = p.destaque) }
    }
}

// ---------- agenda (modo pista) ----------

@Composable
fun EcraAgenda(
    arena: String,
    pista: String,
    competicao: String,
    agenda: List<LinhaAgenda>,
    aCarregar: Boolean,
    onEscolher: (LinhaAgenda) -> Unit,
    onRecarregar: () -> Unit,
) {
    // The lane agenda, where each row is picked through onEscolher. Reloading is the caller's job
    // through onRecarregar.
    val p = LocalPaleta.current
    Ecra {
        if (competicao.isNotBlank()) Titulo(competicao)
        Text("Arena $arena · Pista $pista", fontSize = 18.sp)
        BotaoSec("Recarregar", onClick = onRecarregar)
        // The list below is composed even while loading, so any agenda already held stays visible
        // under "A carregar…".
        if (aCarregar) Text("A carregar…", color = p.suave)
        else if (agenda.isEmpty()) Text("Sem provas agendadas nesta pista.", color = p.suave)
        // weight(1f) gives the lazy list the height left in the column, so it scrolls inside it
        // while the buttons above stay put.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            items(agenda) { l ->
                Carta({ onEscolher(l) }) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(l.wod, fontWeight = FontWeight.Bold)
                        Text(l.escalao, color = p.suave)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Heat ${l.heat}")
                        Text(l.nome)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(l.data, color = p.suave)
                        // hora packs hours and minutes as hours × 100 + minutes, so 930 shows
                        // "09:30" and 1405 shows "14:05".
                        Text("%02d:%02d".format(l.hora / 100, l.hora % 100), color = p.suave)
                        // Rows already started are flagged in the aviso colour but can still be
                        // chosen.
                        if (l.iniciado) Text("iniciado", color = p.aviso)
                    }
                }
            }
        }
    }
}

// ---------- repouso, scanner do atleta, escolha manual ----------

@Composable
fun EcraRepouso(
    nomeJuiz: String,
    mensagem: String?,
    onLerQr: () -> Unit,
    onInserirManual: () -> Unit,
    onTerminar: () -> Unit,
) {
    Ecra {
        Titulo(if (nomeJuiz.isBlank()) "Olá" else "Olá, $nomeJuiz")
        // A null or blank message shows nothing.
        if (!mensagem.isNullOrBlank()) Text(mensagem, fontSize = 18.sp)
        // The weighted spacer pushes the three buttons to the bottom of the screen.
        Spacer(Modifier.weight(1f))
        Botao("Ler QR do atleta", tamanho = 22, onClick = onLerQr)
        Botao("Escolher manualmente", onClick = onInserirManual)
        BotaoSec("Terminar sessão", onClick = onTerminar)
    }
}

@Composable
fun EcraScanAtleta(nomeJuiz: String, onScan: (String) -> Unit, onFechar: () -> Unit) {
    Ecra {
        Text("Juiz: $nomeJuiz", color = LocalPaleta.current.suave)
        Titulo("Aponta a câmara ao QR")
        Scanner(Modifier.fillMaxWidth().weight(1f), onScan)
        BotaoSec("Fechar", onClick = onFechar)
    }
}

/**
 * A two-step picker. With wodEscolhido null it lists WODs, and onWod lets the caller set the
 * choice. Otherwise it lists that WOD's lanes for onLinha. The same aCarregar flag drives the
 * loading text on both steps.
 */
@Composable
fun EcraManual(
    wods: List<WodManual>,
    wodEscolhido: WodManual?,
    linhas: List<LinhaManual>,
    aCarregar: Boolean,
    onWod: (WodManual) -> Unit,
    onLinha: (LinhaManual) -> Unit,
    onVoltar: () -> Unit,
    onCancelar: () -> Unit,
) {
    val p = LocalPaleta.current
    Ecra {
        if (wodEscolhido == null) {
            Titulo("Escolhe o WOD")
            if (aCarregar) Text("A carregar…", color = p.suave)
            else if (wods.isEmpty()) Text("Sem WODs disponíveis.", color = p.suave)
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                items(wods) { w ->
                    Carta({ onWod(w) }) {
                        Text(w.titulo, fontWeight = FontWeight.Bold)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(w.escalao, color = p.suave)
                            Text(w.estado, color = p.suave)
                        }
                    }
                }
            }
        } else {
            Titulo(wodEscolhido.titulo)
            Text(wodEscolhido.escalao, color = p.suave)
            if (aCarregar) Text("A carregar…", color = p.suave)
            else if (linhas.isEmpty()) Text("Sem lanes neste WOD.", color = p.suave)
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                items(linhas) { l ->
                    Carta({ onLinha(l) }) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Heat ${l.heat} · Lane ${l.lane}", fontWeight = FontWeight.Bold)
                            // Lanes already registered are marked but stay selectable.
                            if (l.registado) Text("registado", color = p.ok)
                        }
                        Text(l.nome)
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Voltar appears only on the lane step. When it is absent, Cancelar takes the whole
            // row.
            if (wodEscolhido != null) BotaoSec("Voltar", Modifier.weight(1f), onClick = onVoltar)
            BotaoSec("Cancelar", Modifier.weight(1f), onClick = onCancelar)
        }
    }
}

// ---------- confirmação e espera ----------

@Composable
fun EcraConfirmar(registo: Registo, juizLane: String?, onPronto: (substituir: Boolean) -> Unit, onCancelar: () -> Unit) {
    // Confirms the judge is ready for this record. A non-null juizLane is the name of another
    // judge already on the lane.
    val p = LocalPaleta.current
    Ecra {
        Cabecalho(registo)
        Spacer(Modifier.weight(1f))
        // With another judge present, the only ready action passes substituir = true, so the
        // caller knows the other judge is to be replaced.
        if (juizLane != null) {
            Text("$juizLane já está a julgar esta lane.", color = p.aviso, fontSize = 18.sp)
            Botao("Substituir e ficar PRONTO", cor = p.aviso) { onPronto(true) }
        } else {
            Botao("PRONTO", tamanho = 28, cor = p.ok) { onPronto(false) }
        }
        BotaoSec("Cancelar", onClick = onCancelar)
    }
}

@Composable
fun EcraEspera(registo: Registo, prontos: Pair<Int, Int>, ligacao: Boolean, prontoOk: Boolean, onCancelar: () -> Unit) {
    val p = LocalPaleta.current
    Ecra {
        Cabecalho(registo)
        Spacer(Modifier.weight(1f))
        Titulo("À espera do início do heat")
        Text("Prontos: ${prontos.first} de ${prontos.second}", fontSize = 18.sp)
        Text(if (prontoOk) "Estás pronto" else "A confirmar…", color = if (prontoOk) p.ok else p.aviso)
        // The missing-connection warning appears only when ligacao is false. The screen itself
        // stays unchanged.
        if (!ligacao) Text("Sem ligação ao servidor", color = p.erro)
        Spacer(Modifier.weight(1f))
        BotaoSec("Cancelar", onClick = onCancelar)
    }
}

// ---------- contagem ----------

@Composable
fun EcraContagem(
    registo: Registo,
    reps: Long,
    tempo: String,
    tempoEsgotado: Boolean,
    onRep: (Int) -> Unit,
    onTerminar: () -> Unit,
) {
    // Plain rep counting. Each button passes its delta (1 or -1) to onRep, and the caller owns
    // reps and any lower limit.
    Ecra(alinhar = Alignment.CenterHorizontally) {
        CabecalhoCurto(registo)
        Relogio(tempo, tempoEsgotado)
        Text(reps.toString(), fontSize = 96.sp, fontWeight = FontWeight.Bold)
        // The +1 button takes all leftover height so it is the largest touch target.
        Botao("+1", Modifier.fillMaxWidth().weight(1f), tamanho = 48) { onRep(1) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BotaoSec("-1", Modifier.weight(1f)) { onRep(-1) }
            BotaoSec("Terminar", Modifier.weight(1f), onClick = onTerminar)
        }
    }
}

@Composable
fun EcraContagemCard(
    registo: Registo,
    cartao: Cartao,
    reps: Long,
    fronteiras: List<Int>,
    tempo: String,
    tempoEsgotado: Boolean,
    onRep: () -> Unit,
    onAvancar: () -> Unit,
    onAnular: () -> Unit,
    onTerminar: () -> Unit,
) {
    val p = LocalPaleta.current
    // The card position and next name are recomputed from reps and fronteiras on every
    // recomposition. The screen keeps no position state of its own.
    val pos = cartao.posicao(reps.toInt(), fronteiras)
    val seguinte = cartao.proximoNome(reps.toInt(), fronteiras)
    Ecra(alinhar = Alignment.CenterHorizontally) {
        CabecalhoCurto(registo)
        Relogio(tempo, tempoEsgotado)
        Text(pos.mov.nome, fontSize = 30.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // A rondasDoBloco of 0 marks an open-ended block: ronda 3 shows "Ronda 3 (AMRAP)", while
        // with 5 rounds it shows "Ronda 3 de 5".
        Text(
            if (pos.rondasDoBloco == 0) "Ronda ${pos.ronda} (AMRAP)" else "Ronda ${pos.ronda} de ${pos.rondasDoBloco}",
            fontSize = 18.sp,
        )
        // A movement with tot 0 shows only the count done. Otherwise it shows done over target,
        // e.g. "4 / 10".
        Text(if (pos.mov.tot == 0) "${pos.feitas}" else "${pos.feitas} / ${pos.mov.tot}", fontSize = 64.sp, fontWeight = FontWeight.Bold)
        if (!pos.terminado) Text("Incremento: +${pos.incremento}", color = p.suave)
        if (seguinte != null) Text("A seguir: $seguinte", color = p.suave)
        Text("Total: $reps reps")
        if (pos.terminado) Text("Cartão concluído", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = p.ok)
        // The label shows the current increment, but onRep takes no argument, so the caller must
        // apply the same increment. The button is disabled once the card is finished.
        Botao("+${pos.incremento}", Modifier.fillMaxWidth().weight(1f), ativo = !pos.terminado, tamanho = 48, onClick = onRep)
        // The advance button appears only when the position says the next movement must be started
        // by hand.
        if (pos.precisaAvancoManual) Botao("Próximo movimento", cor = p.aviso, onClick = onAvancar)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BotaoSec("Desfazer", Modifier.weight(1f), onClick = onAnular)
            BotaoSec("Terminar", Modifier.weight(1f), onClick = onTerminar)
        }
    }
}

@Composable
fun EcraCarga(
    registo: Registo,
    melhorCarga: String?,
    tentativa: String?,
    tempo: String,
    tempoEsgotado: Boolean,
    onAnunciar: (kg: String, gramas: String) -> Unit,
    onValidar: (Boolean) -> Unit,
    onTerminar: () -> Unit,
) {
    val p = LocalPaleta.current
    // The typed weight is kept locally until it is announced, then both fields are cleared.
    var kg by remember { mutableStateOf("") }
    var decimal by remember { mutableStateOf("") }
    Ecra(alinhar = Alignment.CenterHorizontally) {
        CabecalhoCurto(registo)
        Relogio(tempo, tempoEsgotado)
        Text(melhorCarga?.let { "Melhor carga: $it kg" } ?: "Sem carga válida", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // A null tentativa means no attempt is pending, so entry fields are shown. Otherwise the
        // pending attempt waits to be judged as valid or failed through onValidar.
        if (tentativa == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // kg takes up to 4 digits and decimal up to 3, both digits only.
                Campo(kg, { kg = it }, "kg", Modifier.weight(1f), max = 4)
                Campo(decimal, { decimal = it }, "decimal", Modifier.weight(1f), max = 3)
            }
            // Only kg is required, so the decimal part may be sent empty.
            Botao("Anunciar tentativa", ativo = kg.isNotBlank()) {
                onAnunciar(kg, decimal); kg = ""; decimal = ""
            }
        } else {
            Text("Tentativa: $tentativa kg", fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Botao("Válida", Modifier.weight(1f), cor = p.ok, tamanho = 22) { onValidar(true) }
                Botao("Falhada", Modifier.weight(1f), cor = p.erro, tamanho = 22) { onValidar(false) }
            }
        }
        Spacer(Modifier.weight(1f))
        BotaoSec("Terminar", onClick = onTerminar)
    }
}

// ---------- resultado final ----------

@Composable
private fun CamposResultado(n: Int, tipo: String, a: MutableState<String>, b: MutableState<String>) {
    // Each result type code picks one or two field labels. An unknown code gets a single free-text
    // "Resultado" field.
    val rotulos = when (tipo) {
        "t", "z" -> listOf("min", "seg")
        "k", "r" -> listOf("Reps")
        "w" -> listOf("Rondas", "Reps")
        "c" -> listOf("kg", "decimal")
        else -> listOf("Resultado")
    }
    Text("Resultado $n", color = LocalPaleta.current.suave)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The first field filters to digits except under the "Resultado" label. Digit fields keep
        // Campo's default limit of 6.
        Campo(a.value, { a.value = it }, rotulos[0], Modifier.weight(1f), digitos = rotulos[0] != "Resultado")
        // The second field appears only for two-label types. For one-label types, b keeps whatever
        // value it already had.
        if (rotulos.size > 1) Campo(b.value, { b.value = it }, rotulos[1], Modifier.weight(1f))
    }
}

@Composable
fun EcraFinal(
    registo: Registo,
    reps: Long,
    prefill: Prefill?,
    pinNecessario: Boolean,
    pinConfere: (String) -> Boolean,
    onSubmeter: (
        classe: String, rx: String, r1a: String, r1b: String, r2a: String, r2b: String,
        r3a: String, r3b: String, nota: String, pin: String,
    ) -> Unit,
    onVoltar: () -> Unit,
) {
    val p = LocalPaleta.current
    // The six result values are kept in the order r1a, r1b, r2a, r2b, r3a, r3b, so result n uses
    // indices 2(n-1) and 2(n-1)+1. Keying remember on prefill resets them whenever a different
    // prefill arrives, and a null prefill uses Prefill() defaults.
    val r = remember(prefill) {
        (prefill ?: Prefill()).let { listOf(it.r1a, it.r1b, it.r2a, it.r2b, it.r3a, it.r3b) }.map { mutableStateOf(it) }
    }
    // optsRx: "valor:nome*valor:nome…"; sem ":" o valor serve de nome.
    val opcoes = remember(registo.optsRx) {
        // For example, "rx:RX*sc:Scaled" gives ("rx","RX") and ("sc","Scaled"), while "rx" alone
        // gives ("rx","rx"), because both substring calls return the whole text when there is no
        // ":". Blank segments are dropped.
        registo.optsRx.split("*").filter { it.isNotBlank() }.map { it.substringBefore(":").trim() to it.substringAfter(":").trim() }
    }
    // The selection resets to the first option whenever optsRx changes, so one option is always
    // preselected when any exist.
    var escolha by remember(registo.optsRx) { mutableStateOf(0) }
    var nota by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    // pinOk is recomputed on each recomposition, which calls pinConfere again once four digits are
    // typed. Without a required PIN, it is simply true.
    val pinOk = !pinNecessario || (pin.length == 4 && pinConfere(pin))
    Ecra(rolar = true) {
        Cabecalho(registo)
        Text("Total: $reps reps", color = p.suave)
        // Only non-blank t1..t3 get fields. Hidden slots are still submitted with their current,
        // possibly prefilled, values.
        listOf(registo.t1, registo.t2, registo.t3).forEachIndexed { i, tipo ->
            if (tipo.isNotBlank()) CamposResultado(i + 1, tipo, r[2 * i], r[2 * i + 1])
        }
        if (opcoes.isNotEmpty()) {
            Text("Classe", color = p.suave)
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                // The selected option is drawn as a filled button and the rest as outlined ones.
                // Tapping one only moves the selection.
                opcoes.forEachIndexed { i, (_, nome) ->
                    if (i == escolha) Botao(nome, Modifier) { escolha = i }
                    else BotaoSec(nome, Modifier) { escolha = i }
                }
            }
        }
        Campo(nota, { nota = it }, "Nota", digitos = false)
        if (pinNecessario) {
            Campo(pin, { pin = it }, "PIN ${Termos(registo.ehEquipa).doNome}", max = 4, pin = true)
            // The error appears only at full length, so partial entry shows nothing.
            if (pin.length == 4 && !pinOk) Text("PIN errado", color = p.erro)
        }
        // Submission stays disabled until the PIN matches, or always enabled when no PIN is
        // needed.
        Botao("Submeter", ativo = pinOk, tamanho = 22) {
            // getOrNull covers an empty option list, and then both class fields are sent as empty.
            // The name goes out as classe and the value as rx.
            val o = opcoes.getOrNull(escolha)
            onSubmeter(
                o?.second ?: "", o?.first ?: "",
                r[0].value, r[1].value, r[2].value, r[3].value, r[4].value, r[5].value,
                nota, if (pinNecessario) pin else "",
            )
        }
        // Voltar à contagem sends nothing, so anything typed here is passed to the caller only
        // through Submeter.
        BotaoSec("Voltar à contagem", onClick = onVoltar)
    }
}
