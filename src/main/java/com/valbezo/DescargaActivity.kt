/*
 * Shows a progress screen before the game starts. If init.lua is already under game_data, it goes
 * straight to MainActivity. Otherwise it fetches a JSON manifest, downloads each listed file into
 * a temporary folder, checks each file's SHA-256 against the manifest, and renames the folder into
 * place. onCreate and the retry button both call arrancar, which runs descargarTodo on a
 * background thread under a shared lock. descargarTodo reads the manifest with leerTexto, fetches
 * and checks each file with descargar and huella, and reports progress through mostrar. Any
 * exception ends the attempt, and mensajeDe turns it into the message shown next to the retry
 * button.
 */
package com.valbezo

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.valbezo.R
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.MessageDigest

/**
 * Antes de abrir el juego, baja sus datos según el manifiesto y comprueba la huella
 * SHA-256 de cada archivo. Si los datos ya están, pasa directamente al juego.
 */
class DescargaActivity : AppCompatActivity() {

    private lateinit var barra: ProgressBar
    private lateinit var estado: TextView
    private lateinit var detalle: TextView
    private lateinit var reintentar: Button
    /**
     * The path is lazy because filesDir needs the activity's context, which a field initializer
     * would read before the activity is attached.
     */
    private val destino: File by lazy { File(filesDir, "game_data") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_descarga)

        barra = findViewById(R.id.barra)
        estado = findViewById(R.id.estado)
        detalle = findViewById(R.id.detalle)
        reintentar = findViewById(R.id.reintentar)
        reintentar.setOnClickListener { arrancar() }

