/*
 * Command-line entry point that picks one of three jobs from the number of arguments: two export a
 * project, four import test results, and six import a requirements file and a test-case file. main
 * checks the flags and file paths, then calls one job method. Each job first runs setupConnection,
 * which prompts on standard input and stores a ConnectionManager in the shared static field. A job
 * goes on only when that field is non-null and reports a connection. Export and import then look
 * up the project id by name before moving data between local JSON files and the server.
 */
package cli;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

import logic.api.ConnectionManager;
import logic.api.ExportManager;
import logic.api.ImportManager;
import logic.api.TestDocumentType;
import logic.helpers.Constants;
import logic.helpers.GeneralHelper;
import logic.helpers.JsonHelper;

import org.json.simple.JSONObject;

public class SquashManager { //CLI
    /**
     * Shared by every job method. It stays null until setupConnection assigns it, which is why
     * each job checks for null before using it.
     */
    private static ConnectionManager connectionManager;

    /**
     * Defaults offered in the manual connection prompts; a blank answer to a prompt falls back to
     * the matching value.
     */
    private static final String USER_NAME = "admin";
    private static final String USER_PASSWORD = "admin";
    private static final String HOST_NAME = "localhost";
    private static final int PORT_NUMBER = 8080;

    /**
     * Inclusive bounds for a typed port, so 0 and 65535 are accepted and 65536 is rejected.
     */
    public static final int MAX_PORT_NUMBER = 65535;
    public static final int MIN_PORT_NUMBER = 0;

    /**
     * These counts also select the mode in main's switch: 6 for file import, 2 for export, 4 for
     * test-result import.
     */
    private static final int REQUIRED_IMPORT_ARGS_COUNT = 6;
    private static final int REQUIRED_EXPORT_ARGS_COUNT = 2;
    private static final int REQUIRED_IMPORT_TEST_RESULTS_ARGS_COUNT = 4;

    public static void main(String[] args) {
        /*
        args -- together 6
        args ex:
            0: "-p"
            1: "Test_project"
            2: "-r"
            3: requirements json file
            4: "-t"
            5: test cases json file
        */

        if (args.length != REQUIRED_IMPORT_ARGS_COUNT && args.length != REQUIRED_EXPORT_ARGS_COUNT && args.length != REQUIRED_IMPORT_TEST_RESULTS_ARGS_COUNT) {
            System.err.println("Wrong amount of arguments!\n");
            printHelp();
            return;
        }

        // The count check above guarantees that the checker for each mode can index its fixed
        // positions without going out of bounds. For example, '-p Demo -c results.json' has four
        // entries and goes to the test-result branch.
        switch(args.length) {
            case REQUIRED_EXPORT_ARGS_COUNT:
                if (!checkExportArguments(args)) {
                    System.err.println("Wrong argument!\n");
                    printHelp();
                    return;
                }

                exportFiles(args[1]);
                break;
            case REQUIRED_IMPORT_TEST_RESULTS_ARGS_COUNT:
                if (!checkImportTestResultsArguments(args)) {
                    System.err.println("Wrong argument!\n");
                    printHelp();
                    return;
                }

                // Only args[3] names a file here; args[1] is the project name.
                if (!checkFileExists(args[3])) {
                    System.out.println("File with test results doesn't exist!");
                    return;
                }

                importTestResults(args[1], args[3]);
                break;
            case REQUIRED_IMPORT_ARGS_COUNT:
                if (!checkImportArguments(args)) {
                    System.err.println("Wrong argument!\n");
                    printHelp();
                    return;
                }

                // Both files are checked before connecting, so a missing file ends the run without
                // any prompt or network call.
                boolean rqmFileExists = checkFileExists(args[3]);
                boolean tcFileExists = checkFileExists(args[5]);

                if (!rqmFileExists || !tcFileExists) {
                    System.out.println("At least one of the files doesn't exist!");
                    return;
                } else {
                    importFiles(args[1], args[3], args[5]);
                    break;
                }
            default:
                System.err.println("Wrong amount of arguments!\n");
                printHelp();
        }
    }

