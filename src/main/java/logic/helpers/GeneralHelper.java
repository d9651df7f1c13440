/*
 * Static helpers that look up or create a project through a ConnectionManager, pull ids out of raw
 * response text, build date, time and export file-name strings, and route log text to a TextArea
 * or the console. Most of the class translates between lower-case field words and upper-case
 * codes. The translations toward codes lower-case their input first and fall back to a default for
 * unknown words. The export translations match codes exactly and fall back to low or undefined, so
 * an unknown value survives a round trip only as that default. Nothing is kept between calls.
 */
package logic.helpers;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import logic.api.ConnectionManager;
import logic.api.TestDocumentType;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class GeneralHelper {

    /**
     * Fetches the project list with a page size of 1000, walks _embedded.projects and returns the
     * id of the first project whose name equals projectName exactly, case included. Only the one
     * page requested is searched. The method returns null when no name matches or the response
     * cannot be parsed.
     */
    public static String getProjectIdByName(ConnectionManager connectionManager, String projectName){
        String responseBody = connectionManager.sendGetRequest(Constants.PROJECT_ENDPOINT+"?size=1000");
        JSONParser parser = new JSONParser();

        try {
            Object obj = parser.parse(responseBody);
            JSONObject jo = (JSONObject) obj;
            JSONObject embeddedProjects = (JSONObject) jo.get("_embedded");
            JSONArray array = (JSONArray) embeddedProjects.get("projects");

            JSONObject project;
            String currentProjectName;
            for (Object o : array) {
                project = (JSONObject) o;
                // Both name and id are read through toString, so a numeric id such as 42 comes
                // back as the text "42".
                currentProjectName = project.get("name").toString();
                if (currentProjectName.equals(projectName)) {
                    return project.get("id").toString();
                }
            }

        } catch (ParseException e) {
            // A parse failure is only printed; control then falls through to the null return.
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Logs the name to stdout and posts a body with _type project to the projects endpoint. It
     * returns the id that getIdFromBody cuts out of the response, which is an empty string when
     * the response is null.
     */
    public static String createProject(ConnectionManager connectionManager,
                                        String name,
                                        String label,
                                        String description){

        System.out.println("Creating project '"+name+"'.");
        JsonHelper jsonHelper = new JsonHelper();

        JSONObject body = jsonHelper.getProjectBody(name, label, description);
        String responseBody = connectionManager.sendPostRequest(
                body.toString(), Constants.PROJECT_ENDPOINT);

        return getIdFromBody(responseBody);
    }

    /**
     * Current local date in the JVM default time zone, as yyyy-MM-dd. JsonHelper fills every date
     * field it writes from this value.
     */
    public static String getCurrentDay() {
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDateTime now = LocalDateTime.now();

        return dateTimeFormatter.format(now);
    }

    /**
     * Current local wall-clock time in 24-hour HH:mm:ss form, with no date part.
     */
    public static String getCurrentTime() {
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();

        return dateTimeFormatter.format(now);
    }

    /**
     * Yields projectName_yyyy-MM-dd_TC.json for TestDocumentType.TestCase, and the same name
     * ending in RQM for any other type, null included. The project name is used verbatim.
     */
    public static String getExportFileName(String projectName, TestDocumentType type) {
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDateTime now = LocalDateTime.now();

        return projectName+"_"+dateTimeFormatter.format(now)+"_"+((type == TestDocumentType.TestCase)?"TC":"RQM")+".json";
    }

    /**
     * Without a TextArea, errors go to stderr and everything else to stdout. With one, the area's
     * text turns red with an error and white again with the next other text, on the FX thread,
     * since the callers run on worker threads.
     */
    public static void writeOutput(String text, TextArea output, boolean isError) {
        if (output != null) {
            Platform.runLater(() -> {
                output.setStyle(isError ? "-fx-text-fill: red" : "-fx-text-fill: white");
                output.appendText(text + "\n");
            });
        }
        else {
            if (isError) {
                System.err.println(text);
            }
            else {
                System.out.println(text);
            }
        }
    }

    /**
     * Takes the id as the text between the second colon and the next comma, so it depends on id
     * being the second key in the serialized body. For {"_type" : "project", "id" : 367, "name" :
     * "x"}, the split on ":" gives a third piece of ' 367, "name" '. That piece is cut at the
     * comma and trimmed to "367". A null body is reported on stderr and gives an empty string.
     */
    public static String getIdFromBody(String responseBody) {

        if (responseBody != null) {
            String[] res = responseBody.split(":");
            return res[2].split(",")[0].trim();
        } else {
            System.err.println("Cannot obtain ID!");
            return "";
        }
    }

    /**
     * The split argument is a regular expression, so the dot after RQM matches any one character.
     * For ABC-RQM-12, RQM- is the match and the result is 12. The result is only the text between
     * the first match and the next match or the end. A null reference is reported on stderr and
     * gives an empty string.
     */
    public static String getIdFromReference(String reference) {
        if (reference != null) {
            String[] res = reference.split("RQM.");
            return res[1];
        } else {
            System.err.println("Cannot obtain ID!");
            return "";
        }
    }

    /**
     * Maps an importance word to its code regardless of case, so Very High gives VERY_HIGH. Any
     * unlisted word, such as critical, becomes LOW. The input must not be null, since toLowerCase
     * is called on it.
     */
    public static String getTcImportance(String importance) {
        String squashImportance;
        switch (importance.toLowerCase()) {
            case "very high":
                squashImportance = "VERY_HIGH";
                break;
            case "high":
                squashImportance = "HIGH";
                break;
            case "medium":
                squashImportance = "MEDIUM";
                break;
            default:
                squashImportance = "LOW";
                break;
        }
        return squashImportance;
    }

    /**
     * Nature lookup in the same style. For example, Security lowers to security and gives
     * NAT_SECURITY_TESTING. Unknown words give NAT_UNDEFINED, and the hyphen in non-functional
     * must be present to match.
     */
    public static String getTcNature(String nature) {
        String squashNature;
        switch (nature.toLowerCase()) {
            case "functional":
                squashNature = "NAT_FUNCTIONAL_TESTING";
                break;
            case "business":
                squashNature = "NAT_BUSINESS_TESTING";
                break;
            case "user":
                squashNature = "NAT_USER_TESTING";
                break;
            case "non-functional":
                squashNature = "NAT_NON_FUNCTIONAL_TESTING";
                break;
            case "performance":
                squashNature = "NAT_PERFORMANCE_TESTING";
                break;
            case "security":
                squashNature = "NAT_SECURITY_TESTING";
                break;
            case "atdd":
                squashNature = "NAT_ATDD";
                break;
            default:
                squashNature = "NAT_UNDEFINED";
                break;
        }
        return squashNature;
    }

    /**
     * Type lookup in the same style. End-To-End lowers to end-to-end and gives
     * TYP_END_TO_END_TESTING, while end to end without hyphens falls to TYP_UNDEFINED.
     */
    public static String getTcType(String type) {
        String squashType;
        switch (type.toLowerCase()) {
        case "compliance":
            squashType = "TYP_COMPLIANCE_TESTING";
            break;
        case "correction":
            squashType = "TYP_CORRECTION_TESTING";
            break;
        case "evolution":
            squashType = "TYP_EVOLUTION_TESTING";
            break;
        case "regression":
            squashType = "TYP_REGRESSION_TESTING";
            break;
        case "end-to-end":
            squashType = "TYP_END_TO_END_TESTING";
            break;
        case "partner":
            squashType = "TYP_PARTNER_TESTING";
            break;
        default:
            squashType = "TYP_UNDEFINED";
            break;
        }
        return squashType;
    }

    /**
     * Requirement criticality lookup. Unknown words give UNDEFINED, which getExportRqmCriticality
     * turns back into undefined.
     */
    public static String getRqmCriticality(String criticality) {
        String squashCriticality;
        switch (criticality.toLowerCase()) {
            case "critical":
                squashCriticality = "CRITICAL";
                break;
            case "major":
                squashCriticality = "MAJOR";
                break;
            case "minor":
                squashCriticality = "MINOR";
                break;
            default:
                squashCriticality = "UNDEFINED";
                break;
        }
        return squashCriticality;
    }

    /**
     * Requirement category lookup over ten hyphenated words. Any other word, including one with
     * spaces in place of hyphens, gives CAT_UNDEFINED.
     */
    public static String getRqmCategory(String category) {
        String squashCategory;
        switch (category.toLowerCase()) {
            case "functional":
                squashCategory = "CAT_FUNCTIONAL";
                break;
            case "non-functional":
                squashCategory = "CAT_NON_FUNCTIONAL";
                break;
            case "use-case":
                squashCategory = "CAT_USE_CASE";
                break;
            case "business":
                squashCategory = "CAT_BUSINESS";
                break;
            case "test-requirement":
                squashCategory = "CAT_TEST_REQUIREMENT";
                break;
            case "ergonomic":
                squashCategory = "CAT_ERGONOMIC";
                break;
            case "performance":
                squashCategory = "CAT_PERFORMANCE";
                break;
            case "technical":
                squashCategory = "CAT_TECHNICAL";
                break;
            case "user-story":
                squashCategory = "CAT_USER_STORY";
                break;
            case "security":
                squashCategory = "CAT_SECURITY";
                break;
            default:
                squashCategory = "CAT_UNDEFINED";
                break;
        }
        return squashCategory;
    }

    /**
     * Reverse of getTcImportance, matched on the exact upper-case code, so lower-case high would
     * fall to the default low. A round trip runs Very High to VERY_HIGH to very high.
     */
    public static String getExportTcImportance(String importance) {
        String squashImportance;
        switch (importance) {
            case "VERY_HIGH":
                squashImportance = "very high";
                break;
            case "HIGH":
                squashImportance = "high";
                break;
            case "MEDIUM":
                squashImportance = "medium";
                break;
            default:
                squashImportance = "low";
                break;
        }
        return squashImportance;
    }

    /**
     * Reverse of getTcNature. NAT_UNDEFINED and any unmatched code give undefined, which
     * getTcNature maps back to NAT_UNDEFINED through its default.
     */
    public static String getExportTcNature(String nature) {
        String squashNature;
        switch (nature) {
            case "NAT_FUNCTIONAL_TESTING":
                squashNature = "functional";
                break;
            case "NAT_BUSINESS_TESTING":
                squashNature = "business";
                break;
            case "NAT_USER_TESTING":
                squashNature = "user";
                break;
            case "NAT_NON_FUNCTIONAL_TESTING":
                squashNature = "non-functional";
                break;
            case "NAT_PERFORMANCE_TESTING":
                squashNature = "performance";
                break;
            case "NAT_SECURITY_TESTING":
                squashNature = "security";
                break;
            case "NAT_ATDD":
                squashNature = "atdd";
                break;
            default:
                squashNature = "undefined";
                break;
        }
        return squashNature;
    }

    /**
     * Reverse of getTcType, matched exactly. A switch on a null String throws
     * NullPointerException, so this and the other export translations need a non-null code.
     */
    public static String getExportTcType(String type) {
        String squashType;
        switch (type) {
            case "TYP_COMPLIANCE_TESTING":
                squashType = "compliance";
                break;
            case "TYP_CORRECTION_TESTING":
                squashType = "correction";
                break;
            case "TYP_EVOLUTION_TESTING":
                squashType = "evolution";
                break;
            case "TYP_REGRESSION_TESTING":
                squashType = "regression";
                break;
            case "TYP_END_TO_END_TESTING":
                squashType = "end-to-end";
                break;
            case "TYP_PARTNER_TESTING":
                squashType = "partner";
                break;
            default:
                squashType = "undefined";
                break;
        }
        return squashType;
    }

    /**
     * Reverse of getRqmCriticality. UNDEFINED and any other unmatched code give undefined.
     */
    public static String getExportRqmCriticality(String criticality) {
        String squashCriticality;
        switch (criticality) {
            case "CRITICAL":
                squashCriticality = "critical";
                break;
            case "MAJOR":
                squashCriticality = "major";
                break;
            case "MINOR":
                squashCriticality = "minor";
                break;
            default:
                squashCriticality = "undefined";
                break;
        }
        return squashCriticality;
    }

    /**
     * Reverse of getRqmCategory over the same ten codes. A code outside them gives undefined.
     */
    public static String getExportRqmCategory(String category) {
        String squashCategory;
        switch (category) {
            case "CAT_FUNCTIONAL":
                squashCategory = "functional";
                break;
            case "CAT_NON_FUNCTIONAL":
                squashCategory = "non-functional";
                break;
            case "CAT_USE_CASE":
                squashCategory = "use-case";
                break;
            case "CAT_BUSINESS":
                squashCategory = "business";
                break;
            case "CAT_TEST_REQUIREMENT":
                squashCategory = "test-requirement";
                break;
            case "CAT_ERGONOMIC":
                squashCategory = "ergonomic";
                break;
            case "CAT_PERFORMANCE":
                squashCategory = "performance";
                break;
            case "CAT_TECHNICAL":
                squashCategory = "technical";
                break;
            case "CAT_USER_STORY":
                squashCategory = "user-story";
                break;
            case "CAT_SECURITY":
                squashCategory = "security";
                break;
            default:
                squashCategory = "undefined";
                break;
        }
        return squashCategory;
    }
}