        arrancar()
    }

    private fun arrancar() {
        // Hidden at each start, so it only comes back after a failure.
        reintentar.visibility = View.GONE

        // Si los datos ya están, no se vuelven a bajar.
        if (File(destino, "init.lua").exists()) {
            alJuego()
            return
        }

        // Network and file work stay off the main thread, where Android rejects network calls.
        Thread {
            try {
                // One download at a time: when the screen is created again (on rotation, for example),
                // the new thread waits for the old one and downloads nothing that it already put in place.
                synchronized(UNA_DESCARGA) {
                    if (!File(destino, "init.lua").exists()) descargarTodo()
                }
                // Only a screen that is still alive opens the game, so that it opens once.
                runOnUiThread { if (!isDestroyed) alJuego() }
            } catch (e: Exception) {
                // Any failure lands here, whether in the manifest, a download, a hash check or the
                // rename. The partial folder stays on disk, and the next attempt wipes it first.
                runOnUiThread {
                    estado.text = mensajeDe(e)
                    detalle.text = ""
                    barra.progress = 0
                    reintentar.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    private fun alJuego() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen, so going back from the game does not return to it.
        finish()
    }

    // ---------------------------------------------------------------------------
    //  Descarga
    // ---------------------------------------------------------------------------

    private fun descargarTodo() {
        mostrar("Comprobando la version", "")
        // An intent extra named manifiesto overrides the built-in manifest address.
        val origen = URL(intent.getStringExtra("manifiesto") ?: MANIFIESTO)
        val json = JSONObject(leerTexto(origen))
        // base is resolved against the manifest's own URL, so a relative value such as "datos/"
        // points to a folder next to the manifest.
        val base = URL(origen, json.getString("base"))
        val archivos = json.getJSONArray("archivos")

        // Tamaño total, para mostrar el progreso.
        var total = 0L
        // Progress uses the sizes the manifest declares, not the bytes actually received.
        for (i in 0 until archivos.length()) total += archivos.getJSONObject(i).getLong("bytes")

        // Se baja a una carpeta aparte y, solo cuando está entera, cambia de nombre.
        val temporal = File(filesDir, "game_data.parcial")
        // Leftovers from an interrupted attempt are removed so that no stale file survives.
        temporal.deleteRecursively()
        temporal.mkdirs()

        var bajado = 0L
        for (i in 0 until archivos.length()) {
            val entrada = archivos.getJSONObject(i)
            val ruta = entrada.getString("ruta")
            val esperado = entrada.getString("sha256")
            val salida = File(temporal, ruta)
            // The separator is appended so that a sibling such as game_data.parcialX does not
            // pass. A route like "../x" resolves to filesDir/x and is rejected.
            if (!salida.canonicalPath.startsWith(temporal.canonicalPath + File.separator)) {
                throw IllegalStateException("La ruta '$ruta' queda fuera de la carpeta del juego.")
            }
            salida.parentFile?.mkdirs()

            // Cada tramo de la ruta se codifica por separado; los espacios viajan como %20 y no como +.
            val codificada = ruta.split("/").joinToString("/") {
                // For example, "mapas/mi nivel.lua" becomes "mapas/mi%20nivel.lua", and the
                // slashes stay because only the segments are encoded.
                URLEncoder.encode(it, "UTF-8").replace("+", "%20")
            }
            descargar(URL(base, codificada), salida)

            // huella yields lower-case hex, so the manifest may list the digest in either case.
            if (!huella(salida).equals(esperado, ignoreCase = true)) {
                throw IllegalStateException("El archivo '$ruta' llego danado.")
            }

            bajado += entrada.getLong("bytes")
            // 30 of 120 bytes gives 100*30/120 = 25; multiplying first in Long keeps it from
            // truncating to 0. A zero total shows 0 instead of dividing by zero.
            val porcentaje = if (total > 0) (100 * bajado / total).toInt() else 0
            mostrar("Descargando el juego", "${enMegas(bajado)} de ${enMegas(total)}   ·   ${i + 1} de ${archivos.length()}", porcentaje)
        }

        // The old folder is cleared so that the rename has a free target.
        destino.deleteRecursively()
        if (!temporal.renameTo(destino)) throw IllegalStateException("No se pudo dejar la carpeta del juego en su sitio.")
    }

    private fun descargar(url: URL, salida: File) {
        val conexion = url.openConnection() as HttpURLConnection
        conexion.connectTimeout = 20_000
        conexion.readTimeout = 30_000
        try {
            // Only status 200 is accepted; any other code ends the whole download.
            if (conexion.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("El servidor respondio ${conexion.responseCode} para ${url.path}")
            }
            conexion.inputStream.use { entrada ->
                salida.outputStream().use { entrada.copyTo(it, 65536) }
            }
        } finally {
            // Runs on errors too, so the connection is always released.
            conexion.disconnect()
        }
    }

    private fun leerTexto(url: URL): String {
        val conexion = url.openConnection() as HttpURLConnection
        conexion.connectTimeout = 20_000
        conexion.readTimeout = 30_000
        try {
            if (conexion.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("El servidor respondio ${conexion.responseCode}")
            // Kotlin's bufferedReader decodes the body as UTF-8.
            return conexion.inputStream.bufferedReader().readText()
        } finally {
            conexion.disconnect()
        }
    }

    private fun huella(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { entrada ->
            val buffer = ByteArray(65536)
            while (true) {
                val n = entrada.read(buffer)
                // read returns -1 at the end of the file; 0 also stops the loop.
                if (n <= 0) break
                md.update(buffer, 0, n)
            }
        }
        // Each byte becomes two lower-case hex digits, giving 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // ---------------------------------------------------------------------------
    //  Pantalla
    // ---------------------------------------------------------------------------

    private fun mostrar(texto: String, detalleTexto: String, pct: Int = 0) {
        // Called from the download thread, so the view changes are posted to the UI thread.
        runOnUiThread {
            estado.text = texto
            detalle.text = detalleTexto
            barra.progress = pct
        }
    }

    /**
     * UnknownHostException and SocketTimeoutException are subclasses of IOException, so they must
     * come before its branch. Other exceptions, such as the path or hash checks, show their own
     * message.
     */
    private fun mensajeDe(e: Exception): String = when (e) {
        is UnknownHostException -> "No hay conexion a internet."
        is SocketTimeoutException -> "El servidor tardo demasiado en responder."
        is IOException -> "Se corto la descarga. Comprueba tu conexion."
        else -> e.message ?: "No se pudo preparar el juego."
    }

    /**
     * For example, 1572864 bytes is 1.5 MiB and shows as "2 MB".
     */
    private fun enMegas(bytes: Long): String = "%.0f MB".format(bytes / (1024.0 * 1024.0))

    companion object {
        private const val MANIFIESTO = "https://play.servidor-juego.example/cliente/manifiesto-android.json"
        // The lock lives in the companion, so it is shared by every instance, including a screen
        // recreated during a download.
        private val UNA_DESCARGA = Any()
    }
}
