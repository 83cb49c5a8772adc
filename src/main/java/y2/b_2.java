/*
 * Wraps each component a ComponentRegistrar lists. When i() gives a non-null name, t() receives a
 * lambda that runs the original's factory through the private helper. Null-named components pass
 * through unchanged, and the list order is kept.
 */
package y2;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import x0.d;
import x0.i_2;

public class b_2 implements i_2 {
    // Runs the component's factory inside a trace section.
    private static Object c(String name, x0.c<?> component, d container) {
        try {
            c.b(name);
            return component.h().a(container);
        } finally {
            // Placed in finally, so it runs even when the factory throws and every c.b call is
            // matched.
            c.a();
        }
    }

    @Override
    public List<x0.c<?>> a(ComponentRegistrar registrar) {
        List<x0.c<?>> result = new ArrayList<>();
        for (x0.c<?> component : registrar.getComponents()) {
            String name = component.i();
            if (name != null) {
                // Held in its own local because component is reassigned just below, and the lambda
                // may capture only an effectively final variable.
                x0.c<?> original = component;
                component = component.t(
                        container -> c(name, original, container)
                );
            }
            result.add(component);
        }
        return result;
    }
}
