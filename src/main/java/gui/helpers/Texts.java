/*
 * Holds the fixed application name and the titles given to the connect, create-project, import and
 * export windows.
 */
package gui.helpers;

public class Texts {
    // Define application general names
    public final static String APPLICATION_NAME = "Squash Manager";

    // Define title of stages
    public final static String CONNECT_TITLE = "Connect to Squash";
    public final static String CREATE_PROJECT_TITLE = "Create project";
    public final static String IMPORT_TITLE = "Import RQM/TC";
    public final static String EXPORT_TITLE = "Export RQM/TC";
}
