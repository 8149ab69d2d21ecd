// Stand-in for Forge's config spec: typed values with comments, defaults and ranges, kept in a TOML file (NightConfig).
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Reads its file only when load is called; Forge's own config system also reloads a config file
 * that changes while the game runs, which this stub never does.
 */
public final class ForgeConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeConfigSpec.class);

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        values.forEach(value -> value.spec = this);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Reads the TOML file (creating it with comments and defaults when missing). A missing,
     * wrongly typed or out-of-range value takes its default and the file is rewritten.
     */
    public void load(Path file) {
        CommentedConfig config = TomlFormat.newConfig();
        boolean rewrite = !Files.exists(file);
        if (!rewrite) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                config = new TomlParser().parse(reader);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read config " + file, e);
            } catch (RuntimeException e) {
                LOGGER.warn("Config {} is not valid TOML ({}); keeping it as .bak and using defaults", file, e.getMessage());
                moveAside(file);
                rewrite = true;
            }
        }
        for (ConfigValue<?> value : values) {
            rewrite |= !value.load(config, file);
        }
        if (rewrite) {
            write(file);
        }
        loaded = true;
    }

    private static void moveAside(Path file) {
        try {
            Files.move(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void write(Path file) {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        values.forEach(value -> out.set(value.path, value.value));
        sectionComments.forEach(out::setComment);
        values.forEach(value -> out.setComment(value.path, value.comment));
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, new TomlWriter().writeToString(out), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write config " + file, e);
        }
    }

    public static final class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        /** Comment for the next push or define. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalStateException("pop() without push()");
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(childPath(key), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Default out of range: " + key);
            String range = "Range: " + min + " ~ " + max;
            String text = takeComment();
            return add(new IntValue(childPath(key), defaultValue, text.isEmpty() ? range : text + "\n" + range, min, max));
        }

        public ForgeConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Unclosed config section " + path);
            return new ForgeConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
        }

        private List<String> childPath(String key) {
            List<String> full = new ArrayList<>(path);
            full.add(key);
            if (values.stream().anyMatch(value -> value.path.equals(full))) throw new IllegalStateException("Duplicate key " + full);
            return List.copyOf(full);
        }

        private String takeComment() {
            String text = comment == null ? "" : comment;
            comment = null;
            return text;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Function<Object, T> check;
        private ForgeConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String comment, Function<Object, T> check) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.check = check;
        }

        /**
         * Values here can only be read: Forge's ConfigValue also has set and save for changing a
         * value and its file at runtime, and this stub has neither.
         */
        public T get() {
            if (spec == null || !spec.loaded) throw new IllegalStateException("Config value " + String.join(".", path) + " read before its config loaded");
            return value;
        }

        /** Takes the file's value; returns false if it had to use the default instead. */
        private boolean load(CommentedConfig config, Path file) {
            Object raw;
            try {
                raw = config.get(path);
            } catch (RuntimeException e) {
                raw = null;
            }
            T checked = raw == null ? null : check.apply(raw);
            if (checked == null && raw != null) {
                LOGGER.warn("Config {}: {} = {} is invalid, using default {}", file, String.join(".", path), raw, defaultValue);
            }
            value = checked == null ? defaultValue : checked;
            return checked != null;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment, raw -> (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max ? ((Number) raw).intValue() : null);
        }
    }
}
