/*
 * Static hub that opens the GUI's windows and switches the main view's controls between the
 * connected and disconnected states. Public static fields hold session state shared with the scene
 * classes: the main stage, the connection manager, the user name and the selected project. Each
 * dialog is a new window-modal stage owned by mainWindow, so mainWindow must be set before any
 * display method runs. A dialog's content comes from getScene, which loads the FXML view chosen by
 * a view key. The handle methods update the main view through MainScene.instance and close the
 * dialog that finished.
 */
package gui;

import gui.helpers.Constants;
import gui.helpers.Texts;
import gui.scenes.CreateProjectScene;
import gui.scenes.ImportScene;
import gui.scenes.MainScene;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

import logic.api.ConnectionManager;

public class SceneManager { //GUI
    /**
     * Assigned by the application's start method before displayMainScene runs; every dialog uses
     * it as its owner.
     */
    public static Stage mainWindow;
    public static ConnectionManager connectionManager;
    public static String username;
    public static String projectName;
    public static String projectId;

    /**
     * Each field holds the most recently opened dialog of its kind and is replaced on every
     * display call, so the close calls below act on the last one opened.
     */
    private static Stage connectWindow;
    private static Stage createProjectWindow;
    public static Stage importProjectWindow;
    public static Stage exportProjectWindow;

    /**
     * Closes the create-project dialog, re-enables that scene's create button and reloads the
     * project list through the main scene's load handler, which receives a null event.
     */
    public static void handleSuccessProjectCreation() {
        createProjectWindow.close();
        CreateProjectScene.instance.createProjectButt.setDisable(false);
        MainScene.instance.handleLoadProjectClicked(null);
    }

    /**
     * Reverses handleSuccessConnection. It also empties the project list, disables the export and
     * import buttons and drops the connection manager.
     */
    public static void handleDisconnect() {
        MainScene.instance.indicatorButt.getStyleClass().removeAll("connected");
        MainScene.instance.indicatorButt.getStyleClass().add("disconnected");
        MainScene.instance.usernameLabel.setVisible(false);
        MainScene.instance.usernameLabelText.setVisible(false);
        MainScene.instance.usernameLabelText.setText("");
        MainScene.instance.loadButt.setDisable(true);
        MainScene.instance.createButt.setDisable(true);
        MainScene.instance.projectsListView.getItems().setAll();
        MainScene.instance.exportButt.setDisable(true);
        MainScene.instance.importButt.setDisable(true);
        MainScene.instance.importTestResultsButt.setDisable(true);
        MainScene.instance.connectButt.setText("Connect to Squash");
        connectionManager = null;
    }

    /**
     * Shows the username field, so it must be set before this call. The export and import buttons
     * are left as they were.
     */
    public static void handleSuccessConnection() {
        connectWindow.close();
        MainScene.instance.indicatorButt.getStyleClass().removeAll("disconnected");
        MainScene.instance.indicatorButt.getStyleClass().add("connected");
        MainScene.instance.usernameLabel.setVisible(true);
        MainScene.instance.usernameLabelText.setVisible(true);
        MainScene.instance.usernameLabelText.setText(username);
        MainScene.instance.loadButt.setDisable(false);
        MainScene.instance.createButt.setDisable(false);
        MainScene.instance.connectButt.setText("Disconnect");
    }

    public static void displayExportScene() {
        exportProjectWindow = new Stage();
        exportProjectWindow.initModality(Modality.WINDOW_MODAL);
        exportProjectWindow.initOwner(mainWindow);

        exportProjectWindow.setTitle(Texts.EXPORT_TITLE);
        exportProjectWindow.setScene(getScene(Constants.VIEW_EXPORT, Constants.EXPORT_SCREEN_WIDTH, Constants.EXPORT_SCREEN_HEIGHT));
        exportProjectWindow.setResizable(false);
        exportProjectWindow.alwaysOnTopProperty();
        exportProjectWindow.show();
    }

