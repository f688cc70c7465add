package com.cynerix.dados

/**
 * Índice do primeiro cap acumulado ainda não atingido por decorridoMs;
 * se todos foram atingidos, devolve o último índice (0 para lista vazia).
 */
fun eloPara(decorridoMs: Long, capsAcumulados: List<Long>): Int {
    if (capsAcumulados.isEmpty()) return 0
    // With caps [60000, 120000], 90000 ms gives 1, and so does 120000 ms or more, since the last
    // index is kept.
    val idx = capsAcumulados.indexOfFirst { decorridoMs < it }
    return if (idx < 0) capsAcumulados.lastIndex else idx
}

/**
 * Eventos que continuam em vigor: cada "mov_undo" ou evento que anula
 * retira o último evento vivo da pilha.
 */
fun atosVivos(todos: List<Evento>): List<Evento> {
    val pilha = ArrayList<Evento>()
    for (e in todos) {
        // Undo events are never pushed themselves, so an undo cannot itself be undone.
        if (e.tipo == "mov_undo" || e.anula) {
            // Desfazer remove o último evento vivo (LIFO); com a pilha vazia
            // não tem efeito.
            if (pilha.isNotEmpty()) pilha.removeAt(pilha.lastIndex)
            continue
        }
        pilha += e
    }
    return pilha
}
