package com.welromex.serialize;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.value.Base64BinaryValue;
import org.junit.jupiter.api.Test;

class Base64BinaryEmitterTest {

    @Test
    void writesTheOctetsOfABinaryItem() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64BinaryEmitter emitter = new Base64BinaryEmitter();
        emitter.setStreamResult(new StreamResult(out));
        emitter.append(new Base64BinaryValue(new byte[]{0, 1, (byte) 0xff}), null, 0);
        emitter.close();
        assertArrayEquals(new byte[]{0, 1, (byte) 0xff}, out.toByteArray());
    }
}
