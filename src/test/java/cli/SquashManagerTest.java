/*
 * Runs the command-line program in-process through main.Main, feeding its prompts from a string
 * and capturing all it prints, against a StubServer started on a free port before each test and
 * stopped after it. Each test gets a fresh temporary folder with the requirement and test-case
 * JSON that the import runs read. The stub keeps what earlier runs of the same test posted, so a
 * test can import, then export or import again, and check the stored items through stub.all.
 * Before every run the static connection and the scene instances are cleared, so nothing carries
 * over from an earlier run.
 */
package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gui.scenes.ExportScene;
import gui.scenes.ImportScene;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import logic.api.TestDocumentType;
import logic.helpers.GeneralHelper;

import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import server.StubServer;

/**
 * Runs the command line through main.Main against the server stand-in on a free port.
 */
class SquashManagerTest {
    /**
     * One requirement suite holding one requirement and a nested suite with one more. An import
     * must build two folders, the second under the first, and the export test expects this same
     * JSON back.
     */
    private static final String RQM = "[{\"rqs\": {\"name\": \"Login\", \"prefix\": \"RQS1\", \"description\": \"Signing in\","
            + " \"rqmList\": [{\"rqm\": {\"name\": \"Password check\", \"prefix\": \"RQM.1\", \"description\": \"Refused\","
            + " \"criticality\": \"major\", \"category\": \"security\"}}],"
            + " \"rqsList\": [{\"rqs\": {\"name\": \"Logout\", \"prefix\": \"RQS2\", \"description\": \"Signing out\","
            + " \"rqmList\": [{\"rqm\": {\"name\": \"Session end\", \"prefix\": \"RQM.2\", \"description\": \"Ends\","
            + " \"criticality\": \"minor\", \"category\": \"functional\"}}]}}]}}]";
    /**
     * One test suite with one test case, one step and one verified requirement. The import test
     * expects the "2" to be stored as the server id of the second requirement, Session end. The
     * export test expects "2" back in the file, so the client converts it both ways.
     */
    private static final String TC = "[{\"ts\": {\"name\": \"Login tests\", \"prefix\": \"TS1\", \"description\": \"Checks\","
            + " \"tcList\": [{\"tc\": {\"name\": \"Wrong password\", \"prefix\": \"TC.1\", \"description\": \"Refused\","
            + " \"prerequisite\": \"An account\", \"importance\": \"high\", \"nature\": \"functional\", \"type\": \"regression\","
            + " \"steps\": [{\"action\": \"Enter it\", \"expected_result\": \"Refused\"}],"
            + " \"verified_requirements\": [{\"id\": \"2\"}]}}]}}]";

