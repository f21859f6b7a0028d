/*
 * Tests the program end to end. Before each test a local HTTP server starts on a free port and
 * plays the CMS. run then starts the program in a child JVM whose HTTP proxy settings name that
 * port, so its requests reach the server. Each test checks the printed text and the file
 * <flavor>/assets/cmsData.xml, and the server is stopped after every test.
 */
package com.almeDor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AlmeDorHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer cms;

    @Before
    public void startCms() throws Exception {
        // Plays the CMS: answers with the query it was sent, 404 to the identity "missing", and drops
        // the connection midway through the answer to "cut".
        cms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cms.createContext("/NEWCMS/getOptions.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            byte[] body = ("<options>" + query + "</options>").getBytes(StandardCharsets.UTF_8);
            // The query must carry more after the identity, as the program's
            // identity=<id>&cmsVersion=3.5.1 does.
            if (query.startsWith("identity=missing&")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (query.startsWith("identity=cut&")) {
                // A length of 0 selects chunked encoding, so throwing after the flush ends the
                // body with no final chunk and the client sees a cut-off answer.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body);
                exchange.getResponseBody().flush();
                throw new IllegalStateException("connection dropped");
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        cms.start();
    }

    @After
    public void stopCms() {
        cms.stop(0);
    }

    // Runs the program in its own JVM, as its users do, and returns what it printed.
    private String run(String... args) throws Exception {
        // Reuses the test's own java binary and class path so the child JVM finds the program's
        // classes.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + cms.getAddress().getPort(),
                "-cp", System.getProperty("java.class.path"), AlmeDorHelper.class.getName()));
        command.addAll(Arrays.asList(args));
        // Stderr is merged into the output, and reading it all before waitFor keeps the child from
        // blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    @Test
    public void writesEachIdsAnswerIntoItsOwnFlavor() throws Exception {
        File withOldFile = tmp.newFolder("first");
        // The 120 characters of old text are longer than any answer, so the equality check fails
        // if the file is overwritten without being truncated.
        Files.writeString(new File(tmp.newFolder("first", "assets"), "cmsData.xml").toPath(), "old ".repeat(30));
        String[][] runs = {{"app.one", withOldFile.getPath()}, {"app.two", tmp.newFolder("second").getPath()}};
        for (String[] args : runs) {
            String output = run(args);
            String expected = "<options>identity=" + args[0] + "&cmsVersion=3.5.1</options>";
            assertEquals(expected, Files.readString(Path.of(args[1], "assets", "cmsData.xml")));
            // For app.one the expected answer is 9 + 16 + 17 + 10 = 52 characters, all ASCII, so
            // the printed size equals its byte count.
            assertTrue(output, output.contains("USPESNO preuzet cmsData za " + args[0] + " Velicina: " + expected.length()));
        }
    }

    @Test
    public void failedOrCutOffRequestLeavesAnEmptyFile() throws Exception {
        File flavor = tmp.newFolder("flavor");
        for (String id : new String[] {"missing", "cut"}) {
            String output = run(id, flavor.getPath());
            File cmsData = new File(flavor, "assets/cmsData.xml");
            // Both a 404 and a cut-off body must still leave the file, but with nothing in it.
            assertTrue(cmsData.exists());
            assertEquals(0, cmsData.length());
            assertTrue(output, output.contains("NEUSPESNO preuzet cmsData za " + id));
        }
    }

    @Test
    public void writesNothingWithoutTheFlavorOrWithAnotherArgumentCount() throws Exception {
        File flavor = tmp.newFolder("flavor");
        assertEquals("", run("app.one", new File(tmp.getRoot(), "absent").getPath()));
        assertEquals("", run("app.one"));
        assertEquals("", run("app.one", flavor.getPath(), "extra"));
        // Only "flavor" may exist afterwards, so the run with the absent folder must not create
        // that folder.
        assertArrayEquals(new String[] {"flavor"}, tmp.getRoot().list());
        assertEquals(0, flavor.list().length);
    }
}
