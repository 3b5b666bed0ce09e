// Stand-in for TeamCity's form state (the host program can't be had): rememberState() keeps the
// values of the @StateField fields; the form is modified when one of them differs.
package jetbrains.buildServer.controllers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public abstract class RememberState {
    private Map<String, Object> remembered = new HashMap<>();

    public void rememberState() {
        remembered = currentState();
    }

    public boolean isStateModified() {
        return !remembered.equals(currentState());
    }

    private Map<String, Object> currentState() {
        Map<String, Object> state = new HashMap<>();
        for (Class<?> c = getClass(); c != RememberState.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(StateField.class)) {
                    field.setAccessible(true);
                    try {
                        state.put(field.getName(), field.get(this));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return state;
    }
}
