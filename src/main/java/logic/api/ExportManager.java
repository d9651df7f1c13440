/*
 * Exports a project's test-case or requirement library as a pretty-printed JSON file by walking
 * its folder tree over the REST API. exportJson lists the library's top-level entries and hands
 * each to getFolder, which calls getFolderContent, which calls getFolder again for each
 * sub-folder, so the recursion depth follows the folder depth. Each folder costs one GET for its
 * header and one for its content listing, each unit one more, and each verified requirement of a
 * test case one more. The get* parsers turn raw responses into export bodies through JsonHelper,
 * and caught failures go to GeneralHelper.writeOutput with the export scene's text area when that
 * scene exists. TestDocumentType selects both the endpoints and the output keys, so the two
 * library kinds share one code path.
 */
package logic.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import gui.scenes.ExportScene;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import logic.helpers.Constants;
import logic.helpers.GeneralHelper;
import logic.helpers.JsonHelper;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ExportManager {

    /**
     * Every request in the export goes through this shared connection.
     */
    private ConnectionManager connectionManager;
    private JsonHelper jsonHelper;

    public ExportManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        this.jsonHelper = new JsonHelper();
    }

    /**
     * Only one page of library content is requested, with size=2000; an existing fileName is
     * overwritten once the whole tree has been gathered.
     */
    public void exportJson(TestDocumentType type, String fileName, String projectId) {
        // get project library content
        String responseBody = connectionManager.sendGetRequest(Constants.PROJECT_ENDPOINT + "/" + projectId + "/" +
            ((type == TestDocumentType.TestCase) ? Constants.TEST_CASE_LIBRARY_ENDPOINT : Constants.REQUIREMENT_LIBRARY_ENDPOINT) + "/" + Constants.FOLDER_CONTENT_ENDPOINT + "?size=2000");        

        JSONParser parser = new JSONParser();
        JSONArray exportFolder = new JSONArray();
        
        try {            
            Object obj = parser.parse(responseBody);
            JSONObject jo = (JSONObject) obj;
            JSONObject folders = (JSONObject) jo.get("_embedded");
            
            // With no "_embedded" section the export stops here and no file is written.
            if (folders == null) {
                GeneralHelper.writeOutput("Project does not contain any " + ((type == TestDocumentType.TestCase) ? "test cases" : "requirements"),
                    (ExportScene.instance != null) ? ExportScene.instance.outputText : null, true);
                return;
            }

            JSONArray array = (JSONArray) folders.get((type == TestDocumentType.TestCase) ? "test-case-library-content" : "requirement-library-content");            

            // Each top-level entry is treated as a folder and exported with its whole subtree.
            for (Object o : array) {                    
                JSONObject folderObject = (JSONObject) o;
                String folderId = folderObject.get("id").toString();

                JSONObject folder = getFolder(type, folderId);
                exportFolder.add(folder);
            }

            // json-simple writes compact text, so the string is re-parsed with Gson only to
            // pretty-print it.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            JsonParser jsonParser = new JsonParser();
            JsonElement prettyJsonElement = jsonParser.parse(exportFolder.toJSONString());
            String prettyJsonString = gson.toJson(prettyJsonElement);
            
            // An existing file with this name is overwritten, and the text is written as UTF-8. The
            // writer is closed even when the write fails.
            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
                bw.write(prettyJsonString);
                bw.flush();
            }
            
        } catch (ParseException | IOException e) {
            // A parse failure here means no file is written; an I/O failure may leave a partly
            // written file.
            GeneralHelper.writeOutput("Cannot obtain content of project! " + e.getMessage(), 
                    (ExportScene.instance != null) ? ExportScene.instance.outputText : null, true);
        }
    }

    /**
     * Fills two caller-owned arrays: sub-folders go to contentFolder as getFolder results, units
     * go to contentUnit wrapped as {"tc": ...} or {"rqm": ...}. A null response or a missing field
     * raises NullPointerException, which is caught, so the folder keeps only the entries added
     * before the failure.
     */
    private void getFolderContent(JSONArray contentFolder, JSONArray contentUnit, String parentId, TestDocumentType type) {
        String responseBody = connectionManager.sendGetRequest(((type == TestDocumentType.TestCase) ? Constants.TEST_SUITE_ENDPOINT : Constants.REQUIREMENT_SUITE_ENDPOINT) + "/" + parentId + "/" + Constants.FOLDER_CONTENT_ENDPOINT);        

        JSONParser parser = new JSONParser();

        try {
            Object obj = parser.parse(responseBody);
            JSONObject jo = (JSONObject) obj;
            JSONObject contents = (JSONObject) jo.get("_embedded");

            // A folder with no "_embedded" section is empty and is skipped without a message.
            if (contents == null) return;
            
            JSONArray array = (JSONArray) contents.get("content");             

            for (Object o : array) {                    
                JSONObject folderContent = (JSONObject) o;
                String folderContentType = folderContent.get("_type").toString();

                // The _type label is matched in lower case, and both label kinds are accepted
                // whatever the export type; type alone picks the endpoint and the wrapper key.
                switch (folderContentType.toLowerCase()) {
                    case "test-case":
                    case "requirement": {
                        String unitId = folderContent.get("id").toString();                        
                        
                        String response = connectionManager.sendGetRequest(((type == TestDocumentType.TestCase) ? Constants.TEST_CASE_ENDPOINT : Constants.REQUIREMENT_ENDPOINT) + "/" + unitId);
                        // A unit that cannot be parsed yields null here and is still added, giving
                        // an entry such as {"tc": null}.
                        JSONObject unit = (type == TestDocumentType.TestCase) ? getTestCase(response) : getRequirement(response);             
                        
                        JSONObject unitObj = new JSONObject();
                        unitObj.put((type == TestDocumentType.TestCase) ? "tc" : "rqm", unit);
                        contentUnit.add(unitObj);
                        break;
                    }                    
                    case "test-case-folder":
                    case "requirement-folder": {
                        String folderId = folderContent.get("id").toString();                        
                        
                        JSONObject folder = getFolder(type, folderId);
                        contentFolder.add(folder);
                        break;
                    }
                    // Unknown content types are reported and skipped, and the loop continues with
                    // the next entry.
                    default:                    
                        GeneralHelper.writeOutput("Invalid type! " + folderContentType, 
                                (ExportScene.instance != null) ? ExportScene.instance.outputText : null, true);
                    
                }
            }         
            
        } catch (ParseException | NullPointerException e) {
            GeneralHelper.writeOutput("Cannot obtain content of folder! " + e.getMessage(), 
                    (ExportScene.instance != null) ? ExportScene.instance.outputText : null, true);            
        }
    }

    /**
     * Builds {"ts": {suite body, "tsList": [...], "tcList": [...]}} or the rqs/rqsList/rqmList
     * equivalent; e.g. a suite holding two test cases and no sub-folders gives {"ts": {body,
     * "tcList": [{"tc": ...}, {"tc": ...}]}} with no tsList key.
     */
    private JSONObject getFolder(TestDocumentType type, String id) {
        String endpoint = ((type == TestDocumentType.TestCase) ? Constants.TEST_SUITE_ENDPOINT : Constants.REQUIREMENT_SUITE_ENDPOINT) + "/" + id;
        String response = connectionManager.sendGetRequest(endpoint);
        JSONObject folder = (type == TestDocumentType.TestCase) ? getTestSuite(response) : getRequirementSuite(response);
        // A suite that cannot be read still exports its content, under an empty suite body.
        if (folder == null) {
            folder = new JSONObject();
        }
        
        JSONArray contentFolders = new JSONArray();
        JSONArray contentUnits = new JSONArray();

        getFolderContent(contentFolders, contentUnits, id, type);            

        // Empty lists are left out instead of being written as empty arrays.
        if (contentFolders.size() > 0) {
            folder.put((type == TestDocumentType.TestCase) ? "tsList" : "rqsList", contentFolders);
        }

        if (contentUnits.size() > 0) {
            folder.put((type == TestDocumentType.TestCase) ? "tcList" : "rqmList", contentUnits);
        }

        JSONObject folderObj = new JSONObject();
        folderObj.put((type == TestDocumentType.TestCase) ? "ts" : "rqs", folder);
        
        return folderObj;
    }

    /**
     * The suite needs both "name" and "description"; a missing key or a null response is caught as
     * NullPointerException and gives null, which getFolder replaces with an empty body.
     */
    private JSONObject getRequirementSuite(String response) {
        JSONParser parser = new JSONParser();

        try {
            Object object = parser.parse(response);
            JSONObject folder = (JSONObject) object;
    
            String rqsName = folder.get("name").toString();
            String rqsDescription = folder.get("description").toString();

            // Progress messages pass false to writeOutput, while failure messages pass true.
            GeneralHelper.writeOutput("Exporting requirement suite '" + rqsName + "'.", 
                    (ExportScene.instance != null) ? ExportScene.instance.outputText : null, false);
            
            return jsonHelper.getExportRequirementSuiteBody(rqsName, rqsDescription);                        
        } catch (ParseException | NullPointerException e) {
            GeneralHelper.writeOutput("Cannot obtain requirement suite! " + e.getMessage(), 
                    (ExportScene.instance != null) ? ExportScene.instance.outputText : null, true);            
            return null;
        }        
    }

    /**
     * Reads fields from "current_version" and maps criticality and the category code to export
     * values through GeneralHelper; any missing field yields null for the whole requirement.
     */
    private JSONObject getRequirement(String response) {
        JSONParser parser = new JSONParser();

        try {
            Object object = parser.parse(response);
            JSONObject obj = (JSONObject) object;  
            JSONObject currentVersion = (JSONObject) obj.get("current_version");
    
            String rqmName = currentVersion.get("name").toString();
            String rqmPrefix = currentVersion.get("reference").toString();
            String rqmDescription = currentVersion.get("description").toString();
            String rqmCriticality = GeneralHelper.getExportRqmCriticality(currentVersion.get("criticality").toString());
            JSONObject rqmCategoryObject = (JSONObject) currentVersion.get("category");
            String rqmCategory = GeneralHelper.getExportRqmCategory(rqmCategoryObject.get("code").toString());
    
            GeneralHelper.writeOutput("Exporting requirement '" + rqmPrefix + " - " + rqmName + "'.",
                    (ExportScene.instance != null) ? ExportScene.instance.outputText : null, false);
            
            return jsonHelper.getExportRequirementBody(rqmName, rqmPrefix, rqmDescription, rqmCriticality, rqmCategory);            
        } catch (ParseException | NullPointerException e) {
            GeneralHelper.writeOutput("Cannot obtain requirement! " + e.getMessage(),
                    (ExportScene.instance != null) ? ExportScene.instance.outputText : null, true);                        
            return null;
        }
    }    

    /**
     * Same shape as getRequirementSuite, for test suites.
     */
    private JSONObject getTestSuite(String response) {        
        JSONParser parser = new JSONParser();

        try {
            Object object = parser.parse(response);
            JSONObject testSuite = (JSONObject) object;
    
            String tsName = testSuite.get("name").toString();
            String tsDescription = testSuite.get("description").toString();

            GeneralHelper.writeOutput("Exporting test suite '" + tsName + "'.", 
                    (ExportScene.instance != null) ? ExportScene.instance.outputText : null, false);
            
            return jsonHelper.getExportTestSuiteBody(tsName, tsDescription);                        
        } catch (ParseException | NullPointerException e) {
            GeneralHelper.writeOutput("Cannot obtain test suite! " + e.getMessage(), (ExportScene.instance != null) ? ExportScene.instance.outputText : null, true);            
            return null;
        }
    }

    /**
     * Builds the test case with its steps in API order and one extra GET per verified requirement
     * to find its reference; a failure in any step or requirement drops the whole test case and
     * returns null.
     */
    private JSONObject getTestCase(String response) {        
        JSONParser parser = new JSONParser();

        try {
            Object object = parser.parse(response);
            JSONObject testCase = (JSONObject) object;
    
            String tcName = testCase.get("name").toString();
            String tcPrefix = testCase.get("reference").toString();
            String tcPrerequisite = testCase.get("prerequisite").toString();
            String tcDescription = testCase.get("description").toString();
            String tcImportance = GeneralHelper.getExportTcImportance(testCase.get("importance").toString());
            String tcNature = GeneralHelper.getExportTcNature(((JSONObject) testCase.get("nature")).get("code").toString());
            String tcType = GeneralHelper.getExportTcType(((JSONObject) testCase.get("type")).get("code").toString());
            
            JSONArray tcSteps = new JSONArray();
            JSONArray array = (JSONArray) testCase.get("steps"); 
    
            for (Object o : array) {                    
                JSONObject testStep = (JSONObject) o;
                String action = testStep.get("action").toString();
                String expected_result = testStep.get("expected_result").toString();                
                tcSteps.add(jsonHelper.getExportTestStepBody(action, expected_result));
            }
    
            JSONArray tcVerifiedRequirements = new JSONArray();
            array = (JSONArray) testCase.get("verified_requirements");
    
            for (Object o : array) {                
                JSONObject verReq = (JSONObject) o;
                String id = verReq.get("id").toString();
                
                // The response variable is reused, so from here on it holds the requirement, not
                // the test case.
                response = connectionManager.sendGetRequest(Constants.REQUIREMENT_ENDPOINT + "/" + id);
                object = parser.parse(response);
                
                JSONObject requirement = (JSONObject) object;
                JSONObject currentVersion = (JSONObject) requirement.get("current_version");
                // Removes every "RQM." occurrence from the reference, so "RQM.12" is exported as
                // "12".
                String reference = currentVersion.get("reference").toString().replace("RQM.", "");             
                tcVerifiedRequirements.add(jsonHelper.getExportVerifiedRequirements(reference));
            }
    
            GeneralHelper.writeOutput("Exporting test case '" + tcPrefix + " - " + tcName + "'.", 
                    (ExportScene.instance != null) ? ExportScene.instance.outputText : null, false);
            
            return jsonHelper.getExportTestCaseBody(tcName, tcPrefix, tcDescription, tcPrerequisite, tcImportance, tcNature, tcType, tcSteps, tcVerifiedRequirements);           
        } catch (ParseException | NullPointerException e) {
            GeneralHelper.writeOutput("Cannot obtain test case! " + e.getMessage(), (ExportScene.instance != null) ? ExportScene.instance.outputText : null, true);                                    
            return null;
        }
    }
}
