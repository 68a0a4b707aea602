package ohos.data.objectstore.model;

import java.util.Map;

/**
 * Implemented by each generated Managed class: the fields changed since the last reset.
 */
public interface ManagedDataObject {
    void setDirtyField(String key, Object value);

    Map<String, Object> getDirtyFields();

    void resetDirtyFields();
}
