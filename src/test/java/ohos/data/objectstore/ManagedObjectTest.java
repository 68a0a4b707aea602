/*
 * Checks the generated ManagedPerson against an ObjectStore: binding with initManagedObject,
 * setters that record dirty fields and put the whole object, skipping of equal values, null
 * handling, and how a change or a deletion reaches a second bound object with the same id.
 */
package ohos.data.objectstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class ManagedObjectTest {
    private final ObjectStore store = new ObjectStore();

    /**
     * JUnit 4 builds a new test instance per test method, so each test starts with an unbound
     * person and an empty store.
     */
    private final ManagedPerson person = managedPerson("1");

    @Test
    public void boundSetterRecordsDirtyFieldAndPutsWholeObject() throws Exception {
        person.initManagedObject(store);
        person.setName("Ann");
        person.setActive(true);
        assertEquals(Map.of("name", "Ann", "active", true), person.getDirtyFields());
        // assertSame shows the store holds the bound object itself, not a copy of its fields.
        assertSame(person, store.get(Person.class, "1"));
    }

    @Test
    public void setterSkipsEqualValueAndTurnsNullStringIntoEmpty() throws Exception {
        person.initManagedObject(store);
        person.setAge(3);
        person.resetDirtyFields();
        // After the reset, setting the same age 3 again is expected to record nothing.
        person.setAge(3);
        assertTrue(person.getDirtyFields().isEmpty());
        // A null String is expected to become "", both in the getter and in the dirty map, while
        // the null Integer score below stays null.
        person.setName(null);
        assertEquals("", person.getName());
        assertEquals(Map.of("name", ""), person.getDirtyFields());
        person.setScore(5);
        person.setScore(null);
        assertNull(person.getScore());
        assertNull(store.get(Person.class, "1").getScore());
    }

    @Test
    public void unboundSetterNeitherRecordsNorPutsAndNullStoreKeepsBinding() throws Exception {
        person.setAge(3);
        assertEquals(3, person.getAge());
        assertTrue(person.getDirtyFields().isEmpty());
        assertNull(store.get(Person.class, "1"));
        person.initManagedObject(store);
        // A null store is expected to leave the earlier binding in place, so setAge(4) still puts.
        person.initManagedObject(null);
        person.setAge(4);
        assertSame(person, store.get(Person.class, "1"));
    }

    @Test
    public void setDirtyFieldDropsNullKeyOrValueAndResetClears() {
        person.setDirtyField(null, "x");
        // Null keys and null values are expected to be dropped; Map.of could not hold them anyway.
        person.setDirtyField("age", null);
        assertTrue(person.getDirtyFields().isEmpty());
        person.setDirtyField("age", 5);
        assertEquals(Map.of("age", 5), person.getDirtyFields());
        person.resetDirtyFields();
        assertTrue(person.getDirtyFields().isEmpty());
    }

    @Test
    public void changeReachesOtherBoundObjectWithSameId() {
        ManagedPerson other = managedPerson("1");
        person.initManagedObject(store);
        other.initManagedObject(store);
        person.setName("Ann");
        person.setAge(7);
        // The other object sees the change through its watcher on id "1", without any setter of
        // its own being called.
        assertEquals("Ann", other.getName());
        assertEquals(7, other.getAge());
    }

    @Test
    public void deletionUnbindsBoundObjects() throws Exception {
        ManagedPerson other = managedPerson("1");
        person.initManagedObject(store);
        other.initManagedObject(store);
        person.setName("Ann");
        // After the delete, neither object is expected to put or record again: the store stays
        // empty, other keeps "Ann", and person's dirty map still holds only the name set before.
        store.delete("1");
        person.setName("Bob");
        other.setAge(9);
        assertNull(store.get(Person.class, "1"));
        assertEquals("Ann", other.getName());
        assertEquals(Map.of("name", "Ann"), person.getDirtyFields());
    }

    static ManagedPerson managedPerson(String objectId) {
        ManagedPerson person = new ManagedPerson();
        person.setObjectId(objectId);
        return person;
    }
}
