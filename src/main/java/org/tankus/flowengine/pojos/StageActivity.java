package org.tankus.flowengine.pojos;

import org.simpleframework.xml.Attribute;

/**
 * The activity class a stage opens, by its full name.
 */
public class StageActivity {

    @Attribute
    private String className;

    public String getClassName() {
        return className;
    }
}
