/*
 * A test model whose four @Field properties get overridden accessors in the generated
 * ManagedPerson.
 */
package ohos.data.objectstore;

import ohos.data.objectstore.annotation.DataObjectModel;
import ohos.data.objectstore.annotation.Field;

@DataObjectModel
public class Person {
    public static final String KIND = "person";

    private String objectId;

    @Field
    private String name;

    @Field
    private int age;

    @Field
    private boolean active;

    /**
     * Boxed so it can hold null, which the tests use to check that null stays null here while a
     * null String is turned into "".
     */
    @Field
    private Integer score;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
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

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }
}
