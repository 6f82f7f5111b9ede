/*
 * Replacement for the APK expansion support library, which no registry serves: serves the stored
 * (uncompressed) entries of an expansion zip as descriptors on the zip at the entry's data offset.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;

public class ZipResourceFile {

    private final File file;

    ZipResourceFile(File file) {
        this.file = file;
    }

    /**
     * Null when the entry is missing or compressed, as a compressed entry can't be read in place.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        // The library indexes the zip once, when constructed, and throws there; this stub reopens
        // it per lookup, giving null on failure.
        try (ZipFile zip = ZipFile.builder().setFile(file).get()) {
            ZipArchiveEntry entry = zip.getEntry(assetPath);
            if (entry == null || entry.getMethod() != ZipEntry.STORED) {
                return null;
            }
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(descriptor, entry.getDataOffset(), entry.getSize());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
