package com.welromex.functions.extfn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Base64BinaryValue;

/**
 * Support for the EXPath archive module, namespace http://expath.org/ns/archive, for archives in
 * ZIP format.
 */
public class EXPathArchive {

    /**
     * The functions of the archive module, as static methods called through the Java extension
     * binding: a function such as arch:extract-text is implemented by the method extractText.
     * An archive is passed and returned as an xs:base64Binary value; entries are identified by
     * their names within the archive. The content of a new entry may be a string (written in
     * UTF-8) or xs:base64Binary data.
     */
    public static class Archive {

        private static final String NAMESPACE = "http://expath.org/ns/archive";

        private static XPathException error(String code, String message) {
            XPathException e = new XPathException(message);
            e.setErrorCodeQName(new StructuredQName("arch", NAMESPACE, code));
            return e;
        }

        /**
         * Read all the entries of an archive, in archive order
         */
        private static Map<String, byte[]> read(Base64BinaryValue archive) throws XPathException {
            // A LinkedHashMap keeps entries in archive order, which write() and entries() rely on.
            // If a name occurs twice, the later content replaces the earlier but keeps the first
            // position.
            Map<String, byte[]> entries = new LinkedHashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive.getBinaryValue()))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // readAllBytes stops at the end of the current entry, not at the end of the
                    // whole stream.
                    entries.put(entry.getName(), zip.readAllBytes());
                }
            } catch (IOException e) {
                throw error("ArchiveReadError", "Cannot read archive: " + e.getMessage());
            }
            return entries;
        }

        private static Base64BinaryValue write(Map<String, byte[]> entries) throws XPathException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                    zip.putNextEntry(new ZipEntry(entry.getKey()));
                    zip.write(entry.getValue());
                    zip.closeEntry();
                }
            } catch (IOException e) {
                throw error("ArchiveWriteError", "Cannot write archive: " + e.getMessage());
            }
            return new Base64BinaryValue(out.toByteArray());
        }

        private static byte[] entryContent(Map<String, byte[]> entries, String name) throws XPathException {
            byte[] content = entries.get(name);
            if (content == null) {
                throw error("EntryNotFound", "No entry " + name + " in archive");
            }
            return content;
        }

        private static void addEntries(Map<String, byte[]> entries, String[] names, Item[] contents) throws XPathException {
            // Names and contents are paired by position, so the two sequences must have the same
            // length.
            if (names.length != contents.length) {
                throw error("NumberOfEntriesAndContentsDiffer",
                            names.length + " entry names but " + contents.length + " contents");
            }
            for (int i = 0; i < names.length; i++) {
                // Binary content is stored unchanged; any other item, string or not, is stored as
                // the UTF-8 bytes of its string value.
                entries.put(names[i], contents[i] instanceof Base64BinaryValue
                        ? ((Base64BinaryValue) contents[i]).getBinaryValue()
                        : contents[i].getStringValue().getBytes(Charset.forName("UTF-8")));
            }
        }

        public static String[] entries(Base64BinaryValue archive) throws XPathException {
            return read(archive).keySet().toArray(new String[0]);
        }

        public static String[] extractText(Base64BinaryValue archive, String[] names) throws XPathException {
            return extractText(archive, names, "UTF-8");
        }

        public static String[] extractText(Base64BinaryValue archive, String[] names, String encoding) throws XPathException {
            // The whole archive is read on every call, and the first missing name fails the call
            // before any text is returned.
            Map<String, byte[]> entries = read(archive);
            String[] out = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                out[i] = new String(entryContent(entries, names[i]), Charset.forName(encoding));
            }
            return out;
        }

        public static Base64BinaryValue[] extractBinary(Base64BinaryValue archive, String[] names) throws XPathException {
            Map<String, byte[]> entries = read(archive);
            Base64BinaryValue[] out = new Base64BinaryValue[names.length];
            for (int i = 0; i < names.length; i++) {
                out[i] = new Base64BinaryValue(entryContent(entries, names[i]));
            }
            return out;
        }

        /**
         * A name given twice keeps only its last content.
         */
        public static Base64BinaryValue create(String[] names, Item[] contents) throws XPathException {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            addEntries(entries, names, contents);
            return write(entries);
        }

        public static Base64BinaryValue update(Base64BinaryValue archive, String[] names, Item[] contents) throws XPathException {
            Map<String, byte[]> entries = read(archive);
            // Putting an existing name replaces its content in place; new names are appended after
            // the existing entries.
            addEntries(entries, names, contents);
            return write(entries);
        }

        public static Base64BinaryValue delete(Base64BinaryValue archive, String[] names) throws XPathException {
            Map<String, byte[]> entries = read(archive);
            for (String name : names) {
                // Looked up first so that an absent name raises EntryNotFound; a name listed twice
                // also fails, because the first pass has already removed it.
                entryContent(entries, name);
                entries.remove(name);
            }
            return write(entries);
        }
    }
}
