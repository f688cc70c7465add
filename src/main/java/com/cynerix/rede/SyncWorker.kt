/*
 * Runs Repositorio.sincronizar in the background through WorkManager. A true result reports
 * success; false or any exception asks for a retry. agora enqueues a one-off job and periodico a
 * 15-minute periodic job. Both need a connected network and use exponential backoff, starting at
 * 10 s and 30 s respectively. The two use different unique names, so a one-off run and the
 * periodic schedule exist side by side.
 */
package com.cynerix.rede

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.cynerix.dados.Repositorio
import java.util.concurrent.TimeUnit

/**
 * Sincroniza os eventos pendentes através do Repositorio; agendado de imediato
 * ou periodicamente, sempre com rede e com retry em backoff exponencial.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val repo = Repositorio(applicationContext)
        return try {
            // Result.retry makes WorkManager run the worker again after the backoff delay, here
            // roughly 10, 20, 40 s and onwards for the one-off job.
            if (repo.sincronizar()) Result.success() else Result.retry()
        } catch (e: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val IMEDIATO = "sync_imediato"
        private const val PERIODICO = "sync_periodico"

        fun agora(ctx: Context) {
            val pedido = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()
            // APPEND_OR_REPLACE chains a new run after one still pending instead of dropping it. A
            // failed or cancelled chain is replaced, so it cannot block later syncs.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                IMEDIATO, ExistingWorkPolicy.APPEND_OR_REPLACE, pedido
            )
        }

        fun periodico(ctx: Context) {
            val pedido = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP leaves an existing schedule untouched, so repeated calls do not reset the
            // 15-minute period.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                PERIODICO, ExistingPeriodicWorkPolicy.KEEP, pedido
            )
        }
    }
}
