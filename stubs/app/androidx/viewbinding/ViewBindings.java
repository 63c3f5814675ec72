// Stand-in for androidx.viewbinding's ViewBindings, which no registry here serves: only the member
// that the bindings call.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

public final class ViewBindings {
    private ViewBindings() {}

    /** The view under rootView's children that has the id, or null. */
    @Nullable
    public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup grupo = (ViewGroup) rootView;
        for (int i = 0; i < grupo.getChildCount(); i++) {
            T vista = grupo.getChildAt(i).findViewById(id);
            if (vista != null) {
                return vista;
            }
        }
        return null;
    }
}
