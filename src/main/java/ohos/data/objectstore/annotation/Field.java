package ohos.data.objectstore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a field whose getter and setter the generated Managed subclass overrides.
 */
@Target(ElementType.FIELD)
public @interface Field {
}
