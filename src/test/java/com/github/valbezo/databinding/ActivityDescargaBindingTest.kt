/*
 * Checks ActivityDescargaBinding under Robolectric. inflate must return the very views the layout
 * holds under each id, and bind must fail on a root that lacks a required child, naming that
 * child.
 */
package com.github.valbezo.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.github.valbezo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityDescargaBindingTest {
    private val contexto = RuntimeEnvironment.getApplication()

    @Test
    fun inflateDevuelveLasCuatroVistasDeLaPantalla() {
        val binding = ActivityDescargaBinding.inflate(LayoutInflater.from(contexto))
        val raiz: LinearLayout = binding.root
        // assertSame, not assertEquals: each field must be the exact view found under its id in
        // the inflated tree.
        listOf<Pair<View, Int>>(binding.barra to R.id.barra, binding.estado to R.id.estado,
            binding.detalle to R.id.detalle, binding.reintentar to R.id.reintentar).forEach { (vista, id) ->
            assertSame(raiz.findViewById<View>(id), vista)
        }
    }

    @Test
    fun bindNombraLaPrimeraVistaQueFalta() {
        val raiz = LinearLayout(contexto)
        raiz.addView(ProgressBar(contexto).apply { id = R.id.barra })
        raiz.addView(TextView(contexto).apply { id = R.id.estado })
        // The root has barra and estado but neither detalle nor reintentar, so bind is expected to
        // fail on detalle before it reaches reintentar.
        val fallo = assertThrows(NullPointerException::class.java) { ActivityDescargaBinding.bind(raiz) }
        assertEquals("Missing required view with ID: com.github.valbezo:id/detalle", fallo.message)
    }
}
