package com.velbetec.speechtrainer;

import android.content.Context;

import com.velbetec.speechtrainer.unit.UnitManager;

import sdk.common.util.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files from the assets folder to storage and holds other file helpers
 *
 */
public class AssetsDataAccess {

    /**
     * The units folder copyLocalUnits installed into, so it runs once per folder and process.
     */
    private static String copiedTo;

    /**
     * Copies the welcome videos from the _assets folder_ to the welcome folder
     */
    public static void copyWelcomeVideos(Context context) {
        try {
            // Lists the assets root; only names starting with "welcome_video_" are copied, and
            // files that already exist are never overwritten.
            String[] files = context.getAssets().list("");
            // Plain string concatenation, so getFilesDirectory() must end with a separator; for
            // example, "/x/files/" gives "/x/files/welcome".
            File welcomeDir = new File(TrainerApplication.getAppState().getFilesDirectory() + "welcome");
            for (String file : files) {
                if(file.startsWith("welcome_video_")) {
                    File assetFile = new File(welcomeDir, file);
                    if(!assetFile.exists()) {
                        Logger.info("SP_ST AssetsDataAccess", "Assets file " + assetFile + " does not exists");
                        try {
                            AssetsDataAccess.copyAsset(context, file, assetFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copyAsset(Context context, String assets, File dest) throws IOException {
        // The parent folders and their .nomedia file are created before copying, and the copy goes
        // through a 1 KB buffer.
        dest.getParentFile().mkdirs();
        createNoMediaFile(dest.getParentFile());
        InputStream is = context.getAssets().open(assets);
        try {
            OutputStream os = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[1024];
                int l = 0;
                while((l=is.read(buffer))>0) {
                    os.write(buffer,0,l);
                }
                os.flush();
            } finally {
                os.close();
            }
        } catch (IOException e) {
            dest.delete();
            throw e;
        } finally {
            is.close();
        }
        Logger.log("SP_ST AssetsDataAccess", "Done copying assets file " + dest);
    }

    public static void createNoMediaFile(File dest) {
        File noMedia = new File(dest, ".nomedia");
        if(!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean extractStream(InputStream zipStream, String destinationFolder) {
        ZipExtractor zip = new ZipExtractor();
        boolean result = zip.extract(zipStream, destinationFolder);
        // .nomedia files are added even when extraction reports failure; the extractor's result is
        // returned unchanged.
        createNoMediaRecursive(new File(destinationFolder));
        return result;
    }

    /**
     * Deletes all files/subfiles/subdirectories inside a given path
     *
     * @param pathToDeleteFrom the pathToDeleteFrom from which we want to delete recursively
     * @return if cleaning succeeded or not
     */
    public static boolean deletePath(String pathToDeleteFrom) {
        Logger.log("SP_ST AssetsDataAccess", "Deleting "+ pathToDeleteFrom);
        File path = new File(pathToDeleteFrom);
        // Depth-first delete. Only the top-level delete result is returned, and a child left
        // behind makes its parent directory's delete fail.
        if (path.isDirectory()) {
            /*
             * Try to delete files from the sub directories, then directories recursively.
             */
            for (File f : path.listFiles()) {
                deletePath(f.getAbsolutePath());
            }

            /*
             * Try to delete the empty directory.
             */
            return path.delete();
        } else {
            return path.delete();
        }
    }

    public static boolean unzipArchive(String archivePath, String destinationPath,
                                       long chunkSize) throws IOException {

        ZipExtractor zip = new ZipExtractor();

        // chunkSize is passed through unchanged to the extractor.
        boolean result = zip.extract(archivePath, destinationPath, chunkSize);
        createNoMediaRecursive(new File(destinationPath));
        return result;
    }

    /**
     * Installs the local units from the assets zip, at most once per units folder and process
     *
     * @param context The application Context
     * @return true when this call installed them
     */
    public static boolean copyLocalUnits(Context context) {
        boolean copied = false;
        if (!UnitManager.getUnitsDirectory().equals(copiedTo)) {
            try {
                Logger.info("SP_ST AssetsDataAccess", "Copy local units from assets to card");
                copied = AssetsDataAccess.extractStream(context.getAssets().open("units/units2.zip"),
                        UnitManager.getUnitsDirectory());
                UnitManager.getInstance().pullMetadata(new File(UnitManager.getUnitsDirectory(),
                        UnitManager.METADATA_FILE).toURI().toString(), null);

            } catch (Exception e) {
                Logger.warn("SP_ST AssetsDataAccess", "Local units failure: could not open resource. Error: "+e.getMessage());
                e.printStackTrace();
                copied = false;
            }
            // Set even after a failure, so extraction is not retried within the same process.
            copiedTo = UnitManager.getUnitsDirectory();
        }
        return copied;
    }

    private static void createNoMediaRecursive(File file) {
        Logger.warn("SP_ST AssetsDataAccess", "createNoMediaRecursive, folder: " + file.getName());
        // setup 'nomedia' file so that the content folder is not indexed
        AssetsDataAccess.createNoMediaFile(file);

        // Only subdirectories are visited. listFiles returns null for a non-directory, and that
        // case is handled below.
        File[] subfolders = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File folder) {
                return folder.isDirectory();
            }

        });
        if ((subfolders != null) && (subfolders.length > 0)) {
            for (File sf : subfolders) {
                createNoMediaRecursive(sf);
            }
        }

    }

}
