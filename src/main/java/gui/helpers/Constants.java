/*
 * Holds fixed values for the GUI: pixel sizes for the main window and each dialog, the keys that
 * name each view, the .fxml resource paths of those views, and the valid TCP port range. Every
 * member is a public static final value, shared read-only by all callers.
 */
package gui.helpers;

public class Constants {
    // Define application general properties
    public static final int SCREEN_HEIGHT = 450;
    public static final int SCREEN_WIDTH  = 850;
    public static final int CONNECT_SCREEN_HEIGHT  = 300;
    public static final int CONNECT_SCREEN_WIDTH  = 450;
    public static final int CREATE_PROJECT_SCREEN_HEIGHT  = 300;
    public static final int CREATE_PROJECT_SCREEN_WIDTH  = 450;
    public static final int IMPORT_SCREEN_HEIGHT = 450;
    public static final int IMPORT_SCREEN_WIDTH  = 520;
    public static final int EXPORT_SCREEN_HEIGHT = 450;
    public static final int EXPORT_SCREEN_WIDTH  = 520;
    public static final String EXPORT_FILE_NAME_SEPARATOR = "_";

    // Define strings of views names
    public static final String VIEW_MAIN = "main";
    public static final String VIEW_CONNECT = "connect";
    public static final String VIEW_CREATE_PROJECT = "createProject";
    public static final String VIEW_IMPORT = "importProject";
    public static final String VIEW_EXPORT = "exportProject";

    // Define URLs to .fxml files with views
    public static final String VIEW_ROOT_FOLDER = "/views";
    public final static String VIEW_MAIN_FXML = "/mainScreen.fxml";
    public final static String VIEW_CONNECT_FXML = "/connectScreen.fxml";
    public final static String VIEW_CREATE_PROJECT_FXML = "/createProjectScreen.fxml";
    public final static String VIEW_IMPORT_FXML = "/importScreen.fxml";
    public final static String VIEW_EXPORT_FXML = "/exportScreen.fxml";

    /**
     * ConnectScene.isValidPort compares the parsed port against this upper bound, so 65535 passes
     * and 65536 does not.
     */
    public final static int MAX_PORT_NUMBER = 65535;
    public final static int MIN_PORT_NUMBER = 0;
}
