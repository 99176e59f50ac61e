// Stand-in helper for the launcher's console (part of the game stand-in's Main): logging set-up and the text forms of screens and errors.
package net.minecraft.client.main;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

final class Console {
    /** INFO and above from every logger (log4j and slf4j through log4j) to stdout, one line each. */
    static void configureLogging() {
        ConfigurationBuilder<BuiltConfiguration> b = ConfigurationBuilderFactory.newConfigurationBuilder();
        b.add(b.newAppender("stdout", "Console").addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT)
                .add(b.newLayout("PatternLayout").addAttribute("pattern", "[%level] %logger: %msg%n%throwable{short}")));
        b.add(b.newRootLogger(Level.INFO).add(b.newAppenderRef("stdout")));
        Configurator.reconfigure(b.build());
    }

    static void error(StringBuilder out, Throwable error) {
        while (error.getCause() != null && (error instanceof java.lang.reflect.InvocationTargetException
                || error instanceof java.util.concurrent.CompletionException)) error = error.getCause();
        out.append("error: ").append(error.getClass().getName()).append(": ").append(oneLine(String.valueOf(error.getMessage()))).append('\n');
        StackTraceElement[] frames = error.getStackTrace();
        for (int i = 0; i < Math.min(4, frames.length); i++) {
            if (frames[i].getClassName().startsWith(Console.class.getPackageName() + ".")) break; // the console's own frames say nothing
            out.append("    at ").append(frames[i]).append('\n');
        }
        if (error.getCause() != null)
            out.append("    caused by ").append(error.getCause().getClass().getName()).append(": ")
                    .append(oneLine(String.valueOf(error.getCause().getMessage()))).append('\n');
    }

    static String title(Screen screen) {
        return screen.getClass().getName() + " \"" + oneLine(screen.m_96636_().getString()) + "\"";
    }

    /** The screen command: class and title, widgets in children order, then the frame's texts and items by y then x. */
    static void screen(GuiGraphics frame, Screen screen, StringBuilder out) {
        if (screen == null) {
            out.append("none\n");
            return;
        }
        out.append("screen ").append(title(screen)).append('\n');
        List<? extends GuiEventListener> children = screen.m_6702_();
        for (int i = 0; i < children.size(); i++) {
            GuiEventListener child = children.get(i);
            out.append('#').append(i).append(' ').append(kind(child.getClass()));
            if (child instanceof AbstractWidget w) {
                String label = w instanceof EditBox e ? e.m_94155_()
                        : w instanceof MultiLineEditBox m ? m.m_239249_() : w.m_6035_().getString();
                out.append(" \"").append(oneLine(label)).append('"').append(w.f_93623_ ? " active" : " inactive");
                if (w.m_93696_()) out.append(" focused");
                if (!w.f_93624_) out.append(" hidden");
                int[] r = bounds(frame, w);
                out.append(' ').append(r[0]).append(',').append(r[1]).append(' ').append(r[2] - r[0]).append('x').append(r[3] - r[1]);
                if (frame == null || !frame.placed.containsKey(w)) out.append(" unrendered");
            }
            out.append('\n');
        }
        if (frame == null) return;
        frame.drawn.stream().filter(d -> !d.kind().equals("fill"))
                .sorted(Comparator.comparingInt(GuiGraphics.Drawn::y).thenComparingInt(GuiGraphics.Drawn::x))
                .forEach(d -> out.append(d.x()).append(',').append(d.y()).append(' ')
                        .append(d.kind().equals("text") ? oneLine(d.text()) : "[" + d.kind() + " " + oneLine(d.text()) + "]").append('\n'));
    }

    static double[] centre(GuiGraphics frame, Screen screen, int index) {
        List<? extends GuiEventListener> children = screen.m_6702_();
        if (index < 0 || index >= children.size())
            throw new IllegalArgumentException("no widget " + index + " (" + children.size() + " widgets)");
        if (!(children.get(index) instanceof AbstractWidget w))
            throw new IllegalArgumentException("widget " + index + " has no bounds");
        int[] r = bounds(frame, w);
        return new double[] {(r[0] + r[2]) / 2, (r[1] + r[3]) / 2};
    }

    /** Screen rectangle {x1, y1, x2, y2}: where the frame drew the widget (after the screen's scale), else its own bounds. */
    private static int[] bounds(GuiGraphics frame, AbstractWidget w) {
        int[] placed = frame == null ? null : frame.placed.get(w);
        return placed != null ? placed : new int[] {w.m_252754_(), w.m_252907_(), w.m_252754_() + w.m_5711_(), w.m_252907_() + w.m_93694_()};
    }

    static String num(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /** The nearest game class (Button, EditBox, ...) of a widget, else its own simple name. */
    private static String kind(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            if (c.getName().startsWith("net.minecraft.")) return c.getSimpleName();
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            if (!c.getSimpleName().isEmpty()) return c.getSimpleName();
        return type.getName();
    }

    private static String oneLine(String text) {
        return text == null ? "" : text.replace("\n", "\\n").replace("\r", "");
    }
}
