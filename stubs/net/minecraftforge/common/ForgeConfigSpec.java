// Stand-in for Forge's ForgeConfigSpec: a built list of validated values with defaults, loaded from and corrected into a TOML file.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

public final class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> comments;
    private volatile CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> comments) {
        this.values = values;
        this.comments = comments;
    }

    public boolean isLoaded() { return config != null; }

    /**
     * Loader hook: reads the file if present (an unreadable file is kept as .bak), puts the
     * default in place of every missing or invalid value, writes the file back in definition order
     * when anything was corrected, then marks the spec loaded.
     */
    public synchronized void load(Path file) {
        try {
            CommentedConfig read = null;
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    read = new TomlParser().parse(reader);
                } catch (ParsingException e) {
                    Files.move(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            boolean dirty = read == null;
            CommentedConfig data = TomlFormat.instance().createConfig(LinkedHashMap::new);
            for (ConfigValue<?> value : values) {
                Object raw = read == null ? null : read.get(value.path);
                boolean valid = raw != null && value.validator.test(raw);
                data.set(value.path, valid ? raw : value.stored());
                dirty |= !valid;
            }
            if (dirty) {
                comments.forEach(data::setComment);
                if (file.getParent() != null) Files.createDirectories(file.getParent());
                try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    new TomlWriter().write(data, writer);
                }
            }
            config = data;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loader hook: forgets the loaded values (server configs at server stop). */
    public void unload() { config = null; }

    public static final class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> comments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            takeComment(List.copyOf(path));
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalStateException("pop without push");
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(at(key), defaultValue));
        }

        public <T> ConfigValue<T> define(String key, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(at(key), defaultValue, validator));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String key, V defaultValue) {
            return add(new EnumValue<>(at(key), defaultValue));
        }

        public ForgeConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("unbalanced push: " + path);
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), new LinkedHashMap<>(comments));
            for (ConfigValue<?> value : values) value.spec = spec;
            return spec;
        }

        private List<String> at(String key) {
            List<String> full = new ArrayList<>(path);
            full.addAll(Arrays.asList(key.split("\\.")));
            takeComment(full);
            return List.copyOf(full);
        }

        private void takeComment(List<String> at) {
            if (comment != null) comments.put(at, comment);
            comment = null;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        final Predicate<Object> validator;
        ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public T get() {
            CommentedConfig data = spec == null ? null : spec.config;
            if (data == null) throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return convert(data.get(path));
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) { return (T) raw; }

        Object stored() { return defaultValue; }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        /**
         * Only a TOML boolean passes, so a quoted "true" is reset to the default, unlike Forge,
         * which also accepts the strings "true" and "false" in any case.
         */
        BooleanValue(List<String> path, boolean defaultValue) { super(path, defaultValue, raw -> raw instanceof Boolean); }
    }

    public static final class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue) {
            // The name must match a constant exactly, so "on" for ON is reset to the default,
            // unlike Forge, whose defineEnum matches names ignoring case by default.
            super(path, defaultValue, raw -> raw instanceof String name
                    && Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants()).anyMatch(c -> c.name().equals(name)));
        }

        @Override T convert(Object raw) { return Enum.valueOf(defaultValue.getDeclaringClass(), (String) raw); }

        @Override Object stored() { return defaultValue.name(); }
    }
}
