/*
 * Backs the import dialog, which loads either requirement and test-case JSON files or a
 * test-results JSON file into the selected project. Each pick button opens a file dialog and
 * stores the chosen file by type, and the import button then takes one of two background paths.
 * With a test-results file, it hands the file to the connection's test manager. Otherwise it
 * deletes every requirement and test-case folder in the project and imports both files,
 * requirements first. Both paths finish on the JavaFX thread by re-enabling buttons, showing an
 * alert and closing the window.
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

import logic.api.ImportManager;
import logic.api.TestDocumentType;

/**
 * Scene for importScreen.fxml
 * - Base class for managing import window
 */
public class ImportScene implements Initializable {

    @FXML public Button importAllButt;
    @FXML public Button importRequirement;
    @FXML public Button importTestResults;
    @FXML public Button importTestCase;
    @FXML public VBox vBox;
    @FXML public TextArea outputText;

    public static ImportScene instance;

    private File rqmJson;
    private File tcJson;
    private File testResultsJson;
    private ImportManager importManager;

    /**
     * Shared by every instance and reset to the home folder in initialize, so each dialog opens in
     * the folder used last.
     */
    private static final SimpleObjectProperty<File> lastChosenDirectory = new SimpleObjectProperty<>();

    /**
     * The key selects the slot: RQM and TC name their own, and any other text fills the
     * test-results slot. Cancelling stores null in that slot but leaves the button's earlier
     * label.
     */
    private void getJsonFile(String testDocument) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.initialDirectoryProperty().bindBidirectional(lastChosenDirectory);
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("JSON files", "*.json"));

        File jsonFile = fileChooser.showOpenDialog(SceneManager.importProjectWindow);
        if (jsonFile != null) {
            lastChosenDirectory.setValue(jsonFile.getParentFile());
        }

        switch (testDocument) {
            case "RQM":
                this.rqmJson = jsonFile;
                if (this.rqmJson != null) {
                    this.importRequirement.setText(this.rqmJson.getName());
                }
                break;

            case "TC":
                this.tcJson = jsonFile;
                if (this.tcJson != null) {
                    this.importTestCase.setText(this.tcJson.getName());
                }
                break;

            default:
                this.testResultsJson = jsonFile;
                if (this.testResultsJson != null) {
                    this.importTestResults.setText(this.testResultsJson.getName());
                }
                break;
        }
    }

    @FXML
    private void handleImportRequirementClicked(ActionEvent event) {
        getJsonFile("RQM");
    }

    @FXML
    private void handleImportTestCaseClicked(ActionEvent event) {
        getJsonFile("TC");
    }

    @FXML
    private void handleImportTestResultsClicked(ActionEvent event) {
        getJsonFile("Test results");
    }

    @FXML
    private void handleImportAllClicked(ActionEvent event) {
        // The warning shows only when a requirement or test-case file is missing and no
        // test-results file was picked. Its text names Test results when that button is disabled,
        // otherwise RQM or TC.
        if (this.rqmJson == null || this.tcJson == null) {
            if (this.testResultsJson == null) {
                GeneralHelper.showAlert(Alert.AlertType.WARNING, "No json", "Json with " + (this.importTestResults.isDisabled() ? "Test results" : "RQM or TC") + " is missing!", "Please pick json with tc and rqm.");
                return;
            }
        }

        // Import test results
        if (this.testResultsJson != null) {
            this.importTestResults.setDisable(true);
            GeneralHelper.setLoadingButton(this.importAllButt);
            new Thread(this::importTestResults).start();
            return;
        }

        this.importRequirement.setDisable(true);
        this.importTestCase.setDisable(true);
        GeneralHelper.setLoadingButton(this.importAllButt);

        new Thread(() -> {
           // Both deletes run, in this order, before importFiles starts on the same thread.
           this.importManager.deleteAllFoldersFromProject(TestDocumentType.Requirement, SceneManager.projectId);
           this.importManager.deleteAllFoldersFromProject(TestDocumentType.TestCase, SceneManager.projectId);
           importFiles();
        }).start();
    }

    private void importFiles() {
        // Reached only when both files are set, so neither getAbsolutePath call meets null.
        this.importManager.importJson(this.rqmJson.getAbsolutePath(), SceneManager.projectId, TestDocumentType.Requirement);
        this.importManager.importJson(this.tcJson.getAbsolutePath(), SceneManager.projectId, TestDocumentType.TestCase);

        Platform.runLater(() -> {
            this.importAllButt.setDisable(false);
            this.importRequirement.setDisable(false);
            this.importTestCase.setDisable(false);
            GeneralHelper.showAlert(Alert.AlertType.INFORMATION, "Import successful", "", "Rqm and TC were successfully imported!");
            SceneManager.importProjectWindow.close();
        });
    }

    private void importTestResults() {
        // writeResults is called only after initTestManager has been given the project name and
        // the results file path.
        SceneManager.connectionManager.initTestManager(SceneManager.projectName, testResultsJson.getAbsolutePath());
        SceneManager.connectionManager.testManager.writeResults();

        Platform.runLater(() -> {
            this.importAllButt.setDisable(false);
            this.importTestResults.setDisable(false);
            GeneralHelper.showAlert(Alert.AlertType.INFORMATION, "Import successful", "", "Test results were successfully imported!");
            SceneManager.importProjectWindow.close();
        });
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        instance = this;
        ImportScene.lastChosenDirectory.setValue(new File(System.getProperty("user.home")));

        this.importManager = new ImportManager(SceneManager.connectionManager);
    }
}
