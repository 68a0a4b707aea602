/*
 * Runs the demo with two ManagedContact objects bound to one ObjectStore under the same id.
 * Setters on the first are followed by prints of its dirty fields, the stored object and the
 * follower. Then the id is deleted and each object is changed again.
 */
package demo;

import ohos.data.objectstore.ObjectStore;

public class Main {
    public static void main(String[] args) throws Exception {
        ObjectStore store = new ObjectStore();
        ManagedContact contact = new ManagedContact();
        // Binding hands the store to the object; before this, setters neither record dirty fields
        // nor put, as ManagedObjectTest checks.
        contact.initManagedObject(store);
        // A second object with the same id, bound to the same store, follows the first one.
        ManagedContact follower = new ManagedContact();
        follower.initManagedObject(store);

        contact.setName("Ann");
        contact.setAge(34);
        contact.setFavorite(true);
        System.out.println("set:          " + contact);
        System.out.println("dirty fields: " + contact.getDirtyFields());
        System.out.println("stored:       " + store.get(Contact.class, contact.getObjectId()));
        System.out.println("follower:     " + follower);

        // delete removes the stored object, calls onDeleted on each watcher registered for the id
        // and then forgets those watchers.
        store.delete(contact.getObjectId());
        contact.setName("Bob");
        follower.setAge(40);
        System.out.println("after delete, both changed:");
        System.out.println("  contact:    " + contact);
        System.out.println("  follower:   " + follower);
        System.out.println("  stored:     " + store.get(Contact.class, contact.getObjectId()));
    }
}
