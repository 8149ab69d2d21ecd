// Stand-in for Minecraft's world data storage: SavedData loaded from and saved to <world>/data as JSON.
package net.minecraft.world.level.saveddata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/** File of a type: {@code <world>/data/<namespace>/<path>.json}. */
public final class SavedDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(SavedDataStorage.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> loaded = new LinkedHashMap<>();

    public SavedDataStorage(Path worldFolder) {
        this.dataFolder = worldFolder.resolve("data");
    }

    private Path file(SavedDataType<?> type) {
        // Data is written as pretty-printed JSON in a .json file, unlike vanilla, which stores
        // saved data as compressed NBT in .dat files.
        return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".json");
    }

    /** Returns the loaded data; else reads its file through the codec; else creates fresh data. */
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        SavedData existing = loaded.get(type);
        if (existing != null) {
            return castTo(type, existing);
        }
        T data = null;
        Path file = file(type);
        if (Files.exists(file)) {
            try {
                JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                data = type.codec().decode(json);
            } catch (IOException | RuntimeException e) {
                Path broken = file.resolveSibling(file.getFileName() + ".broken");
                LOGGER.error("Could not load saved data {} from {}; moved it to {} and starting fresh", type.id(), file, broken, e);
                try {
                    Files.move(file, broken, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException moveError) {
                    throw new UncheckedIOException(moveError);
                }
            }
        }
        if (data == null) {
            data = type.constructor().get();
        }
        loaded.put(type, data);
        return data;
    }

    @SuppressWarnings("unchecked")
    private static <T extends SavedData> T castTo(SavedDataType<T> type, SavedData data) {
        return (T) data;
    }

    /** Writes every dirty entry through its codec (via a temp file) and clears its dirty flag. */
    public void save() {
        loaded.forEach((type, data) -> {
            if (data.isDirty()) {
                write(type, data);
                data.setDirty(false);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        Path file = file(type);
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(type.codec().encode((T) data)), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // A failed write throws and skips any entries not yet written in save(), unlike
            // vanilla, which logs the error and carries on.
            throw new UncheckedIOException("Could not save " + type.id() + " to " + file, e);
        }
    }
}
