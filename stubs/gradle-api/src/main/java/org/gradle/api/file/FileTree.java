/*
 * Stand-in for Gradle's FileTree: the files under a folder, optionally filtered by Ant-style
 * include patterns. matching(...) returns a new, filtered tree and leaves this one as it is.
 */
package org.gradle.api.file;

import org.gradle.api.Action;
import org.gradle.api.tasks.util.PatternFilterable;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class FileTree {
    private final File dir;
    private final List<String> includes;

    public FileTree(File dir, List<String> includes) {
        this.dir = dir;
        this.includes = includes;
    }

    public FileTree matching(Action<? super PatternFilterable> filterConfigAction) {
        List<String> patterns = new ArrayList<>(includes);
        filterConfigAction.execute(new PatternFilterable() {
            @Override
            public PatternFilterable include(String... more) {
                patterns.addAll(List.of(more));
                return this;
            }
        });
        return new FileTree(dir, patterns);
    }

    public Set<File> getFiles() {
        Set<File> files = new LinkedHashSet<>();
        if (!dir.isDirectory()) {
            return files;
        }
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            // No default excludes are applied here, unlike Gradle, which skips files such as those
            // under .git.
            walk.filter(Files::isRegularFile).sorted().forEach(path -> {
                if (matches(dir.toPath().relativize(path))) {
                    files.add(path.toFile());
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return files;
    }

    private boolean matches(Path relative) {
        if (includes.isEmpty()) {
            return true;
        }
        for (String include : includes) {
            // In Ant patterns a leading **/ also matches no folder at all.
            for (String glob : include.startsWith("**/") ? List.of(include, include.substring(3)) : List.of(include)) {
                PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
                if (matcher.matches(relative)) {
                    return true;
                }
            }
        }
        return false;
    }
}
