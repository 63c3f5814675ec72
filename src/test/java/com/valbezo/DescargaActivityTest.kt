/*
 * Drives DescargaActivity under Robolectric against a local ServidorContenido that serves files
 * from a temporary folder. In each test, servir writes the files, starts the server and returns
 * its manifest URL. abrir then opens the screen, and esperar steps the main looper until the
 * activity finishes or shows its retry button. The tests check the status and detail texts, the
 * progress bar, the files under filesDir/game_data and the server's request counter. parar stops
 * the server after a test only if servir started one.
 */
package com.valbezo

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.github.valbezo.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import servidor.ServidorContenido
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * Returns a TextView's text as a plain String, so esperar can compare whole screens with != and
 * tests can assertEquals on them.
 */
fun DescargaActivity.texto(id: Int): String = findViewById<TextView>(id).text.toString()

/** Runs the main looper until the game opens or the retry button shows, handing on each change of the screen. */
fun esperar(actividad: DescargaActivity, alCambiar: (String) -> Unit = {}) {
    val reintentar = actividad.findViewById<Button>(R.id.reintentar)
    val principal = shadowOf(Looper.getMainLooper())
    val fin = System.currentTimeMillis() + 60_000
    var visto = " |  | 0%" // the screen before any change
    while (true) {
        // The screen is summarised as "estado | detalle | progress%", so a change to either text
        // or to the bar counts as a new screen.
        val pantalla = "${actividad.texto(R.id.estado)} | ${actividad.texto(R.id.detalle)} | " +
            "${actividad.findViewById<ProgressBar>(R.id.barra).progress}%"
        if (pantalla != visto) alCambiar(pantalla)
        visto = pantalla
        // This is checked after reporting, so the last screen is handed to alCambiar before
        // returning.
        if (actividad.isFinishing || reintentar.visibility == View.VISIBLE) return
        // Fails with IllegalStateException after 60 seconds of wall time, so a screen that never
        // settles fails the test instead of hanging it.
        check(System.currentTimeMillis() < fin) { "La pantalla no termino." }
        // When the looper is idle, it sleeps briefly and polls again, since tasks may still be
        // posted later; otherwise it runs exactly one task, so each intermediate screen can be
        // sampled.
        if (principal.isIdle) Thread.sleep(10) else principal.runOneTask()
    }
}

@RunWith(RobolectricTestRunner::class)
class DescargaActivityTest {
    @get:Rule
    val carpeta = TemporaryFolder()
    private lateinit var servidor: ServidorContenido
    private val datos = File(RuntimeEnvironment.getApplication().filesDir, "game_data")

    /**
     * The server publishes its manifest from the archivos folder when it is constructed, so every
     * file must be written before this call; port 0 lets the system pick a free port.
     */
    private fun servir(vararg archivos: Pair<String, String>): String {
        for ((ruta, texto) in archivos) {
            File(carpeta.root, "archivos/$ruta").apply { parentFile!!.mkdirs() }.writeText(texto)
        }
        servidor = ServidorContenido(carpeta.root.toPath(), 0)
        // The URL uses the port the server actually bound, read back from its address.
        return "http://127.0.0.1:${servidor.http.address.port}/manifiesto-android.json"
    }

    /**
     * setup() takes the activity through create, start and resume; the controller is returned so a
     * test can call recreate on it.
     */
    private fun pantalla(manifiesto: String) = Robolectric.buildActivity(
        DescargaActivity::class.java, Intent(Intent.ACTION_MAIN).putExtra("manifiesto", manifiesto)
    ).setup()

    private fun abrir(manifiesto: String): DescargaActivity = pantalla(manifiesto).get()

    /**
     * Requires that the screen settled without finishing, and returns the status text, which then
     * holds the error message.
     */
    private fun fallo(manifiesto: String): String {
        val actividad = abrir(manifiesto)
        esperar(actividad)
        assertFalse(actividad.isFinishing)
        return actividad.texto(R.id.estado)
    }

    private fun assertAbreElJuego(actividad: DescargaActivity) {
        assertTrue(actividad.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(actividad).nextStartedActivity.component!!.className)
    }

    @After
    fun parar() {
        // Guarded because a test that fails before calling servir never sets servidor; stop(0)
        // does not wait for open exchanges.
        if (::servidor.isInitialized) servidor.http.stop(0)
    }

