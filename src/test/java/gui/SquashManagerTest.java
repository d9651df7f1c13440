/*
 * Starts the JavaFX application once for the whole class on its own thread and drives its buttons
 * and fields on the FX application thread. It checks the window state, the alerts and what reached
 * a StubServer that every test shares. Reads and writes of controls go through call, which runs
 * them on the FX thread and waits. Buttons whose handler may show a modal alert are fired through
 * click instead, and closeAlert then finds and closes that alert. Each test starts disconnected,
 * but projects made on the stub stay, so each test uses its own project name.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gui.scenes.ConnectScene;
import gui.scenes.CreateProjectScene;
import gui.scenes.ExportScene;
import gui.scenes.ImportScene;
import gui.scenes.MainScene;

import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import logic.api.ConnectionManager;
import logic.api.TestDocumentType;
import logic.helpers.GeneralHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import server.StubServer;

/**
 * Drives the real window (under Xvfb) against the server stand-in on a free port.
 */
class SquashManagerTest {
    /**
     * One stub for the whole class, so projects from earlier tests remain on it.
     */
    private static StubServer stub;

    @BeforeAll
    static void startWindow() throws Exception {
        stub = new StubServer(0);
        stub.start();
        // Application.launch blocks until the application exits, so it runs on a thread of its
        // own.
        new Thread(() -> Application.launch(SquashManager.class)).start();
        // Platform.runLater, which call and waitFor use, throws until the toolkit has started.
        // This first wait therefore polls the static field directly, for up to 100 × 100 ms.
        for (int i = 0; i < 100 && MainScene.instance == null; i++) {
            Thread.sleep(100);
        }
        waitFor(() -> SceneManager.mainWindow.isShowing());
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    @BeforeEach
    void disconnect() throws Exception {
        // Connect and disconnect share one button, so its label tells which state the last test
        // left. Firing it while it reads Disconnect disconnects.
        if (call(() -> MainScene.instance.connectButt.getText().equals("Disconnect"))) {
            call(() -> { MainScene.instance.connectButt.fire(); return null; });
        }
    }

    private static <T> T call(Callable<T> task) throws Exception {
        // The task runs on the FX thread, and get waits at most 10 seconds, rethrowing the task's
        // failure wrapped. A handler that opens an alert with showAndWait does not return until
        // the alert is closed, so firing such a button through call would time out.
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(10, TimeUnit.SECONDS);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition on the FX thread up to 100 times with 100 ms between tries, about
        // ten seconds, then fails the test.
        for (int i = 0; i < 100; i++) {
            if (call(condition)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out");
    }

    /**
     * Clicks the button without waiting, since its handler may wait on an alert.
     */
    private static void click(Button button) {
        Platform.runLater(button::fire);
    }

    /**
     * Waits for an alert, closes it and returns its title and header.
     */
    private static String closeAlert() throws Exception {
        // A one-element array lets the lambda hand the text out. An alert's stage has a DialogPane
        // as its root, which tells it apart from the application's own windows. The text is
        // "title: header content", as the startsWith check on "No json: ..." below relies on.
        // Firing OK lets the waiting handler go on.
        String[] text = new String[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Stage && window.getScene().getRoot() instanceof DialogPane) {
                    DialogPane pane = (DialogPane) window.getScene().getRoot();
                    text[0] = ((Stage) window).getTitle() + ": " + pane.getHeaderText() + " " + pane.getContentText();
                    ((Button) pane.lookupButton(ButtonType.OK)).fire();
                    return true;
                }
            }
            return false;
        });
        return text[0];
    }

    private static void submitConnection(String password, String port) throws Exception {
        // The fields are filled on the FX thread and waited for, but the submit is a click,
        // because a refused connection shows an alert.
        call(() -> {
            ConnectScene.instance.usernameField.setText("admin");
            ConnectScene.instance.passwordField.setText(password);
            ConnectScene.instance.hostnameField.setText("localhost");
            ConnectScene.instance.portNumberField.setText(port);
            return null;
        });
        click(ConnectScene.instance.connectButt);
    }

    private static void openWindow(Button button) throws Exception {
        // Waits for the handler, so whatever it opens is in place before the next step reads it.
        // Used only for buttons whose handler shows no alert in these tests.
        call(() -> { button.fire(); return null; });
    }

    private static void connect() throws Exception {
        // The connection completes after click has returned, so the label is polled.
        openWindow(MainScene.instance.connectButt);
        submitConnection("admin", String.valueOf(stub.port()));
        waitFor(() -> MainScene.instance.connectButt.getText().equals("Disconnect"));
    }

    private static void selectProject(String name) throws Exception {
        // The project is made directly on the stub through a separate ConnectionManager, not
        // through the window. Load then fetches the list, and the test waits for the name before
        // selecting it.
        GeneralHelper.createProject(new ConnectionManager("admin", "admin", "localhost", stub.port()), name, "", "");
        click(MainScene.instance.loadButt);
        waitFor(() -> MainScene.instance.projectsListView.getItems().contains(name));
        call(() -> { MainScene.instance.projectsListView.getSelectionModel().select(name); return null; });
    }

    @Test
    void connectsAndDisconnects() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port nothing listens on, for the
        // connection-refused alert.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        openWindow(MainScene.instance.connectButt);
        // Four bad submissions in turn: empty password, a port over the range, a wrong password at
        // the stub and a closed port. Each must show its own alert, which is closed before the
        // next submission.
        submitConnection("", String.valueOf(stub.port()));
        assertTrue(closeAlert().contains("Fields cannot be empty!"));
        submitConnection("admin", "70000");
        assertTrue(closeAlert().contains("Port number is invalid"));
        submitConnection("wrong", String.valueOf(stub.port()));
        assertTrue(closeAlert().contains("Username or password is invalid"));
        submitConnection("admin", String.valueOf(closedPort));
        assertTrue(closeAlert().contains("Please check if Squash-TM is running on 'localhost' with port '" + closedPort + "'."));

