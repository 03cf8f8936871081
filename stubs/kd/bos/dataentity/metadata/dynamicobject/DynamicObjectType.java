// Stand-in for the host platform: the type of a row (entity number, or entry key for entry rows).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

public class DynamicObjectType implements Serializable {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
