package com.velbetec.speechtrainer.unit;

import android.os.AsyncTask;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.network.HttpStatusException;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.velbetec.speechtrainer.unit.builders.ResourceLoader;
import com.velbetec.speechtrainer.unit.builders.UnitBuilder;
import com.velbetec.speechtrainer.unit.builders.UnitBuilderRegistry;
import com.velbetec.speechtrainer.unit.download.StringsDownloadTask;
import com.velbetec.speechtrainer.unit.download.UnitNamesDownloadTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lib.common.lms.client.LmsException;
import sdk.common.util.Logger;

/**
 * The units and their categories. Units metadata (Metadata/units.xml in the units folder, or the
 * same form from the server) is stored in the repository; each unit is built from its folder by
 * the builder of its type.
 */
public class UnitManager {

    public static final String METADATA_FILE = "Metadata/units.xml";
    private static final String TAG = "SP_ST UnitManager";

    private static UnitRepository repository;
    private static UnitManager instance;

    private final Map<Long, Unit> units = new LinkedHashMap<>();
    private final Map<Long, Category> categories = new LinkedHashMap<>();
    private final Map<Long, UnitProgress> progress = new HashMap<>();
    private Unit selectedUnit;
    private boolean loaded;

    /**
     * The manager reads the repository at its first use. The class-wide lock is held only to pick
     * the instance, never while the repository is read, so a start that sets the repository never
     * waits on a reader.
     */
    public static UnitManager getInstance() {
        UnitManager manager;
        synchronized (UnitManager.class) {
            if (instance == null) {
                instance = new UnitManager();
            }
            manager = instance;
        }
        manager.load();
        return manager;
    }

    private synchronized void load() {
        if (!loaded) {
            loaded = true;
            reload();
        }
    }

    /** The units are read from the repository again at the next getInstance. */
    public static synchronized void setRepository(UnitRepository unitRepository) {
        repository = unitRepository;
        instance = null;
    }

    /** The folder the units are kept in, one folder per unit id; it ends with a separator. */
    public static String getUnitsDirectory() {
        return TrainerApplication.getAppState().getFilesDirectory() + "units/";
    }

    /** Forgets the built units and reads the units from the repository again. */
    public synchronized void reset() {
        progress.clear();
        selectedUnit = null;
        reload();
    }

    private synchronized void reload() {
        units.clear();
        categories.clear();
        List<Unit> all = new ArrayList<>();
        if (repository != null) {
            Collections.addAll(all, repository.getAllUnits());
        }
        Collections.sort(all, new Comparator<Unit>() {
            @Override
            public int compare(Unit a, Unit b) {
                return a.sortOrder - b.sortOrder;
            }
        });
        List<Category> found = new ArrayList<>();
        for (Unit unit : all) {
            units.put(unit.id, unit);
            for (Category category : unit.categories) {
                if (!found.contains(category)) {
                    found.add(category);
                }
                found.get(found.indexOf(category)).getUnits().add(unit);
            }
        }
        Collections.sort(found, new Comparator<Category>() {
            @Override
            public int compare(Category a, Category b) {
                return a.getOrderIndex() - b.getOrderIndex();
            }
        });
        for (Category category : found) {
            categories.put(category.getId(), category);
        }
    }

    /**
     * Reads the units metadata at the address (file: or http:) and stores it in the repository
     * under its version, or under the version the metadata names when none is given.
     */
    public void pullMetadata(String metadataUrl, String metadataVersion)
            throws LmsException, SAXException, IOException {
        String xml;
        try {
            xml = ResourceLoader.load(URI.create(metadataUrl));
        } catch (HttpStatusException e) {
            throw new LmsException(e.getStatusCode(), e.getMessage());
        }
        Element root;
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            root = document.getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        Map<Long, Category> byId = new HashMap<>();
        NodeList categoryNodes = root.getElementsByTagName("Category");
        for (int i = 0; i < categoryNodes.getLength(); i++) {
            Element e = (Element) categoryNodes.item(i);
            Category category = new Category(Long.parseLong(e.getAttribute("id")));
            category.setTabName(e.getAttribute("tab"));
            category.setName(e.getAttribute("name"));
            category.setDescription(e.getAttribute("description"));
            category.setImageUrl(resolve(e.getAttribute("image")));
            category.setImageUrlV4(e.getAttribute("imageV4"));
            category.setImageUrlV4Small(e.getAttribute("imageV4Small"));
            category.setMinLevel(Integer.parseInt(e.getAttribute("minLevel")));
            category.setMaxLevel(Integer.parseInt(e.getAttribute("maxLevel")));
            category.setUnlockedUnits(Integer.parseInt(e.getAttribute("unlockedUnits")));
            category.setFreeUnitCount(Integer.parseInt(e.getAttribute("freeUnits")));
            category.setColor(e.getAttribute("color"));
            category.setOrderIndex(Integer.parseInt(e.getAttribute("order")));
            byId.put(category.getId(), category);
        }
        NodeList unitNodes = root.getElementsByTagName("Unit");
        Unit[] parsed = new Unit[unitNodes.getLength()];
        for (int i = 0; i < parsed.length; i++) {
            Element e = (Element) unitNodes.item(i);
            List<Category> unitCategories = new ArrayList<>();
            for (String id : e.getAttribute("categories").split(",")) {
                unitCategories.add(byId.get(Long.parseLong(id.trim())));
            }
            parsed[i] = new Unit(Long.parseLong(e.getAttribute("id")), e.getAttribute("name"),
                    resolve(e.getAttribute("image")), e.getAttribute("type"), e.getAttribute("level"),
                    Integer.parseInt(e.getAttribute("size")), Boolean.parseBoolean(e.getAttribute("free")),
                    Integer.parseInt(e.getAttribute("order")), resolve(e.getAttribute("strip")), unitCategories);
        }
        String version = metadataVersion != null ? metadataVersion : root.getAttribute("version");
        Logger.info(TAG, "Units metadata version %s from %s: %d units", version, metadataUrl, parsed.length);
        repository.replaceUnitsMetadata(version, parsed);
        reset();
    }

