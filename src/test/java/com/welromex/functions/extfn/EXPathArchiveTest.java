package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welromex.functions.extfn.EXPathArchive.Archive;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class EXPathArchiveTest {

    @Test
    void createsAndReadsAZipArchive() throws Exception {
        // Names pair with contents by position. A string is stored as text and binary as bytes.
        Base64BinaryValue zip = Archive.create(new String[]{"a.txt", "b.bin"},
                new Item[]{StringValue.makeStringValue("hello"), new Base64BinaryValue(new byte[]{1, 2})});
        assertArrayEquals(new String[]{"a.txt", "b.bin"}, Archive.entries(zip));
        // One string is returned for each name asked for.
        assertArrayEquals(new String[]{"hello"}, Archive.extractText(zip, new String[]{"a.txt"}));
        assertArrayEquals(new byte[]{1, 2}, Archive.extractBinary(zip, new String[]{"b.bin"})[0].getBinaryValue());
    }

    @Test
    void updatesAndDeletesEntries() throws Exception {
        Base64BinaryValue zip = Archive.create(new String[]{"a", "b"},
                new Item[]{StringValue.makeStringValue("1"), StringValue.makeStringValue("2")});
        // This replaces a and adds c. After b is deleted, the entries read a, c.
        zip = Archive.update(zip, new String[]{"a", "c"},
                new Item[]{StringValue.makeStringValue("new"), StringValue.makeStringValue("3")});
        zip = Archive.delete(zip, new String[]{"b"});
        assertArrayEquals(new String[]{"a", "c"}, Archive.entries(zip));
        assertArrayEquals(new String[]{"new"}, Archive.extractText(zip, new String[]{"a"}));
        // The lambda below needs an effectively final copy.
        Base64BinaryValue z = zip;
        // Deleting a name that is no longer present is an error, not a no-op.
        XPathException e = assertThrows(XPathException.class, () -> Archive.delete(z, new String[]{"b"}));
        assertEquals("EntryNotFound", e.getErrorCodeLocalPart());
        // One name with no content is refused.
        e = assertThrows(XPathException.class, () -> Archive.create(new String[]{"a"}, new Item[0]));
        assertEquals("NumberOfEntriesAndContentsDiffer", e.getErrorCodeLocalPart());
    }
}
