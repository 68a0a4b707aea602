package demo;

import ohos.data.objectstore.ObjectStore;

public class Main {
    public static void main(String[] args) throws Exception {
        ObjectStore store = new ObjectStore();
        ManagedContact contact = new ManagedContact();
        contact.initManagedObject(store);

        contact.setName("Ann");
        contact.setAge(34);
        contact.setFavorite(true);
        System.out.println("set:          " + contact);
        System.out.println("dirty fields: " + contact.getDirtyFields());
        System.out.println("stored:       " + store.get(Contact.class, contact.getObjectId()));
    }
}
