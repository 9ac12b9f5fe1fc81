package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.TrainerApplication;

import org.xml.sax.SAXException;

import java.io.IOException;

import lib.common.lms.client.LmsException;
import sdk.common.util.Logger;

/**
 * The units of the program, kept in the unit repository; their content lies in the units folder.
 */
public class UnitManager {

    private static final String TAG = "SP_ST UnitManager";

    private static UnitRepository repository;
    private static UnitManager instance;

    private String metadataUrl;

    public static synchronized UnitManager getInstance() {
        if (instance == null) {
            instance = new UnitManager();
        }
        return instance;
    }

    public static void setRepository(UnitRepository unitRepository) {
        repository = unitRepository;
    }

    /** The folder the units are kept in, one folder per unit; it ends with a separator. */
    public static String getUnitsDirectory() {
        return TrainerApplication.getStatsLogger().getFilesDirectory() + "units/";
    }

    /** Forgets where the account's units metadata lies. */
    public synchronized void reset() {
        metadataUrl = null;
    }

    /** Takes the address of the units metadata the LMS names for the account. */
    public synchronized void setUnits(String metadataUrl) throws LmsException, SAXException, IOException {
        Logger.info(TAG, "Units metadata at %s", metadataUrl);
        this.metadataUrl = metadataUrl;
    }

    public void loadUnits(String metadataUrl, String sessionId) throws LmsException, SAXException, IOException {
        setUnits(metadataUrl);
    }
}
