package ohos.data.objectstore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class for which the processor generates a Managed subclass. Not inherited, so the
 * generated subclass is not processed again.
 */
@Target(ElementType.TYPE)
public @interface DataObjectModel {
}