    /** An image named by its path in the units folder becomes a file address. */
    private static String resolve(String image) {
        return image.isEmpty() || image.contains("://") ? image
                : new File(getUnitsDirectory(), image).toURI().toString();
    }

    /** Takes the units metadata the LMS names for the account. */
    public void setUnits(String metadataUrl) throws LmsException, SAXException, IOException {
        pullMetadata(metadataUrl, null);
    }

    /** Takes the units metadata the LMS names for the account after a login. */
    public void loadUnits(String metadataUrl, String sessionId) throws LmsException, SAXException, IOException {
        Logger.debug(TAG, "Units metadata for session %s", sessionId);
        setUnits(metadataUrl);
    }

    /** Downloads the unit names in the language, then runs the callback. */
    public void loadUnits(String language, Runnable callback) {
        new UnitNamesDownloadTask(language, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Downloads the strings of a unit in the language, then runs the callback. */
    public void loadTranslation(long unitId, String language, Runnable callback) {
        new StringsDownloadTask(unitId, language, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public synchronized List<Category> getCategories() {
        return new ArrayList<>(categories.values());
    }

    /** The categories shown under a tab, such as "Pronounciation". */
    public synchronized List<Category> getCategories(String tabName) {
        List<Category> result = new ArrayList<>();
        for (Category category : categories.values()) {
            if (tabName.equals(category.getTabName())) {
                result.add(category);
            }
        }
        return result;
    }

    /** The categories a purchase of the category id opens. */
    public synchronized List<Category> getCategoriesById(long categoryId) {
        List<Category> result = new ArrayList<>();
        if (categories.containsKey(categoryId)) {
            result.add(categories.get(categoryId));
        }
        return result;
    }

    public synchronized Category getCategory(long categoryId) {
        return categories.get(categoryId);
    }

    public Category findCategory(long categoryId) {
        return getCategory(categoryId);
    }

    public List<Category> getSubCategories(long categoryId) {
        return getCategoriesById(categoryId);
    }

    public synchronized List<Unit> getUnits(Category category) {
        Category known = categories.get(category.getId());
        return known == null ? new ArrayList<Unit>() : known.getUnits();
    }

    public synchronized Unit getUnit(long unitId) {
        return units.get(unitId);
    }

    /** The review screen's name for getUnit. */
    public Unit findUnit(long unitId) {
        return getUnit(unitId);
    }

    /** The unit built from its folder, or null while it is not downloaded or can't be built. */
    public synchronized UnitProgress getUnitProgress(long unitId) {
        UnitProgress result = progress.get(unitId);
        Unit unit = units.get(unitId);
        if (result == null && unit != null && unit.isDownloaded()) {
            UnitBuilder builder = UnitBuilderRegistry.create(unit);
            if (builder == null) {
                Logger.warn(TAG, "No builder for unit %d of type %s", unitId, unit.type);
                return null;
            }
            try {
                result = builder.build();
                progress.put(unitId, result);
            } catch (Exception e) {
                Logger.error(TAG, "Unit %d could not be built", unitId, e);
            }
        }
        return result;
    }

    public synchronized void selectUnit(Unit unit) {
        selectedUnit = unit;
    }

    /** The id of the unit selected last, or null before any. */
    public synchronized String getCurrentLesson() {
        return selectedUnit == null ? null : String.valueOf(selectedUnit.id);
    }

    /** Builds the unit ahead of the screens that show it. */
    public void loadContent(Unit unit) {
        getUnitProgress(unit.id);
    }

    /** Downloads the unit's content from the server into its folder. */
    public void download(long unitId, Long categoryId, Object options) {
        Unit unit = getUnit(unitId);
        if (unit != null) {
            Logger.info(TAG, "Download of unit %d of category %s", unitId, categoryId);
            DownloaderService.download(unit);
        }
    }

    public boolean isDownloading(long unitId) {
        return DownloaderService.isDownloading(unitId);
    }

}
