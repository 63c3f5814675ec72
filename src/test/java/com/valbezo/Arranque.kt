/*
 * Builds the launcher intent with the manifest URL taken from the -Dmanifiesto system property and
 * creates DescargaActivity without resuming it. It then prints each screen change that esperar
 * reports. A finishing activity means the game was started, so it prints the started class and
 * every file under filesDir/game_data; otherwise it reports the failure.
 */
package com.valbezo

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start, not part of `mvn -B test`: opens DescargaActivity as the launcher does, pointed at
 * -Dmanifiesto, and prints what the screen shows until the game opens or the retry button shows.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test
    fun arrancar() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .putExtra("manifiesto", System.getProperty("manifiesto"))
        // create() alone: setup() would run the main looper through the whole download before printing.
        val actividad = Robolectric.buildActivity(DescargaActivity::class.java, intent).create().get()
        esperar(actividad) { println(it) }
        // esperar returns only once the activity finishes or the retry button is visible, so an
        // activity that is not finishing means the retry path.
        if (!actividad.isFinishing) {
            println("Fallo; se muestra el boton Reintentar.")
            return
        }
        println("Juego abierto: ${shadowOf(actividad).nextStartedActivity.component!!.className}")
        File(actividad.filesDir, "game_data").walk().filter { it.isFile }.forEach { println("  $it") }
    }
}
