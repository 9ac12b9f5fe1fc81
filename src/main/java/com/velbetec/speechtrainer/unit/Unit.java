package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import sdk.core.server.config.ServerConfig;

/**
 * The metadata of one unit, as the units metadata and the repository hold it. Its content lives in
 * the folder named by its id under UnitManager.getUnitsDirectory().
 */
public class Unit implements Serializable {

    public final long id;
    public final String name;
    public final String imageUrl;
    public final String type;
    public final String level;
    public final int unitSize;
    public final boolean free;
    public final int sortOrder;
    public final String stripImageUrl;
    public final List<Category> categories;
    /** Where the unit's content is downloaded from. */
    public final String url;
    /** The units metadata file this unit is described in. */
    public final String metadataPath;

    public Unit(long id, String name, String imageUrl, String type, String level, int unitSize,
                boolean free, int sortOrder, String stripImageUrl, List<Category> categories) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.type = type;
        this.level = level;
        this.unitSize = unitSize;
        this.free = free;
        this.sortOrder = sortOrder;
        this.stripImageUrl = stripImageUrl;
        this.categories = categories;
        this.url = ServerConfig.getActive().getBaseUrl() + "/services/units/" + id;
        this.metadataPath = UnitManager.getUnitsDirectory() + UnitManager.METADATA_FILE;
    }

    /** The unit's folder, ending with a separator. */
    public String getBasePath() {
        return UnitManager.getUnitsDirectory() + id + "/";
    }

    /** The content is there once the unit's folder holds its files. */
    public boolean isDownloaded() {
        String[] files = new File(getBasePath()).list();
        return files != null && (files.length > 1 || files.length == 1 && !files[0].equals(".nomedia"));
    }

    /** Free units are open to everyone; the others need the category bought. */
    public boolean isAvailable() {
        return free;
    }

    /** Whether the user finished the unit, as the progress tracker has it. */
    public boolean isCompleted() {
        return TrainerApplication.getProgressTracker().isCompleted(this);
    }

    /** Sounds units are practised without a score; the others are scored. */
    public boolean isScored() {
        return !"Pronounciation".equals(type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Unit && ((Unit) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) id;
    }
}
