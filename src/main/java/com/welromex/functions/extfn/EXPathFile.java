package com.welromex.functions.extfn;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

/**
 * The functions of the EXPath file module, namespace http://expath.org/ns/file, as static
 * methods called through the Java extension binding: a function such as file:read-text is
 * implemented by the method readText. Each path argument may be a native path or a file URI;
 * a relative path is taken relative to the current directory. Failures are reported with the
 * error codes of the module (file:not-found, file:is-dir, file:io-error, ...).
 */
public class EXPathFile {

    private static final String NAMESPACE = "http://expath.org/ns/file";

    /**
     * Get the parent directory of a path or file URI, as a native path ending with a separator.
     * This is the result of file:base-dir when given the static base URI.
     *
     * @param uriOrPath a native path or a file URI
     * @return the parent directory, or null if the argument is not a file path or has no parent
     */
    public static String _parent(String uriOrPath) {
        // A string with a colon that is neither a file URI nor an absolute native path, such as an
        // http base URI, gives null.
        if (uriOrPath.contains(":") && !uriOrPath.startsWith("file:") && !new File(uriOrPath).isAbsolute()) {
            return null;
        }
        Path parent;
        try {
            parent = toPath(uriOrPath).getParent();
        } catch (XPathException | IllegalArgumentException e) {
            return null;
        }
        return parent == null ? null : withSeparator(parent);
    }

    private static Path toPath(String path) throws XPathException {
        try {
            // Only strings starting with file: are read as URIs; anything else is a native path.
            // Relative paths resolve against the current directory, and . and .. segments are
            // removed.
            Path p = path.startsWith("file:") ? Paths.get(URI.create(path)) : Paths.get(path);
            return p.toAbsolutePath().normalize();
        } catch (RuntimeException e) {
            throw error("invalid-path", "Invalid path " + path + ": " + e.getMessage());
        }
    }

    private static String withSeparator(Path dir) {
        String s = dir.toString();
        // A root already ends with a separator, so "/" is not doubled.
        return s.endsWith(File.separator) ? s : s + File.separator;
    }

    private static XPathException error(String code, String message) {
        XPathException e = new XPathException(message);
        e.setErrorCodeQName(new StructuredQName("file", NAMESPACE, code));
        return e;
    }

    private static XPathException ioError(String path, IOException e) {
        return error("io-error", "I/O error on " + path + ": " + e.getMessage());
    }

    private static Path existing(String path) throws XPathException {
        Path p = toPath(path);
        if (!Files.exists(p)) {
            throw error("not-found", "File not found: " + path);
        }
        return p;
    }

    private static Path existingFile(String path) throws XPathException {
        Path p = existing(path);
        if (Files.isDirectory(p)) {
            throw error("is-dir", "Path is a directory: " + path);
        }
        return p;
    }

    private static Charset charset(String encoding) throws XPathException {
        try {
            return Charset.forName(encoding);
        } catch (RuntimeException e) {
            throw error("unknown-encoding", "Unknown encoding " + encoding);
        }
    }

    // File properties

    public static boolean exists(String path) throws XPathException {
        return Files.exists(toPath(path));
    }

    public static boolean isDir(String path) throws XPathException {
        return Files.isDirectory(toPath(path));
    }

    public static boolean isFile(String path) throws XPathException {
        return Files.isRegularFile(toPath(path));
    }

    public static long size(String file) throws XPathException {
        Path p = existing(file);
        try {
            // A directory reports size 0, not the size of its contents.
            return Files.isDirectory(p) ? 0 : Files.size(p);
        } catch (IOException e) {
            throw ioError(file, e);
        }
    }

    // Input and output

    public static String readText(String file) throws XPathException {
        return readText(file, "UTF-8");
    }

    public static String readText(String file, String encoding) throws XPathException {
        Path p = existingFile(file);
        try {
            return new String(Files.readAllBytes(p), charset(encoding));
        } catch (IOException e) {
            throw ioError(file, e);
        }
    }

    public static String[] readTextLines(String file) throws XPathException {
        return readTextLines(file, "UTF-8");
    }

    public static String[] readTextLines(String file, String encoding) throws XPathException {
        // \r\n is tried first so it counts as one break; the limit -1 keeps trailing empty
        // strings, so "a\nb\n" gives a, b and an empty last line.
        return readText(file, encoding).split("\r\n|\r|\n", -1);
    }

    public static void writeText(String file, String value) throws XPathException {
        write(file, value, "UTF-8", false);
    }

    public static void writeText(String file, String value, String encoding) throws XPathException {
        write(file, value, encoding, false);
    }

    public static void appendText(String file, String value) throws XPathException {
        write(file, value, "UTF-8", true);
    }

    public static void appendText(String file, String value, String encoding) throws XPathException {
        write(file, value, encoding, true);
    }

