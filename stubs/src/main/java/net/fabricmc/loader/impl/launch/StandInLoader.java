/*
 * Stand-in loader (no Fabric Loader class of this name): answers FabricLoader.getInstance() from
 * the fabric.mod.json files on the class path and the run dir the launcher set.
 */
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class StandInLoader implements FabricLoader {
    /** System property: the run dir (config dir is its "config" folder); default the working directory. */
    public static final String RUN_DIR_PROPERTY = "dravoro.host.runDir";
    public static final StandInLoader INSTANCE = new StandInLoader();

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private volatile Path runDir;
    private volatile Boolean dedicated;

    private record Mod(JsonObject json, ModMetadata metadata) implements ModContainer {
        @Override
        public ModMetadata getMetadata() { return metadata; }
    }

    private StandInLoader() {
        for (JsonObject json : ModJson.readAll(StandInLoader.class.getClassLoader())) {
            String id = ModJson.string(json, "id");
            String name = ModJson.string(json, "name");
            String version = ModJson.string(json, "version");
            Version v = () -> version == null ? "" : version;
            mods.put(id, new Mod(json, new ModMetadata() {
                @Override public String getId() { return id; }
                @Override public String getName() { return name == null ? id : name; }
                @Override public Version getVersion() { return v; }
            }));
        }
    }

    public List<JsonObject> modJsons() {
        return mods.values().stream().map(Mod::json).toList();
    }

    public void setRunDir(Path dir) {
        this.runDir = dir.toAbsolutePath().normalize();
    }

    public Path getRunDir() {
        Path dir = runDir;
        if (dir == null) {
            String prop = System.getProperty(RUN_DIR_PROPERTY);
            dir = Path.of(prop != null ? prop : System.getProperty("user.dir")).toAbsolutePath().normalize();
            runDir = dir;
        }
        return dir;
    }

    @Override
    public Path getGameDir() {
        return getRunDir();
    }

    @Override
    public Path getConfigDir() {
        Path dir = getRunDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public boolean isModLoaded(String id) {
        // Reports minecraft, fabricloader and fabric-api as loaded even without a fabric.mod.json
        // for them on the class path, while getModContainer still gives empty for those ids;
        // Fabric Loader gives a container for every id it reports as loaded.
        return mods.containsKey(id) || id.equals("minecraft") || id.equals("fabricloader") || id.equals("fabric-api");
    }

    public void setDedicated(boolean dedicated) {
        this.dedicated = dedicated;
    }

    @Override
    public EnvType getEnvironmentType() {
        Boolean d = dedicated;
        return (d != null ? d : MixinAgent.isDedicated()) ? EnvType.SERVER : EnvType.CLIENT;
    }
}
