/*
 * Backs the connection dialog. A connect click reads the username, password, host and port,
 * rejects empty fields and out-of-range ports, then builds a ConnectionManager and tests it on a
 * background thread. Results return to the JavaFX thread through Platform.runLater. There the
 * manager and username are either stored in SceneManager and handed to its success handler, or a
 * warning or error is shown. The connect button stays disabled for the whole attempt, and every
 * failure path enables it again.
 */
package gui.scenes;

import gui.SceneManager;
import gui.helpers.Constants;
import gui.helpers.GeneralHelper;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import logic.api.ConnectionManager;

/**
 * Scene for connectScreen.fxml
 * - Base class for managing connection window
 */
public class ConnectScene implements Initializable {

    @FXML public TextField usernameField;
    @FXML public TextField hostnameField;
    @FXML public TextField portNumberField;
    @FXML public PasswordField passwordField;

    @FXML public Button connectButt;

    /**
     * Set to the controller created last, each time initialize runs.
     */
    public static ConnectScene instance;

    @FXML
    private void handleConnectClicked(ActionEvent event) {
        String userName = this.usernameField.getText();
        String password = this.passwordField.getText();
        String hostname = this.hostnameField.getText();
        // Disabled first so a second click cannot start another attempt while this one runs; each
        // early return and each failure re-enables it.
        this.connectButt.setDisable(true);

        // Check if all fields are filled or not and port number is valid
        if (GeneralHelper.checkFieldsEmpty(this.usernameField, this.passwordField, this.hostnameField, this.portNumberField)) {
            GeneralHelper.showAlert(Alert.AlertType.WARNING, "Field empty", "Fields cannot be empty!", "Please fill all fields.");
            this.connectButt.setDisable(false);
            return;
        }

        // This runs only after the emptiness check, on a field that initialize limits to digits.
        // Ten digits or more may not fit an int and are out of range anyway.
        int portNumber = this.portNumberField.getText().length() > 9 ? Integer.MAX_VALUE : Integer.parseInt(this.portNumberField.getText());
        // For example, 8080 passes, 99999 is parsed and fails, and 12345678901 becomes
        // Integer.MAX_VALUE and fails.
        if (!isValidPort(portNumber)) {
            GeneralHelper.showAlert(Alert.AlertType.WARNING, "Wrong port number", "Port number is invalid", "Please fill port number in range [0 - 65535].");
            this.connectButt.setDisable(false);
            return;
        }

        // The network check runs off the JavaFX thread so the window stays responsive; the values
        // read above are captured by the lambda.
        new Thread(() -> {
            ConnectionManager connectionManager = new ConnectionManager(userName, password, hostname, portNumber);

            try {
                boolean isConnected = connectionManager.isConnected();

                if (isConnected) {
                    Platform.runLater(() -> {
                        // Written inside runLater, so the shared SceneManager fields change only
                        // on the JavaFX thread.
                        SceneManager.connectionManager = connectionManager;
                        SceneManager.username = usernameField.getText();
                        SceneManager.handleSuccessConnection();
                    });
                }
                else {
                    Platform.runLater(() -> {
                        GeneralHelper.showAlert(Alert.AlertType.WARNING, "Cannot connect", "Username or password is invalid", "Please check if your username or password is correct.");
                        this.connectButt.setDisable(false);
                    });
                }
            } catch (InterruptedException | IOException e) {
                Platform.runLater(() -> {
                    System.err.println(e.getMessage());
                    GeneralHelper.showAlert(Alert.AlertType.ERROR,
                            "Cannot connect",
                            e.getMessage() == null ? "Server '" + this.hostnameField.getText() + "' not found!" : e.getMessage(),
                            "Please check if Squash-TM is running on '" + this.hostnameField.getText() + "' with port '" + portNumber + "'.");
                    this.connectButt.setDisable(false);
                });
            }
        }).start();
    }

    private boolean isValidPort(int portNumber) {
        // A digits-only field cannot give a negative value, so only the upper bound is compared.
        return portNumber <= Constants.MAX_PORT_NUMBER;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        instance = this;

        GeneralHelper.forceOnlyNumberInField(this.portNumberField);
    }
}
