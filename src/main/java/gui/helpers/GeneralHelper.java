package gui.helpers;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

/**
 * Small helpers shared by the scenes.
 */
public class GeneralHelper {

    /**
     * True when at least one of the fields holds no text.
     */
    public static boolean checkFieldsEmpty(TextField... fields) {
        for (TextField field : fields) {
            if (field.getText() == null || field.getText().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a modal alert and waits until the user closes it.
     */
    public static void showAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * Drops every character that is not a digit as soon as it is typed.
     */
    public static void forceOnlyNumberInField(TextField field) {
        field.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && !newValue.matches("\\d*")) {
                field.setText(newValue.replaceAll("\\D", ""));
            }
        });
    }

    /**
     * Disables the button while work runs. The caller enables it again when the work ends.
     */
    public static void setLoadingButton(Button button) {
        button.setDisable(true);
        button.setText("Loading...");
    }
}
