/*
 * JavaFX entry point that gives the primary stage a title, an optional icon and an exit-on-close
 * handler, then hands it to SceneManager to show the main scene.
 */
package gui;

import gui.helpers.Texts;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class SquashManager extends Application { //GUI
    private Stage window;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        window = stage;
        window.setTitle(Texts.APPLICATION_NAME);
        // Closing the main window stops the JavaFX runtime and the whole JVM.
        window.setOnCloseRequest(t -> {
            Platform.exit();
            System.exit(0);
        });

        setIcon();

        SceneManager.mainWindow = window;
        SceneManager.displayMainScene();
    }

    private void setIcon() {
        Image image = getImage();
        if (image != null) {
            window.getIcons().add(image);
        }
    }

    private Image getImage() {
        Image image = null;
        try {
            // A missing resource gives a null stream, which the Image constructor rejects with a
            // NullPointerException. The exception is caught so the window opens without an icon.
            image = new Image(getClass().getResourceAsStream("/images/squash-icon.jpg"));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return image;
    }
}
