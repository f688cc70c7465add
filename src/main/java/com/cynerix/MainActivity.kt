package com.cynerix

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import com.cynerix.rede.SyncWorker

/**
 * Everything in onCreate runs again on each recreation, such as after rotation, so the sync
 * scheduling call repeats too.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mantém o ecrã ligado enquanto a Activity está visível.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Agenda a sincronização periódica.
        SyncWorker.periodico(applicationContext)
        setContent {
            MaterialTheme {
                // Provided above MainScreen so every composable below it reads SemiPalate through
                // LocalPalate.
                CompositionLocalProvider(LocalPalate provides SemiPalate) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color    = SP_BG
                    ) {
                        MainScreen()
                    }
                }
            }
        }
    }
}