    /**
     * Both import modes share one view. After the window is shown, the controls for the other mode
     * are hidden and unmanaged so the layout leaves no gap for them. A test-result import hides
     * the requirement and test-case controls; any other import hides the test-result control.
     */
    public static void displayImportScene(boolean isTestResultImport) {
        importProjectWindow = new Stage();
        importProjectWindow.initModality(Modality.WINDOW_MODAL);
        importProjectWindow.initOwner(mainWindow);

        importProjectWindow.setTitle(Texts.IMPORT_TITLE);
        importProjectWindow.setScene(getScene(Constants.VIEW_IMPORT, Constants.IMPORT_SCREEN_WIDTH, Constants.IMPORT_SCREEN_HEIGHT));
        importProjectWindow.setResizable(false);
        importProjectWindow.alwaysOnTopProperty();
        importProjectWindow.show();

        if (isTestResultImport) {
            ImportScene.instance.importRequirement.setVisible(false);
            ImportScene.instance.importRequirement.setManaged(false);
            ImportScene.instance.importTestCase.setVisible(false);
            ImportScene.instance.importTestCase.setManaged(false);
        }
        else {
            ImportScene.instance.importTestResults.setVisible(false);
            ImportScene.instance.importTestResults.setManaged(false);
        }
    }

    public static void displayCreateProjectScene() {
        createProjectWindow = new Stage();
        createProjectWindow.initModality(Modality.WINDOW_MODAL);
        createProjectWindow.initOwner(mainWindow);

        createProjectWindow.setTitle(Texts.CREATE_PROJECT_TITLE);
        createProjectWindow.setScene(getScene(Constants.VIEW_CREATE_PROJECT, Constants.CREATE_PROJECT_SCREEN_WIDTH, Constants.CREATE_PROJECT_SCREEN_HEIGHT));
        createProjectWindow.setResizable(false);
        createProjectWindow.alwaysOnTopProperty();
        createProjectWindow.show();
    }

    public static void displayConnectionScene() {
        connectWindow = new Stage();
        connectWindow.initModality(Modality.WINDOW_MODAL);
        connectWindow.initOwner(mainWindow);

        connectWindow.setTitle(Texts.CONNECT_TITLE);
        connectWindow.setScene(getScene(Constants.VIEW_CONNECT, Constants.CONNECT_SCREEN_WIDTH, Constants.CONNECT_SCREEN_HEIGHT));
        connectWindow.setResizable(false);
        connectWindow.alwaysOnTopProperty();
        connectWindow.show();
    }

    /**
     * Replaces the scene on the main stage instead of opening a new stage.
     */
    protected static void displayMainScene() {
        mainWindow.setScene(getScene(Constants.VIEW_MAIN, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT));
        mainWindow.setResizable(false);
        mainWindow.show();
    }

    /**
     * Returns null when the FXML cannot be loaded, printing the error instead of throwing it.
     */
    private static Scene getScene(String view, int width, int height) {
        try {
            Parent root = getView(view);
            assert root != null;

            return new Scene(root, width, height);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps a view key to an FXML resource under the view root folder, resolved relative to the gui
     * SquashManager class. A key that matches no case returns null.
     */
    private static Parent getView(String view) throws IOException {
        switch (view) {
            case Constants.VIEW_MAIN:
                return FXMLLoader.load(SquashManager.class.getResource(Constants.VIEW_ROOT_FOLDER + Constants.VIEW_MAIN_FXML));
            case Constants.VIEW_CONNECT:
                return FXMLLoader.load(SquashManager.class.getResource(Constants.VIEW_ROOT_FOLDER + Constants.VIEW_CONNECT_FXML));
            case Constants.VIEW_CREATE_PROJECT:
                return FXMLLoader.load(SquashManager.class.getResource(Constants.VIEW_ROOT_FOLDER + Constants.VIEW_CREATE_PROJECT_FXML));
            case Constants.VIEW_IMPORT:
                return FXMLLoader.load(SquashManager.class.getResource(Constants.VIEW_ROOT_FOLDER + Constants.VIEW_IMPORT_FXML));
            case Constants.VIEW_EXPORT:
                return FXMLLoader.load(SquashManager.class.getResource(Constants.VIEW_ROOT_FOLDER + Constants.VIEW_EXPORT_FXML));
            default:
                return null;
        }
    }
}
