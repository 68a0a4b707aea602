package ohos.data.objectstore;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps objects in this process, the newest one under each object id, and tells the watchers of an
 * id when its object changes or is deleted. An object's id is what its public getObjectId()
 * returns. Watchers are called outside the store's lock.
 */
public class ObjectStore {
    private final Map<String, Object> objects = new HashMap<>();

    private final Map<String, List<ObjectWatcher>> watchers = new HashMap<>();

    public void put(Object object) throws StoreException {
        String objectId = getObjectId(object);
        List<ObjectWatcher> toNotify;
        synchronized (this) {
            objects.put(objectId, object);
            toNotify = new ArrayList<>(watchers.getOrDefault(objectId, List.of()));
        }
        for (ObjectWatcher watcher : toNotify) {
            watcher.onChanged(objectId);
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

    public synchronized void addWatcher(String objectId, ObjectWatcher watcher) {
        watchers.computeIfAbsent(objectId, id -> new ArrayList<>()).add(watcher);
    }

    /**
     * Removes the object under the id, tells its watchers and drops them.
     */
    public void delete(String objectId) {
        List<ObjectWatcher> removed;
        synchronized (this) {
            objects.remove(objectId);
            removed = watchers.remove(objectId);
        }
        if (removed != null) {
            for (ObjectWatcher watcher : removed) {
                watcher.onDeleted(objectId);
            }
        }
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
