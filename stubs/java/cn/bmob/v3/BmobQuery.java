// Stand-in for the Bmob SDK: fetches one stored object by objectId from its class's file.
package cn.bmob.v3;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

public class BmobQuery<T> {

    /** The class read is the listener's type argument, e.g. QueryListener<VideoDownload>. */
    @SuppressWarnings("unchecked")
    public void getObject(String objectId, QueryListener<T> listener) {
        Class<T> type = (Class<T>) ((ParameterizedType) listener.getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        T found = null;
        BmobException error = null;
        // The file is read on the calling thread before the listener is posted, whereas the real
        // SDK makes its request in the background.
        try {
            JsonElement fields;
            synchronized (Bmob.class) {
                fields = Bmob.readTable(type).get(objectId);
            }
            if (fields == null) {
                error = new BmobException(101, "object not found for " + objectId + ".");
            } else {
                found = Bmob.GSON.fromJson(fields, type);
                if (found instanceof BmobObject) ((BmobObject) found).objectId = objectId;
            }
        } catch (IOException e) {
            error = new BmobException(9015, e.toString());
        }
        T result = found;
        BmobException failure = error;
        Bmob.post(() -> listener.done(result, failure));
    }
}