    @Test
    fun bajaLosDatosLosCompruebaYAbreElJuego() {
        // The space in "mapas del sur" must survive URL encoding, since the server decodes the
        // request path before resolving the file.
        val manifiesto = servir("init.lua" to "print('hola')", "mapas del sur/uno.txt" to "uno")
        val publicado = File(carpeta.root, "manifiesto-android.json")
        // Upper-cases every 64-hex-digit digest in the published manifest, so the download must
        // still pass with digests in upper case.
        publicado.writeText(Regex("[0-9a-f]{64}").replace(publicado.readText()) { it.value.uppercase() })

        val actividad = abrir(manifiesto)
        esperar(actividad)

        assertAbreElJuego(actividad)
        assertEquals("Descargando el juego", actividad.texto(R.id.estado))
        // The two files total 16 bytes, which shows as 0 MB; "2 de 2" counts files, not bytes.
        assertEquals("0 MB de 0 MB   ·   2 de 2", actividad.texto(R.id.detalle))
        assertEquals(100, actividad.findViewById<ProgressBar>(R.id.barra).progress)
        assertEquals("print('hola')", File(datos, "init.lua").readText())
        assertEquals("uno", File(datos, "mapas del sur/uno.txt").readText())
        assertFalse(File(datos.parentFile, "game_data.parcial").exists())
    }

    @Test
    fun conLosDatosYaBajadosAbreElJuegoSinDescargar() {
        val manifiesto = servir("init.lua" to "nuevo")
        File(datos, "init.lua").apply { parentFile!!.mkdirs() }.writeText("ya estaba")

        assertAbreElJuego(abrir(manifiesto))
        // With init.lua already in game_data, the game must open without a single request, not
        // even for the manifest.
        assertEquals(0, servidor.peticiones.get())
        assertEquals("ya estaba", File(datos, "init.lua").readText())
    }

    @Test
    fun unArchivoDanadoMuestraElFalloYReintentarEmpiezaDeCero() {
        val manifiesto = servir("a.txt" to "a", "init.lua" to "bueno")
        // The manifest was published from "bueno", so serving "malo" makes init.lua fail its
        // digest check.
        val archivo = File(carpeta.root, "archivos/init.lua")
        archivo.writeText("malo")

        val actividad = abrir(manifiesto)
        esperar(actividad)
        assertEquals("El archivo 'init.lua' llego danado.", actividad.texto(R.id.estado))
        assertEquals("", actividad.texto(R.id.detalle))
        assertEquals(0, actividad.findViewById<ProgressBar>(R.id.barra).progress)

        archivo.writeText("bueno")
        // writeText creates no folders, so this only works if the failed attempt left
        // game_data.parcial in place; the retry must still discard viejo.txt.
        File(datos.parentFile, "game_data.parcial/viejo.txt").writeText("de antes")
        actividad.findViewById<Button>(R.id.reintentar).performClick()
        esperar(actividad)
        assertAbreElJuego(actividad)
        assertEquals("bueno", File(datos, "init.lua").readText())
        assertFalse(File(datos, "viejo.txt").exists())
    }

    @Test
    fun alVolverACrearLaPantallaBajaUnaVezYAbreElJuegoUnaVez() {
        val manifiesto = servir("init.lua" to "x")
        // The server answers one request at a time: this one holds it until the screen is created again.
        val llego = CountDownLatch(1)
        val suelta = CountDownLatch(1)
        servidor.http.createContext("/espera") { llego.countDown(); suelta.await(); it.close() }
        // runCatching absorbs the error this request gets when its exchange is closed without a
        // response.
        thread { runCatching { URL(manifiesto.replace("manifiesto-android.json", "espera")).readBytes() } }
        // Waits until the /espera handler is running, so the screen's requests are sure to queue
        // behind it.
        llego.await()

        val pantalla = pantalla(manifiesto)
        // The activity is recreated while its first request is still blocked on the server.
        pantalla.recreate()
        suelta.countDown()
        esperar(pantalla.get())

        assertAbreElJuego(pantalla.get())
        // assertAbreElJuego already took the one start; a second start would show up here.
        assertNull(shadowOf(pantalla.get()).nextStartedActivity)
        // The /espera context does not increment peticiones, so the two requests are the manifest
        // and init.lua, each fetched once despite recreation.
        assertEquals(2, servidor.peticiones.get())
    }

    @Test
    fun cadaFalloMuestraSuMensaje() {
        val manifiesto = servir("borrado.txt" to "b", "init.lua" to "x")
        File(carpeta.root, "archivos/borrado.txt").delete()
        assertEquals("El servidor respondio 404 para /archivos/borrado.txt", fallo(manifiesto))
        // A missing manifest gives a 404 message without a path, unlike a missing data file.
        assertEquals("El servidor respondio 404", fallo(manifiesto.replace("manifiesto", "otro")))

        // The server reads files on each request, so this replacement is served even though the
        // manifest was published earlier.
        File(carpeta.root, "manifiesto-android.json").writeText(
            """{"base": "archivos/", "archivos": [{"ruta": "../fuera.txt", "sha256": "", "bytes": 1}]}"""
        )
        assertEquals("La ruta '../fuera.txt' queda fuera de la carpeta del juego.", fallo(manifiesto))

        // Binding port 0 and closing the socket at once leaves a port that nothing listens on, so
        // the connection fails.
        val libre = ServerSocket(0).use { it.localPort }
        assertEquals("Se corto la descarga. Comprueba tu conexion.", fallo("http://127.0.0.1:$libre/m.json"))
    }
}
