/*
 * Zips a folder into an archive and unzips an archive into a folder.
 */
package com.bytedance.zeus.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /**
     * Unzips zipPath into destDir. With withMetaInf false the META-INF entries are left out, as
     * they are of no use among class files.
     */
    public static void unZip(String zipPath, String destDir, boolean withMetaInf) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            Path root = new File(destDir).toPath().normalize();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root) || (!withMetaInf && entry.getName().startsWith("META-INF/"))) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Zips every file under srcDir into zipPath, named by its path relative to srcDir. */
    public static void zip(String srcDir, String zipPath) {
        Path root = new File(srcDir).toPath();
        try {
            Files.createDirectories(new File(zipPath).getAbsoluteFile().getParentFile().toPath());
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            try (OutputStream out = Files.newOutputStream(new File(zipPath).toPath()); ZipOutputStream zos = new ZipOutputStream(out)) {
                for (Path file : files) {
                    zos.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                    Files.copy(file, zos);
                    zos.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
