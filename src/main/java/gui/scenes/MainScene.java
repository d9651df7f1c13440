/*
 * Backs the main window: it routes the connect, create, import and export buttons to SceneManager
 * and loads the project list from the server. Loading runs on a background thread and parses the
 * embedded project array from the JSON response. It fills a name-to-id map and adds each name to
 * the list through Platform.runLater. Selecting a name stores the project name and id in
 * SceneManager, where the import and export windows read them.
 */
package gui.scenes;

import gui.SceneManager;

import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import logic.helpers.Constants;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Scene for mainScreen.fxml
 * - Base class for managing main window
 */
public class MainScene implements Initializable {

    @FXML public Button connectButt;
    @FXML public Button loadButt;
    @FXML public Button createButt;
    @FXML public Button importButt;
    @FXML public Button exportButt;
    @FXML public Button indicatorButt;
    @FXML public Button importTestResultsButt;

    @FXML public Label usernameLabel;
    @FXML public Label usernameLabelText;
    @FXML public ListView<String> projectsListView;

    public static MainScene instance;
    /**
     * Maps project name to id; it is replaced by a new map on each load and read by the selection
     * listener.
     */
    private HashMap<String, String> projects;

    @FXML
    private void handleConnectClicked(ActionEvent event) {
        // The action follows the button's current label: Disconnect disconnects, and any other
        // label opens the connect dialog.
        if (this.connectButt.getText().equals("Disconnect")) {
            SceneManager.handleDisconnect();
        }
        else {
            SceneManager.displayConnectionScene();
        }
    }

    @FXML
    public void handleLoadProjectClicked(ActionEvent event) {
        // Calling setAll with no items clears the list before the reload starts.
        MainScene.instance.projectsListView.getItems().setAll();

        new Thread(() -> {
            // Expects an object whose _embedded member holds a projects array with an id and a
            // name on each entry; a ParseException is only printed, leaving the list empty.
            String responseBody = SceneManager.connectionManager.sendGetRequest(Constants.PROJECT_ENDPOINT + "?size=1000");
            JSONParser parser = new JSONParser();

            try {
                Object obj = parser.parse(responseBody);
                JSONObject jo = (JSONObject) obj;
                JSONObject embeddedProjects = (JSONObject) jo.get("_embedded");
                JSONArray array = (JSONArray) embeddedProjects.get("projects");
                this.projects = new HashMap<>();

                for (Object o: array) {
                    JSONObject project = (JSONObject) o;

                    String projectId = project.get("id").toString();
                    String projectName = project.get("name").toString();
                    // A name that repeats keeps only its last id in the map, though the list shows
                    // it once per entry.
                    this.projects.put(projectName, projectId);

                    // Each name is added on the JavaFX thread, in response order.
                    Platform.runLater(() -> this.projectsListView.getItems().add(projectName));
                }
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @FXML
    private void handleCreateProjectClicked(ActionEvent event) {
        SceneManager.displayCreateProjectScene();
    }

    @FXML
    private void handleImportProjectClicked(ActionEvent event) {
        SceneManager.displayImportScene(false);
    }

    @FXML
    private void handleImportTestResultsClicked(ActionEvent event) {
        SceneManager.displayImportScene(true);
    }

    @FXML
    private void handleExportProjectClicked(ActionEvent event) {
        SceneManager.displayExportScene();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        instance = this;

        // The selection sets the project used by the import and export windows and enables their
        // buttons, which are disabled again while nothing is selected.
        this.projectsListView.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
                    SceneManager.projectName = newValue;
                    // A cleared selection gives null for both name and id.
                    SceneManager.projectId = this.projects.get(newValue);

                    this.importButt.setDisable(newValue == null);
                    this.exportButt.setDisable(newValue == null);
                    this.importTestResultsButt.setDisable(newValue == null);
                });
    }
}