        submitConnection("admin", String.valueOf(stub.port()));
        waitFor(() -> MainScene.instance.connectButt.getText().equals("Disconnect"));
        // A successful connect shows the connected style and the username, and it enables Load and
        // Create.
        assertTrue(call(() -> MainScene.instance.indicatorButt.getStyleClass().contains("connected")
                && MainScene.instance.usernameLabelText.getText().equals("admin") && MainScene.instance.usernameLabelText.isVisible()
                && !MainScene.instance.loadButt.isDisabled() && !MainScene.instance.createButt.isDisabled()));

        // Disconnect shows no alert, so it can be fired through call. It must restore the
        // disconnected state and clear the shared connection.
        call(() -> { MainScene.instance.connectButt.fire(); return null; });
        assertTrue(call(() -> MainScene.instance.indicatorButt.getStyleClass().contains("disconnected")
                && !MainScene.instance.indicatorButt.getStyleClass().contains("connected")
                && !MainScene.instance.usernameLabelText.isVisible() && MainScene.instance.loadButt.isDisabled()
                && MainScene.instance.createButt.isDisabled() && MainScene.instance.connectButt.getText().equals("Connect to Squash")));
        assertEquals(null, SceneManager.connectionManager);
    }

    @Test
    void loadsProjectsAndSelectsOne() throws Exception {
        connect();
        // Import stays disabled until a project is selected.
        assertTrue(call(() -> MainScene.instance.importButt.isDisabled()));
        selectProject("Alpha");

        assertTrue(call(() -> !MainScene.instance.importButt.isDisabled() && !MainScene.instance.exportButt.isDisabled()
                && !MainScene.instance.importTestResultsButt.isDisabled()));
        assertEquals("Alpha", SceneManager.projectName);
        // Selecting stores the project's name and the id the stub holds for it.
        assertEquals(GeneralHelper.getProjectIdByName(SceneManager.connectionManager, "Alpha"), SceneManager.projectId);

        // Loading the list again must disable the three project buttons until a new selection is
        // made.
        click(MainScene.instance.loadButt);
        waitFor(() -> MainScene.instance.projectsListView.getItems().contains("Alpha"));
        assertTrue(call(() -> MainScene.instance.importButt.isDisabled() && MainScene.instance.exportButt.isDisabled()
                && MainScene.instance.importTestResultsButt.isDisabled()));
    }

    @Test
    void createsProject() throws Exception {
        connect();
        openWindow(MainScene.instance.createButt);
        // With an empty name, the create window answers with an alert.
        click(CreateProjectScene.instance.createProjectButt);
        assertTrue(closeAlert().contains("Field 'Project name' cannot be empty!"));

        call(() -> { CreateProjectScene.instance.projectNameField.setText("Beta"); return null; });
        // A valid name closes the create window and adds the project to the list, and exactly once
        // to the stub.
        click(CreateProjectScene.instance.createProjectButt);
        waitFor(() -> MainScene.instance.projectsListView.getItems().contains("Beta"));
        assertFalse(call(() -> CreateProjectScene.instance.createProjectButt.getScene().getWindow().isShowing()));
        assertEquals(1, stub.all("project").stream().filter(project -> project.get("name").equals("Beta")).count());

        openWindow(MainScene.instance.createButt);
        call(() -> { CreateProjectScene.instance.projectNameField.setText("Beta"); return null; });
        click(CreateProjectScene.instance.createProjectButt);
        // A second Beta is refused with an alert, and the window is then hidden by hand.
        assertTrue(closeAlert().contains("Project 'Beta' is already existing!"));
        call(() -> { CreateProjectScene.instance.createProjectButt.getScene().getWindow().hide(); return null; });
    }

    @Test
    void opensImportResultsAndExportWindows() throws Exception {
        connect();
        selectProject("Gamma");

        openWindow(MainScene.instance.importButt);
        // One import window serves both imports: its requirement part shows for the Import button
        // and its test-results part for the results button.
        assertTrue(call(() -> ImportScene.instance.importRequirement.isVisible() && !ImportScene.instance.importTestResults.isVisible()));
        // Importing with no file chosen gives the No json alert. The window is then closed through
        // SceneManager, so the next button opens it anew.
        click(ImportScene.instance.importAllButt);
        assertTrue(closeAlert().startsWith("No json: Json with RQM or TC is missing!"));
        call(() -> { SceneManager.importProjectWindow.close(); return null; });

        openWindow(MainScene.instance.importTestResultsButt);
        assertTrue(call(() -> !ImportScene.instance.importRequirement.isVisible() && ImportScene.instance.importTestResults.isVisible()));
        click(ImportScene.instance.importAllButt);
        assertTrue(closeAlert().startsWith("No json:"));
        call(() -> { SceneManager.importProjectWindow.close(); return null; });

        openWindow(MainScene.instance.exportButt);
        // The export window is prefilled with the test-case file name for the selected project.
        assertEquals(GeneralHelper.getExportFileName("Gamma", TestDocumentType.TestCase), call(() -> ExportScene.instance.exportTestCase.getText()));
        call(() -> { SceneManager.exportProjectWindow.close(); return null; });
    }
}