    /**
     * Only an answer starting with y or n, in either case, continues. An empty or any other answer
     * prints a message and returns without assigning connectionManager. 'y' uses the no-argument
     * ConnectionManager. 'n' asks for each field and keeps the default when a line is left blank.
     */
    private static void setupConnection() {
        Scanner in = new Scanner(System.in);
        System.out.print("Use default connection? [Y/n] ");
        String answer = in.nextLine();

        // The empty check must come first because charAt(0) on an empty string throws.
        if (answer.equals("") || (answer.toLowerCase().charAt(0) != 'y' && answer.toLowerCase().charAt(0) != 'n')) {
            System.out.println("Abandoning...");
            return;
        }

        boolean useDefaultConnection = answer.toLowerCase().charAt(0) == 'y';

        if (useDefaultConnection) {
            connectionManager = new ConnectionManager();
        } else {
            System.out.print("Login: (default: " + USER_NAME + ") ");
            String login = in.nextLine();
            if (login.equals("")) login = USER_NAME;

            System.out.print("Password: (default: " + USER_PASSWORD + ") ");
            String password = in.nextLine();
            if (password.equals("")) password = USER_PASSWORD;

            System.out.print("Host name: (default: " + HOST_NAME + ") ");
            String hostName = in.nextLine();
            if (hostName.equals("")) hostName = HOST_NAME;

            int port;
            System.out.print("Port number: (default: " + PORT_NUMBER + ") ");
            String portNumber = in.nextLine();

            // A typed port must parse as an int and lie in range. For example, '8081' is used as
            // typed, while '70000' or 'abc' prints a message and returns, so no manager is
            // created.
            if (!portNumber.equals("")) {
                try { // check if correct port number input
                    port = Integer.parseInt(portNumber);
                    if (port < MIN_PORT_NUMBER || port > MAX_PORT_NUMBER) {
                        System.out.println("Port '" + port + "' is not in valid range [" + MIN_PORT_NUMBER + " - " + MAX_PORT_NUMBER + "]!");
                        return;
                    }
                } catch(NumberFormatException e) {
                    System.err.println("Port number must be a number!");
                    return;
                }
            } else {
                port = PORT_NUMBER;
            }

            connectionManager = new ConnectionManager(login, password, hostName, port);
        }
    }

    /**
     * Output file names are derived from the project name before the connection prompt. The export
     * stops with a message if no project with that name is found.
     */
    private static void exportFiles(String projectName) {
        String rqmFileName = GeneralHelper.getExportFileName(projectName, TestDocumentType.Requirement);
        String tcFileName = GeneralHelper.getExportFileName(projectName, TestDocumentType.TestCase);

        /* -----CONNECTION----- */
        setupConnection();
        try {
            // isConnected can throw, so the null check and the connection check share one try. A
            // thrown error prints its stack trace and ends the job.
            if (connectionManager == null || !connectionManager.isConnected()) {
                System.err.println("Cannot connect to Squash-TM!");
                return;
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
            return;
        }

        /* ---EXPORT--- */
        ExportManager exportManager = new ExportManager(connectionManager);
        String projectId = GeneralHelper.getProjectIdByName(connectionManager, projectName);

        if (projectId == null) {
            System.out.println("Cannot found project '" + projectName + "'!");
            return;
        }

        // Requirements are exported before test cases, each to its own file named above.
        exportManager.exportJson(TestDocumentType.Requirement, rqmFileName, projectId);
        exportManager.exportJson(TestDocumentType.TestCase, tcFileName, projectId);
    }

    private static void printHelp() {
        System.out.println("Usage:");
        System.out.println("import: squash-plugin [-p project-name] [-r rqm-json-file] [-t tc-json-file]");
        System.out.println("export: squash-plugin [-e project-name]");
        System.out.println("import campaign: squash-plugin [-p project-name] [-c result-json-file]");
    }

    /**
     * Returns false both for a missing path and for a directory.
     */
    private static boolean checkFileExists(String fileName) {
        File file = new File(fileName);
        return file.exists() && !file.isDirectory();
    }

    /**
     * Only the flag positions are compared; the values between them are taken as given.
     */
    private static boolean checkImportArguments(String[] args) {
        return args[0].equals("-p") && args[2].equals("-r") && args[4].equals("-t");
    }

    private static boolean checkExportArguments(String[] args) {
        return args[0].equals("-e");
    }

    private static boolean checkImportTestResultsArguments(String[] args) {
        return args[0].equals("-p") && args[2].equals("-c");
    }

    /**
     * initTestManager runs first with the project and result file, and then writeResults is called
     * on the connection manager's testManager field.
     */
    private static void importTestResults(String project, String resultFile) {
        /* -----CONNECTION----- */
        setupConnection();
        try {
            if (connectionManager == null || !connectionManager.isConnected()) {
                System.err.println("Cannot connect to Squash-TM!");
                return;
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
            return;
        }

        connectionManager.initTestManager(project, resultFile);
        connectionManager.testManager.writeResults();
    }

    private static void importFiles(String project, String rqmFile, String tcFile) {
        /* -----CONNECTION----- */
        setupConnection();
        try {
            if (connectionManager == null || !connectionManager.isConnected()) {
                System.err.println("Cannot connect to Squash-TM!");
                return;
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
            return;
        }

        /* ---IMPORT--- */
        ImportManager importManager = new ImportManager(connectionManager);
        String projectId = GeneralHelper.getProjectIdByName(connectionManager, project);

        // if project not exist -> create new one
        if (projectId == null) {
            System.out.println("Cannot found project '" + project + "', creating one...");
            JsonHelper jsonHelper = new JsonHelper();
            JSONObject body =  jsonHelper.getProjectBody(project, "", "");
            String response = connectionManager.sendPostRequest(body.toString(), Constants.PROJECT_ENDPOINT);
            projectId = GeneralHelper.getIdFromBody(response);
        }

        // delete all folders first
        importManager.deleteAllFoldersFromProject(TestDocumentType.Requirement, projectId);
        importManager.deleteAllFoldersFromProject(TestDocumentType.TestCase, projectId);

        // import new folders
        importManager.importJson(rqmFile, projectId, TestDocumentType.Requirement);
        importManager.importJson(tcFile, projectId, TestDocumentType.TestCase);
    }
}
