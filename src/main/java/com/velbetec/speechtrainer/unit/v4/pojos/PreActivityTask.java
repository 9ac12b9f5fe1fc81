package com.velbetec.speechtrainer.unit.v4.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A tile of the unit's menu: the task's file, its icon, and the task that must be done first.
 */
@Root(name = "Task")
public class PreActivityTask {

    @Attribute(name = "id")
    private int id;

    @Attribute(name = "xml")
    private String xmlDefinitionLocation;

    @Attribute(name = "icon")
    private String iconPath;

    @Attribute(name = "lockedBy", required = false)
    private Integer lockedByTaskId;

    public int getId() {
        return id;
    }

    public String getXmlDefinitionLocation() {
        return xmlDefinitionLocation;
    }

    public String getIconPath() {
        return iconPath;
    }

    public boolean hasLocker() {
        return lockedByTaskId != null;
    }

    public int getLockedByTaskId() {
        return lockedByTaskId;
    }
}
