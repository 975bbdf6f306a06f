package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;
import org.junit.jupiter.api.Test;

class SendMailTest {

    /** With no username the mail is sent without logging in. */
    @Test
    void sendsWithoutAUsername() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread smtp = new Thread(() -> answer(server, new StringBuffer()));
            smtp.setDaemon(true);
            smtp.start();
            HashTrieMap options = new HashTrieMap();
            options.initialPut(new StringValue("smtp-server"), new StringValue("127.0.0.1"));
            options.initialPut(new StringValue("port"), new Int64Value(server.getLocalPort()));
            options.initialPut(new StringValue("from"), new StringValue("a@example.org"));
            options.initialPut(new StringValue("to"), new StringValue("b@example.org"));
            Sequence sent = new SendMail().call(new XPathContextMajor(new Controller(new Configuration())),
                    new Sequence[]{options, new StringValue("s"), new StringValue("hello")});
            assertEquals(BooleanValue.TRUE, sent);
        }
    }

    /** The html option sends a string body as HTML. */
    @Test
    void htmlOptionSendsTheBodyAsHtml() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            StringBuffer data = new StringBuffer();
            Thread smtp = new Thread(() -> answer(server, data));
            smtp.setDaemon(true);
            smtp.start();
            HashTrieMap options = new HashTrieMap();
            options.initialPut(new StringValue("smtp-server"), new StringValue("127.0.0.1"));
            options.initialPut(new StringValue("port"), new Int64Value(server.getLocalPort()));
            options.initialPut(new StringValue("from"), new StringValue("a@example.org"));
            options.initialPut(new StringValue("to"), new StringValue("b@example.org"));
            options.initialPut(new StringValue("html"), BooleanValue.TRUE);
            new SendMail().call(new XPathContextMajor(new Controller(new Configuration())),
                    new Sequence[]{options, new StringValue("s"), new StringValue("hello")});
            smtp.join();
            assertTrue(data.toString().contains("Content-Type: text/html"), data.toString());
        }
    }

    /** A local SMTP server for one message: it accepts every command, keeps the data and ends at QUIT. */
    private static void answer(ServerSocket server, StringBuffer data) {
        try (Socket s = server.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII)) {
            out.write("220 ready\r\n");
            out.flush();
            boolean inData = false;
            for (String line; (line = in.readLine()) != null; ) {
                if (inData) {
                    data.append(line).append('\n');
                    inData = !line.equals(".");
                    if (!inData) {
                        out.write("250 ok\r\n");
                    }
                } else if (line.startsWith("DATA")) {
                    inData = true;
                    out.write("354 go on\r\n");
                } else {
                    out.write(line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                }
                out.flush();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
