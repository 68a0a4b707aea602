/*
 * Checks ObjectStore directly with plain Person objects: newest object per id, ids read through
 * getObjectId, and class checks on get.
 */
package ohos.data.objectstore;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ObjectStoreTest {
    private final ObjectStore store = new ObjectStore();

    @Test
    public void getReturnsNewestObjectUnderItsId() throws Exception {
        Person first = person("1");
        Person second = person("1");
        store.put(first);
        // Both objects share id "1", so the second put replaces the first in the map.
        store.put(second);
        assertSame(second, store.get(Person.class, "1"));
        assertNull(store.get(Person.class, "2"));
    }

    @Test
    public void putWithoutObjectIdThrows() {
        // Object has no getObjectId method, so the lookup fails; person(null) has one, but it
        // returns null, which fails the String check.
        assertThrows(StoreException.class, () -> store.put(new Object()));
        assertThrows(StoreException.class, () -> store.put(person(null)));
    }

    @Test
    public void getOfWrongClassThrows() throws Exception {
        store.put(person("1"));
        // The stored Person is not a String, so the isInstance check throws.
        assertThrows(StoreException.class, () -> store.get(String.class, "1"));
    }

    static Person person(String objectId) {
        Person person = new Person();
        person.setObjectId(objectId);
        return person;
    }
}
