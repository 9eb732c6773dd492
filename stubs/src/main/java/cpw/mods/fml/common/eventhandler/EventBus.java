// Stand-in for Forge Mod Loader (host, not served): only what the project and the stand-in server call.
package cpw.mods.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls each registered object's @SubscribeEvent methods whose one parameter accepts the posted
 * event, highest priority first (registration order within a priority); once the event is
 * canceled only subscribers that receive canceled events hear it.
 */
public class EventBus {
    private final Map<Object, List<Method>> listeners = new ConcurrentHashMap<>();
    private final List<Object> order = new ArrayList<>();

    public synchronized void register(Object target) {
        if (listeners.containsKey(target)) return;
        List<Method> methods = new ArrayList<>();
        // A Class target registers its static @SubscribeEvent methods here; FML 1.7.10 reads only
        // the passed object's class.
        Class<?> type = target instanceof Class<?> ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            // Annotated methods with the wrong parameters are skipped silently here; FML throws
            // IllegalArgumentException for them.
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                methods.add(method);
            }
        }
        listeners.put(target, methods);
        order.add(target);
    }

    public synchronized void unregister(Object target) {
        listeners.remove(target);
        order.remove(target);
    }

    /** Returns whether the event was canceled. */
    public boolean post(Event event) {
        Object[] targets;
        synchronized (this) { targets = order.toArray(); }
        List<Object[]> calls = new ArrayList<>();
        for (Object target : targets) {
            List<Method> methods = listeners.get(target);
            if (methods == null) continue;
            for (Method method : methods) {
                if (method.getParameterTypes()[0].isInstance(event)) calls.add(new Object[] {target, method});
            }
        }
        calls.sort(java.util.Comparator.comparing(call -> ((Method) call[1]).getAnnotation(SubscribeEvent.class).priority()));
        for (Object[] call : calls) {
            Object target = call[0];
            Method method = (Method) call[1];
            if (event.isCanceled() && !method.getAnnotation(SubscribeEvent.class).receiveCanceled()) continue;
            try {
                method.invoke(target instanceof Class<?> ? null : target, event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                if (e.getCause() instanceof Error) throw (Error) e.getCause();
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }
}
