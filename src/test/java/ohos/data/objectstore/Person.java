package ohos.data.objectstore;

import ohos.data.objectstore.annotation.DataObjectModel;
import ohos.data.objectstore.annotation.Field;

@DataObjectModel
public class Person {
    private String objectId;

    @Field
    private String name;

    @Field
    private int age;

    @Field
    private boolean active;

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
}
