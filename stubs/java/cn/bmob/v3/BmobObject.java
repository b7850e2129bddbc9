// Stand-in for the Bmob SDK: base class of stored models; save() adds the object to its class's file.
package cn.bmob.v3;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.UUID;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

public class BmobObject {
    String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void save(SaveListener<String> listener) {
        // The objectId is made on the device from a random UUID, whereas the real SDK takes it
        // from the Bmob cloud's reply.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        objectId = id;
        BmobException error = null;
        try {
            synchronized (Bmob.class) {
                JsonObject table = Bmob.readTable(getClass());
                table.add(id, Bmob.GSON.toJsonTree(this));
                Bmob.writeTable(getClass(), table);
            }
        } catch (IOException e) {
            error = new BmobException(9015, e.toString());
        }
        BmobException result = error;
        Bmob.post(() -> listener.done(result == null ? id : null, result));
    }
}
