/*
 * Backs the project-creation dialog. A click requires a project name, builds a JSON body from the
 * name, label and description, and posts it to the project endpoint on a background thread. A null
 * response is reported as a duplicate name and re-enables the button. Any other response hands
 * control to SceneManager's success handler on the JavaFX thread.
 */
package gui.scenes;

import gui.SceneManager;
import gui.helpers.GeneralHelper;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import logic.helpers.Constants;
import logic.helpers.JsonHelper;

import org.json.simple.JSONObject;

/**
 * Scene for createProjectScreen.fxml
 * - Base class for managing project creation window
 */
public class CreateProjectScene implements Initializable {

    @FXML public TextField projectNameField;
    @FXML public TextField descriptionField;
    @FXML public TextField labelField;

    @FXML public Button createProjectButt;

    public static CreateProjectScene instance;
    /**
     * Created in initialize, so the click handler relies on initialize having run first.
     */
    private JsonHelper jsonHelper;

    @FXML
    private void handleCreateProjectClicked(ActionEvent event) {
        String projectName = this.projectNameField.getText();
        String description = this.descriptionField.getText();
        String label = this.labelField.getText();
        // Disabled up front and re-enabled only on the empty-name and null-response paths; after
        // success the button stays disabled.
        this.createProjectButt.setDisable(true);

        // Check if at least project name was filled or not
        if (GeneralHelper.checkFieldsEmpty(this.projectNameField)) {
            GeneralHelper.showAlert(Alert.AlertType.WARNING, "Field empty", "Field 'Project name' cannot be empty!", "Please fill project name.");
            this.createProjectButt.setDisable(false);
            return;
        }

        new Thread(() -> {
            JSONObject body = this.jsonHelper.getProjectBody(projectName, label, description);
            // Reads the ConnectionManager that ConnectScene stores in SceneManager after a
            // successful connect.
            String response = SceneManager.connectionManager.sendPostRequest(body.toString(), Constants.PROJECT_ENDPOINT);

            if (response == null) {
                Platform.runLater(() -> {
                    GeneralHelper.showAlert(Alert.AlertType.WARNING, "Cannot create", "Project '" + projectName + "' is already existing!", "Please choose different name.");
                    this.createProjectButt.setDisable(false);
                });
                return;
            }

            Platform.runLater(SceneManager::handleSuccessProjectCreation);
        }).start();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        instance = this;
        this.jsonHelper = new JsonHelper();
    }
}
