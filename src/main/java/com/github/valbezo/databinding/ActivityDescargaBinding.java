/*
 * Binds the views of the activity_descarga layout. Inflation produces the layout root, and bind
 * then looks up four required child views by id and keeps them as final fields beside a
 * LinearLayout root. A binding exists only when every required view was found; otherwise bind
 * throws a NullPointerException naming the first missing id.
 */
package com.github.valbezo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.valbezo.R;

public final class ActivityDescargaBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ProgressBar barra;

    @NonNull
    public final TextView detalle;

    @NonNull
    public final TextView estado;

    @NonNull
    public final Button reintentar;

    /**
     * Private so that instances come only from bind, after all four views have been found.
     */
    private ActivityDescargaBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar barra, @NonNull TextView detalle, @NonNull TextView estado, @NonNull Button reintentar) {
        this.rootView = rootView;
        this.barra = barra;
        this.detalle = detalle;
        this.estado = estado;
        this.reintentar = reintentar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityDescargaBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityDescargaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so that the returned view is the layout root rather than the
        // parent. It is then added by hand when asked, so a true attachToParent needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.activity_descarga, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityDescargaBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores its id before the lookup, so a break leaves id at the first missing
        // view. For example, if estado is absent, id holds R.id.estado.
        missingId: {
            id = R.id.barra;
            ProgressBar barra = ViewBindings.findChildViewById(rootView, id);
            if (barra == null) {
                break missingId;
            }
            id = R.id.detalle;
            TextView detalle = ViewBindings.findChildViewById(rootView, id);
            if (detalle == null) {
                break missingId;
            }
            id = R.id.estado;
            TextView estado = ViewBindings.findChildViewById(rootView, id);
            if (estado == null) {
                break missingId;
            }
            id = R.id.reintentar;
            Button reintentar = ViewBindings.findChildViewById(rootView, id);
            if (reintentar == null) {
                break missingId;
            }
            // The cast relies on the layout's root element being a LinearLayout.
            return new ActivityDescargaBinding((LinearLayout) rootView, barra, detalle, estado,
                    reintentar);
        }
        // Turns the numeric id into its resource name, so the exception message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
