/*
 * Both public extract methods hand a stream to the private one, which writes each entry of the
 * archive under destDir through a buffer of chunkSize bytes. The stream variant uses 8192 bytes
 * and turns any IOException into a logged false. The path variant lets IOException through and
 * otherwise returns true. Files written before a failure stay on disk.
 */
package com.velbetec.speechtrainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import sdk.common.util.Logger;

/**
 * Extracts a zip archive into a folder, keeping the archive's folders.
 */
public class ZipExtractor {

    /** @return false when the archive could not be read or written out */
    public boolean extract(InputStream zip, String destDir) {
        try {
            extract(zip, destDir, 8192);
            return true;
        } catch (IOException e) {
            Logger.error("SP_ST ZipExtractor", "Could not extract into %s", destDir, e);
            return false;
        }
    }

    public boolean extract(String archivePath, String destDir, long chunkSize) throws IOException {
        try (InputStream in = new FileInputStream(archivePath)) {
            extract(in, destDir, chunkSize);
        }
        return true;
    }

    private void extract(InputStream zip, String destDir, long chunkSize) throws IOException {
        byte[] buffer = new byte[(int) chunkSize];
        try (ZipInputStream in = new ZipInputStream(zip)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File target = new File(destDir, entry.getName());
                String root = new File(destDir).getCanonicalPath();
                String path = target.getCanonicalPath();
                // An entry whose canonical path is neither destDir nor inside it, such as "../x",
                // stops the whole extraction.
                if (!path.equals(root) && !path.startsWith(root + File.separator)) {
                    throw new IOException("Entry " + entry.getName() + " lies outside " + destDir);
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // An archive may list a file without an entry for its folder, so the folders are
                // made here.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // Reads the current entry until read returns -1 at its end.
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