    private static void write(String file, String value, String encoding, boolean append) throws XPathException {
        Path p = toPath(file);
        // Checked in this order so a directory gives file:is-dir and a missing parent gives
        // file:no-dir before any I/O is tried.
        if (Files.isDirectory(p)) {
            throw error("is-dir", "Path is a directory: " + file);
        }
        if (p.getParent() != null && !Files.isDirectory(p.getParent())) {
            throw error("no-dir", "Parent directory does not exist: " + file);
        }
        try {
            // With TRUNCATE_EXISTING an existing file is replaced, with APPEND it is extended;
            // either way CREATE makes a missing file.
            Files.write(p, value.getBytes(charset(encoding)), StandardOpenOption.CREATE,
                        append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            throw ioError(file, e);
        }
    }

    // File and directory operations

    public static void copy(String source, String target) throws XPathException {
        Path from = existing(source);
        Path to = toPath(target);
        // If the target is an existing directory, the source is copied into it under its own name;
        // otherwise the target names the copy.
        if (Files.isDirectory(to)) {
            to = to.resolve(from.getFileName());
        }
        try (Stream<Path> walk = Files.walk(from)) {
            // Files.walk yields a directory before its contents, so directories exist before files
            // are copied into them. For a single file the relative path is empty and the
            // destination is the target.
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw ioError(source, e);
        }
    }

    public static void move(String source, String target) throws XPathException {
        Path from = existing(source);
        Path to = toPath(target);
        if (Files.isDirectory(to)) {
            to = to.resolve(from.getFileName());
        }
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw ioError(source, e);
        }
    }

    public static void createDir(String dir) throws XPathException {
        Path p = toPath(dir);
        if (Files.exists(p) && !Files.isDirectory(p)) {
            throw error("exists", "A file exists at " + dir);
        }
        try {
            // Missing parent directories are created too; an existing directory is not an error.
            Files.createDirectories(p);
        } catch (IOException e) {
            throw ioError(dir, e);
        }
    }

    public static void delete(String path) throws XPathException {
        delete(path, false);
    }

    public static void delete(String path, boolean recursive) throws XPathException {
        Path p = existing(path);
        try {
            if (recursive) {
                try (Stream<Path> walk = Files.walk(p)) {
                    // Reverse path order puts every path before its ancestors, so each directory
                    // is emptied before it is deleted.
                    for (Path f : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                        Files.delete(f);
                    }
                }
            } else {
                try {
                    Files.delete(p);
                } catch (java.nio.file.DirectoryNotEmptyException e) {
                    throw error("is-dir", "Directory is not empty: " + path);
                }
            }
        } catch (IOException e) {
            throw ioError(path, e);
        }
    }

    public static String[] list(String dir) throws XPathException {
        Path p = existing(dir);
        if (!Files.isDirectory(p)) {
            throw error("no-dir", "Not a directory: " + dir);
        }
        List<String> names = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(p)) {
            for (Path entry : entries) {
                // Names are relative and in directory-stream order; directories end with a
                // separator, which children() relies on.
                names.add(Files.isDirectory(entry)
                                  ? withSeparator(entry.getFileName())
                                  : entry.getFileName().toString());
            }
        } catch (IOException e) {
            throw ioError(dir, e);
        }
        return names.toArray(new String[0]);
    }

    public static String[] children(String dir) throws XPathException {
        Path p = toPath(dir);
        String[] names = list(dir);
        for (int i = 0; i < names.length; i++) {
            // Resolving drops the trailing separator, so it is added back for directories.
            names[i] = p.resolve(names[i]).toString() + (names[i].endsWith(File.separator) ? File.separator : "");
        }
        return names;
    }

    // Paths

    public static String name(String path) throws XPathException {
        Path name = toPath(path).getFileName();
        // A root has no file name, so it gives the empty string.
        return name == null ? "" : name.toString();
    }

    public static String parent(String path) throws XPathException {
        Path parent = toPath(path).getParent();
        return parent == null ? null : withSeparator(parent);
    }

    public static String pathToNative(String path) throws XPathException {
        Path p = existing(path);
        try {
            // toRealPath resolves symbolic links; checking existence first makes a missing path
            // file:not-found rather than file:io-error.
            return Files.isDirectory(p) ? withSeparator(p.toRealPath()) : p.toRealPath().toString();
        } catch (IOException e) {
            throw ioError(path, e);
        }
    }

    public static String pathToUri(String path) throws XPathException {
        return toPath(path).toUri().toString();
    }

    public static String resolvePath(String path) throws XPathException {
        Path p = toPath(path);
        // The path need not exist; only an existing directory gets a trailing separator.
        return Files.isDirectory(p) ? withSeparator(p) : p.toString();
    }

    // System properties

    public static String dirSeparator() {
        return File.separator;
    }

    public static String lineSeparator() {
        return System.lineSeparator();
    }

    public static String pathSeparator() {
        return File.pathSeparator;
    }

    public static String tempDir() {
        return withSeparator(Paths.get(System.getProperty("java.io.tmpdir")));
    }

    public static String currentDir() {
        return withSeparator(Paths.get("").toAbsolutePath());
    }
}