    /**
     * A new folder for each test, so overwriting rqm.json in one test leaves the others unchanged.
     */
    @TempDir
    Path dir;
    private StubServer stub;
    private String connection;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and stub.port() then reports it for the prompt
        // answers.
        stub = new StubServer(0);
        stub.start();
        // Answers to the connection prompt. "n" refuses the default connection, and the three
        // empty lines answer username, password and host; the last answer in
        // connectionPromptRefusesBadAnswers fills the first two with admin and wrong. The last
        // line is the stub's port.
        connection = "n\n\n\n\n" + stub.port() + "\n";
        Files.writeString(dir.resolve("rqm.json"), RQM);
        Files.writeString(dir.resolve("tc.json"), TC);
    }

    @AfterEach
    void stopServer() {
        stub.stop();
    }

    private String run(String input, String... args) throws Exception {
        // connectionManager is static, so without setting it to null here a run would start with
        // whatever connection the previous run left.
        var field = SquashManager.class.getDeclaredField("connectionManager");
        field.setAccessible(true);
        field.set(null, null);
        // The window tests may run first in this JVM: their scenes would take the progress lines.
        ImportScene.instance = null;
        ExportScene.instance = null;
        // The real streams are kept so the finally block can restore them even when main throws;
        // otherwise later tests would read from and print into this run's buffers.
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush puts text printed just before main returns or throws into bytes at once.
        // System.err shares the buffer, and so do the stub's request log lines, because its
        // handler prints to System.out while the run is going on.
        // connectionPromptRefusesBadAnswers relies on this.
        PrintStream print = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        System.setOut(print);
        System.setErr(print);
        try {
            main.Main.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private String importFiles(String project) throws Exception {
        // Imports both temporary files into the given project, answering the connection prompt
        // with the stub's address.
        return run(connection, "-p", project, "-r", dir.resolve("rqm.json").toString(), "-t", dir.resolve("tc.json").toString());
    }

    @Test
    void rejectsWrongArgumentsWithoutConnecting() throws Exception {
        // No arguments and three arguments both fail the count check. The two-argument and
        // six-argument cases pass the count but fail on the unknown flag -x.
        for (String[] args : new String[][] {{}, {"-e", "a", "b"}}) {
            // Stdin is empty here, so a run that reached the connection prompt would have nothing
            // to read.
            String out = run("", args);
            assertTrue(out.contains("Wrong amount of arguments!") && out.contains("Usage:"), out);
        }
        for (String[] args : new String[][] {{"-x", "Demo"}, {"-p", "Demo", "-x", "a.json", "-t", "b.json"}}) {
            String out = run("", args);
            assertTrue(out.contains("Wrong argument!") && out.contains("squash-plugin [-e project-name]"), out);
        }
        String out = run("", "-p", "Demo", "-r", "missing.json", "-t", "missing2.json");
        assertTrue(out.contains("At least one of the files doesn't exist!"), out);
        // out accumulates both runs, so the check below covers them both: missing files are
        // reported before any connection is asked for.
        out += run("", "-p", "Demo", "-c", "missing.json");
        assertTrue(out.contains("File with test results doesn't exist!"), out);
        assertFalse(out.contains("Use default connection?"), out);
    }

    @Test
    void connectionPromptRefusesBadAnswers() throws Exception {
        // Each answer goes with the message at the same index. An empty answer and "maybe"
        // abandon, 70000 is over the port range and 80a is not a number. The wrong password makes
        // the stub redirect to its login page, which shows in the output as the stub's own log
        // line for that request.
        String[] answers = {"\n", "maybe\n", "n\n\n\n\n70000\n", "n\n\n\n\n80a\n", "n\nadmin\nwrong\n\n" + stub.port() + "\n"};
        String[] messages = {"Abandoning...", "Abandoning...", "Port '70000' is not in valid range", "Port number must be a number!",
            "GET /squash/login 200"};
        for (int i = 0; i < answers.length; i++) {
            String out = run(answers[i], "-e", "Demo");
            assertTrue(out.contains(messages[i]) && out.contains("Cannot connect to Squash-TM!"), out);
            // No project request reached the stub after any of the failed connections.
            assertFalse(out.contains("/projects"), out);
        }
    }

    @Test
    void importsRequirementsAndTestCases() throws Exception {
        // Imported twice into the same project: the second run must delete the first run's folders
        // rather than add a second copy.
        importFiles("Demo");
        String out = importFiles("Demo");

        assertTrue(out.contains("Deleting requirement folder 'RQS1 - Login'.") && out.contains("Deleting test case folder 'TS1 - Login tests'."), out);
        // Demo was created once and then reused. Two folders remain, and the nested Logout folder
        // names the Login folder as its parent.
        assertEquals(1, stub.all("project").size());
        List<Map<String, Object>> folders = stub.all("requirement-folder");
        assertEquals(2, folders.size());
        assertEquals("RQS2 - Logout", folders.get(1).get("name"));
        assertEquals(folders.get(0).get("id").toString(), ((Map<?, ?>) folders.get(1).get("parent")).get("id").toString());
        // Index 1 is Session end: the stub keeps insertion order, and the test expects the first
        // import's requirements to have gone with their folders.
        Map<String, Object> sessionEnd = stub.all("requirement").get(1);
        Map<String, Object> testCase = stub.all("test-case").get(0);
        assertEquals("TC.1", testCase.get("reference"));
        assertEquals("Enter it", ((Map<?, ?>) ((List<?>) testCase.get("steps")).get(0)).get("action"));
        assertEquals(sessionEnd.get("id").toString(), ((Map<?, ?>) ((List<?>) testCase.get("verified_requirements")).get(0)).get("id").toString());
    }

    @Test
    void exportsWhatTheServerHolds() throws Exception {
        importFiles("Demo");
        // The export files are written at the paths getExportFileName gives. They are deleted in
        // finally, so they do not remain after a failed assertion.
        Path rqmFile = Path.of(GeneralHelper.getExportFileName("Demo", TestDocumentType.Requirement));
        Path tcFile = Path.of(GeneralHelper.getExportFileName("Demo", TestDocumentType.TestCase));
        JSONParser parser = new JSONParser();
        try {
            run(connection, "-e", "Demo");
            // json-simple parses objects into maps and arrays into lists, so key order does not
            // matter here but array order does.
            assertEquals(parser.parse(RQM), parser.parse(new FileReader(rqmFile.toFile())));
            assertEquals(parser.parse(TC), parser.parse(new FileReader(tcFile.toFile())));
        } finally {
            Files.deleteIfExists(rqmFile);
            Files.deleteIfExists(tcFile);
        }
        // Exporting a project the server does not hold is refused with a message.
        assertTrue(run(connection, "-e", "Nope").contains("Cannot found project 'Nope'!"));

        // A suite without a description still exports its content, and the test cases after it.
        Files.writeString(dir.resolve("rqm.json"), RQM.replace("\"description\": \"Signing in\",", ""));
        // Bare is a new project, so the Demo folders do not mix into this export. The requirement
        // file is only searched for the nested requirement, which shows that the export went past
        // the suite with no description.
        importFiles("Bare");
        rqmFile = Path.of(GeneralHelper.getExportFileName("Bare", TestDocumentType.Requirement));
        tcFile = Path.of(GeneralHelper.getExportFileName("Bare", TestDocumentType.TestCase));
        try {
            run(connection, "-e", "Bare");
            assertTrue(Files.readString(rqmFile).contains("Session end"));
            assertEquals(parser.parse(TC), parser.parse(new FileReader(tcFile.toFile())));
        } finally {
            Files.deleteIfExists(rqmFile);
            Files.deleteIfExists(tcFile);
        }
    }

    @Test
    void importsTestResults() throws Exception {
        // Results are matched to test cases already on the server, so TC.1 is imported first.
        importFiles("Demo");
        Path results = dir.resolve("results.json");
        // Empty campaign and iteration names make the program pick its own: a dated campaign name
        // with reference 01 and an iteration name starting with Iteration_. TC.9 has no test case,
        // so only one execution is made, and lower-case "passed" is stored as PASSED.
        Files.writeString(results, "{\"campaign\": \"\", \"iteration\": \"\", \"results\": [{\"id\": \"TC.1\", \"result\": \"passed\"},"
                + " {\"id\": \"TC.9\", \"result\": \"failed\"}]}");
        String out = run(connection, "-p", "Demo", "-c", results.toString());

        assertTrue(out.contains("Cannot find TC for test: TC.9"), out);
        Map<String, Object> campaign = stub.all("campaign").get(0);
        assertEquals("Campaign_" + GeneralHelper.getCurrentDay(), campaign.get("name"));
        assertEquals("01", campaign.get("reference"));
        assertTrue(stub.all("iteration").get(0).get("name").toString().startsWith("Iteration_"));
        assertEquals(1, stub.all("execution").size());
        assertEquals("PASSED", stub.all("execution").get(0).get("execution_status"));

        // A second run with named campaign and iteration adds new ones at index 1 instead of
        // reusing the first, and "failure" becomes FAILURE.
        Files.writeString(results, "{\"campaign\": \"Sprint\", \"iteration\": \"Run\", \"results\": [{\"id\": \"TC.1\", \"result\": \"failure\"}]}");
        run(connection, "-p", "Demo", "-c", results.toString());
        assertEquals("Sprint", stub.all("campaign").get(1).get("name"));
        assertEquals("Run", stub.all("iteration").get(1).get("name"));
        assertEquals("FAILURE", stub.all("execution").get(1).get("execution_status"));
    }
}
