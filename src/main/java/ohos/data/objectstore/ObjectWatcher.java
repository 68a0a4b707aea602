package ohos.data.objectstore;

/**
 * Told by an {@link ObjectStore} when the object under an id it watches changes or is deleted.
 */
public interface ObjectWatcher {
    void onChanged(String objectId);

    void onDeleted(String objectId);
}
