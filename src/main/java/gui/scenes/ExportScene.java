/*
 * Backs the export dialog. The user may pick one target file for requirements and one for test
 * cases; the export button then runs ExportManager.exportJson for both types on a background
 * thread. Where no file was picked, the default name built in initialize from the selected project
 * is passed instead. The last folder used in a save dialog is shared through a static property, so
 * the next dialog opens there. When both exports return, the JavaFX thread re-enables the buttons,
 * shows a success alert and closes the export window.
 */
package gui.scenes;

import gui.SceneManager;
import gui.helpers.GeneralHelper;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import logic.api.ExportManager;
import logic.api.TestDocumentType;

/**
 * Scene for exportScreen.fxml
 * - Base class for managing export window
 */
public class ExportScene implements Initializable {

    @FXML public Button exportButt;
    @FXML public Button exportRequirement;
    @FXML public Button exportTestCase;
    @FXML public VBox vBox;
    @FXML public TextArea outputText;

    public static ExportScene instance;

    private File rqmJson;
    private File tcJson;
    private ExportManager exportManager;

    /**
     * Static, so all instances share it; initialize resets it to the user's home folder every time
     * the window is built.
     */
    private static SimpleObjectProperty<File> lastChosenDirectory = new SimpleObjectProperty<>();
    private String rqmJsonFileName;
    private String tcJsonFileName;

    private void getJsonFile(boolean isRqm) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        // The bidirectional binding replaces the home folder set just above with the shared last
        // folder.
        fileChooser.initialDirectoryProperty().bindBidirectional(lastChosenDirectory);
        fileChooser.setInitialFileName(isRqm ? "Prevodnik-RQM.json" : "Prevodnik-TC.json");
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("JSON files", "*.json"));

        File jsonFile = fileChooser.showSaveDialog(SceneManager.exportProjectWindow);
        // Cancelling returns null. The folder is kept, but the chosen file for that type is reset
        // to null, which makes exportFiles fall back to the default name, shown on the button.
        if (jsonFile != null) {
            lastChosenDirectory.setValue(jsonFile.getParentFile());
        }

        if (isRqm) {
            this.rqmJson = jsonFile;
            this.exportRequirement.setText(this.rqmJson != null ? this.rqmJson.getName() : this.rqmJsonFileName);
        }
        else {
            this.tcJson = jsonFile;
            this.exportTestCase.setText(this.tcJson != null ? this.tcJson.getName() : this.tcJsonFileName);
        }
    }

    @FXML
    private void handleExportRequirementClicked(ActionEvent event) {
        getJsonFile(true);
    }

    @FXML
    private void handleExportTestCaseClicked(ActionEvent event) {
        getJsonFile(false);
    }

    @FXML
    private void handleExportClicked(ActionEvent event) {
        // The pick buttons are locked during the export so the chosen files cannot change while
        // the background thread reads them.
        this.exportRequirement.setDisable(true);
        this.exportTestCase.setDisable(true);
        GeneralHelper.setLoadingButton(this.exportButt);
        new Thread(this::exportFiles).start();
    }

    private void exportFiles() {
        // Requirements are written before test cases; a chosen file is passed as an absolute path,
        // otherwise the default name from initialize is used.
        this.exportManager.exportJson(TestDocumentType.Requirement, this.rqmJson != null ? this.rqmJson.getAbsolutePath() : this.rqmJsonFileName, SceneManager.projectId);
        this.exportManager.exportJson(TestDocumentType.TestCase, this.tcJson != null ? this.tcJson.getAbsolutePath() : this.tcJsonFileName, SceneManager.projectId);

        Platform.runLater(() -> {
            this.exportButt.setDisable(false);
            this.exportRequirement.setDisable(false);
            this.exportTestCase.setDisable(false);
            GeneralHelper.showAlert(Alert.AlertType.INFORMATION, "Export successful", "", "Rqm and TC were successfully exported!");
            SceneManager.exportProjectWindow.close();
        });
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        instance = this;
        ExportScene.lastChosenDirectory.setValue(new File(System.getProperty("user.home")));

        // Default names come from the project selected in the main window and are shown on the
        // pick buttons until a file is chosen.
        this.rqmJsonFileName = logic.helpers.GeneralHelper.getExportFileName(SceneManager.projectName, TestDocumentType.Requirement);
        this.tcJsonFileName = logic.helpers.GeneralHelper.getExportFileName(SceneManager.projectName, TestDocumentType.TestCase);
        this.exportRequirement.setText(this.rqmJsonFileName);
        this.exportTestCase.setText(this.tcJsonFileName);

        this.exportManager = new ExportManager(SceneManager.connectionManager);
    }
}
