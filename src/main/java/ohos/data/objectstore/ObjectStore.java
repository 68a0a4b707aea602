package ohos.data.objectstore;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps objects in this process, the newest one under each object id. An object's id is what its
 * public getObjectId() returns.
 */
public class ObjectStore {
    private final Map<String, Object> objects = new HashMap<>();

    public void put(Object object) throws StoreException {
        String objectId = getObjectId(object);
        synchronized (this) {
            objects.put(objectId, object);
        }
    }

    /**
     * Returns the newest object under the id, or null when there is none.
     */
    public synchronized <T> T get(Class<T> clazz, String objectId) throws StoreException {
        Object object = objects.get(objectId);
        if (object != null && !clazz.isInstance(object)) {
            throw new StoreException("object " + objectId + " is not a " + clazz.getName());
        }
        return clazz.cast(object);
    }

    private static String getObjectId(Object object) throws StoreException {
        Object objectId;
        try {
            objectId = object.getClass().getMethod("getObjectId").invoke(object);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new StoreException("cannot read the object id of " + object.getClass().getName(), e);
        }
        if (!(objectId instanceof String)) {
            throw new StoreException("no object id on " + object.getClass().getName());
        }
        return (String) objectId;
    }
}
