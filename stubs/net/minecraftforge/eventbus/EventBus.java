// Stand-in for Forge's event bus implementation: dispatches @SubscribeEvent methods and addListener lambdas by event type and priority.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) { }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        boolean found = false;
        for (Method method : statics ? owner.getDeclaredMethods() : owner.getMethods()) {
            SubscribeEvent mark = method.getAnnotation(SubscribeEvent.class);
            // A static method on an instance, or an instance method on a Class, is skipped without
            // a word, unlike Forge's bus, which throws IllegalArgumentException for such a method.
            if (mark == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0]))
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take one Event");
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            // Always registered with receiveCanceled false, since this stub's @SubscribeEvent has
            // no receiveCanceled element, unlike Forge's, so an annotated method never sees an
            // event already canceled.
            listeners.add(new Listener(params[0], mark.priority(), false, event -> invoke(method, receiver, event)));
            found = true;
        }
        if (!found) throw new IllegalArgumentException(owner + " has no " + (statics ? "static" : "instance") + " @SubscribeEvent methods");
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type))
            throw new IllegalArgumentException("cannot find the event type of listener " + consumer);
        addListener(priority, false, (Class<T>) type, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> consumer) {
        listeners.add(new Listener(type, priority, receiveCanceled, event -> consumer.accept((T) event)));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching = new ArrayList<>();
        for (Listener listener : listeners) if (listener.type().isInstance(event)) matching.add(listener);
        matching.sort(Comparator.comparing(Listener::priority));
        for (Listener listener : matching) {
            if (event.isCanceled() && !listener.receiveCanceled()) continue;
            listener.call().accept(event);
        }
        return event.isCanceled();
    }
}
