/*
 * A demo data model with three @Field properties that have plain getters and setters; the
 * @DataObjectModel mark on the class is what the processor uses to generate a Managed subclass.
 */
package demo;

import ohos.data.objectstore.annotation.DataObjectModel;
import ohos.data.objectstore.annotation.Field;

@DataObjectModel
public class Contact {
    /**
     * The id is fixed and this class has no setter for it, so any two Contacts read the same id
     * and the store keeps them under one entry.
     */
    private String objectId = "contact-1";

    @Field
    private String name;

    @Field
    private int age;

    @Field
    private boolean favorite;

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public String toString() {
        return "Contact[" + objectId + ", name=" + name + ", age=" + age + ", favorite=" + favorite + "]";
    }
}
