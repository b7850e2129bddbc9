// Stand-in for the Bmob SDK and its cloud: each class is a JSON file <SimpleName>.json (objectId -> fields) in the bmob.dir folder.
package cn.bmob.v3;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Bmob {
    static final Gson GSON = new Gson();
    static BmobConfig config;

    public static void initialize(BmobConfig config) {
        Bmob.config = config;
    }

    static File tableFile(Class<?> type) {
        String dir = System.getProperty("bmob.dir",
                new File(System.getProperty("java.io.tmpdir"), "bmob").getPath());
        return new File(dir, type.getSimpleName() + ".json");
    }

    /** The stored objects of a class; empty when its file does not exist yet. */
    static JsonObject readTable(Class<?> type) throws IOException {
        File file = tableFile(type);
        if (!file.exists()) return new JsonObject();
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return GSON.fromJson(json, JsonObject.class);
    }

    static void writeTable(Class<?> type, JsonObject table) throws IOException {
        File file = tableFile(type);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), GSON.toJson(table).getBytes(StandardCharsets.UTF_8));
    }

    /** Listeners are called on the main thread, as the real SDK does. */
    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
