package logic.api;

import gui.scenes.ImportScene;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import logic.helpers.Constants;
import logic.helpers.GeneralHelper;
import logic.helpers.JsonHelper;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Import manager contains methods relating to importing of json file.
 */
public class ImportManager {

	/**
	 * Set from the constructor argument and used for every create and delete request this class
	 * sends.
	 */
	private ConnectionManager connectionManager;
	/**
	 * Set at the start of each importJson call. getSuite, getItem, parseSuite and parseItem all
	 * read it to choose JSON keys and endpoints.
	 */
	private TestDocumentType type;
	private JsonHelper jsonHelper;

	/**
	 * Keyed by GeneralHelper.getIdFromReference of each requirement reference, not by the raw
	 * reference. Stays null until a requirement import runs on this instance.
	 */
	public HashMap<String, String> allRequirements; //RQM reference, RQM id (in URL)
	/**
	 * Static, so test cases recorded here are shared by every ImportManager instance.
	 */
	public static HashMap<String, String> allTestCases; //TC reference, TC id (in URL)

	private ArrayList<Integer> verRqms;

	/**
	 * Contructor of ImportManager.
	 *
	 * @param connectionManager - instance of already declared ConnectionManager.
	 */
	public ImportManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
		jsonHelper = new JsonHelper();
	}

	/**
	 * Import a json file.
	 *
	 * @param fileName  - file name - full path and extension.
	 * @param projectId - id of project.
	 * @param type      - type of document - requirement, test case.
	 */
	public void importJson(String fileName, String projectId, TestDocumentType type) {
		JSONParser jsonParser = new JSONParser();
		BufferedReader bf = null;
		Object suiteObj = null;
		this.type = type;

		// Only the map for the current type is replaced. A test case import therefore keeps the
		// requirement ids from an earlier requirement import on the same instance, which
		// addVerifiedRequirementId relies on.
		if (this.type == TestDocumentType.Requirement)
			allRequirements = new HashMap<>();
		else
			allTestCases = new HashMap<>();

		// Reading or parsing fails before any request is sent, so nothing is created for a file
		// that cannot be read or parsed.
		try {
			bf = new BufferedReader(
					new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8));
			suiteObj = jsonParser.parse(bf);
		} catch (ParseException | IOException e) {
			GeneralHelper.writeOutput("Problem with file '" + fileName + "': " + e.getMessage(), ImportScene.instance != null ? ImportScene.instance.outputText : null, true);
			if (bf != null) {
				try {
					bf.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			return;
		}


		// The top level must be a JSON array. Each element is an object that wraps its suite under
		// "rqs" or "ts".
		try {
			JSONArray suiteList = (JSONArray) suiteObj;
			// Top-level suites hang directly under the project, so the project id is the parent and
			// isProject is true.
			suiteList.forEach(suite -> parseSuite(getSuite((JSONObject) suite), projectId, true));
		} finally {
			try {
				bf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private JSONObject getSuite(JSONObject object) {
		final String suite = type == TestDocumentType.Requirement ? "rqs" : "ts";
		return (JSONObject) object.get(suite);
	}

	private JSONObject getItem(JSONObject object) {
		final String item = type == TestDocumentType.Requirement ? "rqm" : "tc";
		return (JSONObject) object.get(item);
	}

	private JSONObject getVerifyingRqm(JSONObject object) {
		return object;
	}

	/**
	 * Recursive method that parses a suite and calls method to create that suite. After creating a suite,
	 * a list of items and suites that are stored in the suite will be created.
	 *
	 * @param jsonObject - a parsed suite, stored in JSONObject
	 * @param parentID   - id of parent.
	 * @param isProject  - indicate whether in parent folder or directly in project
	 */

	@SuppressWarnings("unchecked")
	private void parseSuite(JSONObject jsonObject, String parentID, boolean isProject) {
		String name = (String) jsonObject.get("name");
		String prefix = (String) jsonObject.get("prefix");
		String description = (String) jsonObject.get("description");

		// The suite is created before its contents because its returned id becomes the parent of
		// its items and child suites. A prefix "RQ1" with name "Login" gives the title "RQ1 -
		// Login".
		String currentSuiteId = type == TestDocumentType.Requirement ?
				createRequirementSuite(prefix + " - " + name, description, parentID, isProject) :
				createTestSuite(prefix + " - " + name, description, parentID, isProject);
		GeneralHelper.writeOutput("Creating " + (type == TestDocumentType.TestCase ? "test suite" : "requirement suite") + " '" + prefix + " - " + name + "'.", ImportScene.instance != null ? ImportScene.instance.outputText : null, false);

		final String itemList = type == TestDocumentType.Requirement ? "rqmList" : "tcList";

		Object itemObj = jsonObject.get(itemList);
		if (itemObj != null) { //If the item list is missing, do nothing.
			JSONArray itemArray = (JSONArray) itemObj;
			// Items are created before child suites, and child suites are walked depth-first.
			itemArray.forEach(item -> parseItem(getItem((JSONObject) item), currentSuiteId));
		}

		final String suiteList = type == TestDocumentType.Requirement ? "rqsList" : "tsList";
		Object suiteObj = jsonObject.get(suiteList);

		if (suiteObj != null) { //If the suite list is missing, do nothing.
			JSONArray suiteArray = (JSONArray) suiteObj;
			suiteArray.forEach(suite -> parseSuite(getSuite((JSONObject) suite), currentSuiteId, false));
		}
	}

	/**
	 * Method parses content of an item that is stored in a suite, then call method to create the item.
	 *
	 * @param jsonObject - a parsed item, stored in JSONObject
	 * @param parentID   - id of parent suite
	 */
	private void parseItem(JSONObject jsonObject, String parentID) {
		// The item's "prefix" is passed on as its reference.
		String name = (String) jsonObject.get("name");
		String prefix = (String) jsonObject.get("prefix");
		String description = (String) jsonObject.get("description");
		if (this.type == TestDocumentType.Requirement) {
			String criticality = (String) jsonObject.get("criticality");
			String category = (String) jsonObject.get("category");
			createRequirement(prefix, name, description, criticality, category, parentID);
		} else {
			String prerequisite = (String) jsonObject.get("prerequisite");
			String importance = (String) jsonObject.get("importance");
			String nature = (String) jsonObject.get("nature");
			String type = (String) jsonObject.get("type");

			JSONArray steps = (JSONArray) jsonObject.get("steps");
			// Either array may be absent, in which case null is passed on.
			JSONArray verRqmArray = (JSONArray) jsonObject.get("verified_requirements");

			createTestCase(prefix, name, description, prerequisite, importance, nature, type, parentID, steps, verRqmArray);
		}
	}

	/**
	 * The method sends request to API to create one test case.
	 *
	 * @param reference    - reference of test case.
	 * @param title        - title of test case.
	 * @param description  - description of test case.
	 * @param prerequisite - prerequisites of test case.
	 * @param importance   - level of importance.
	 * @param nature       - nature of test case.
	 * @param type         - type of test case.
	 * @param parentId     - id of suite that the test case is stored.
	 * @param steps        - steps of test case.
	 * @param verRqmArray  - array of verifying requirements.
	 */
	@SuppressWarnings("unchecked")
	private void createTestCase(String reference, String title, String description, String prerequisite, String importance, String nature, String type, String parentId, JSONArray steps, JSONArray verRqmArray) {
		// Reset for every test case. It stays null when "verified_requirements" is absent and is
		// an empty list when the array is present.
		verRqms = null;
		if (verRqmArray != null) {
			verRqms = new ArrayList<>();
			verRqmArray.forEach(this::addVerifiedRequirementId);
		}

		// A missing value is looked up as an empty string rather than null.
		String formattedImportance = GeneralHelper.getTcImportance(importance == null ? "" : importance);
		String formattedNature = GeneralHelper.getTcNature(nature == null ? "" : nature);
		String formattedType = GeneralHelper.getTcType(type == null ? "" : type);

		JSONObject body = jsonHelper.getTestCaseBody(reference, title, description, prerequisite, formattedImportance, formattedNature, formattedType, parentId, steps, verRqms);

		String responseBody = connectionManager.sendPostRequest(body.toString(), Constants.TEST_CASE_ENDPOINT);
		String tcId = GeneralHelper.getIdFromBody(responseBody);

		// Later lookups use the reference. If two test cases share a reference, the later id
		// replaces the earlier one.
		allTestCases.put(reference, tcId);

		GeneralHelper.writeOutput("Creating test case '" + reference + ": " + title + "'.", ImportScene.instance != null ? ImportScene.instance.outputText : null, false);
	}

	/**
	 * The method sends request to API to create one test case suite.
	 *
	 * @param title       - title of test case suite.
	 * @param description - description of test case suite.
	 * @param parentId    - id of parent suite.
	 * @param isProject   - indicate whether in parent folder or directly in project.
	 * @return suite id - id of new suite.
	 */
	@SuppressWarnings("unchecked")
	private String createTestSuite(String title, String description, String parentId, boolean isProject) {
		JSONObject body = jsonHelper.getTestSuiteBody(title, description, parentId, isProject);

		String responseBody = connectionManager.sendPostRequest(body.toString(), Constants.TEST_SUITE_ENDPOINT);

		return GeneralHelper.getIdFromBody(responseBody);
	}

	/**
	 * The method sends request to API to create one requirement.
	 *
	 * @param reference   - reference of requirement.
	 * @param title       - title of requirement.
	 * @param description - description of requirement.
	 * @param criticality - level of criticality.
	 * @param category    - category of requirement.
	 * @param parentId    - id of suite that stores the requirement.
	 */
	@SuppressWarnings("unchecked")
	private void createRequirement(String reference, String title, String description, String criticality, String category, String parentId) {
		String formattedCriticality = GeneralHelper.getRqmCriticality(criticality == null ? "" : criticality);
		String formattedCategory = GeneralHelper.getRqmCategory(category == null ? "" : category);

		JSONObject body = jsonHelper.getRequirementBody(reference, title, description, formattedCriticality, formattedCategory, parentId);

		String responseBody = connectionManager.sendPostRequest(body.toString(), Constants.REQUIREMENT_ENDPOINT);

		String rqmId = GeneralHelper.getIdFromBody(responseBody);

		// addVerifiedRequirementId looks up the "id" of each verified requirement in this map, so
		// that id must equal the key derived here.
		allRequirements.put(GeneralHelper.getIdFromReference(reference), rqmId);

		GeneralHelper.writeOutput("Creating requirement '" + reference + ": " + title + "'.", ImportScene.instance != null ? ImportScene.instance.outputText : null, false);
	}

	/**
	 * The method sends request to API to create one requirement suite.
	 *
	 * @param title       - title of requirement suite.
	 * @param description - description of requirement suite.
	 * @param parentId    - id of parent suite.
	 * @param isProject   - indicate whether in parent folder or directly in project.
	 * @return suite id - id of new suite.
	 */
	@SuppressWarnings("unchecked")
	private String createRequirementSuite(String title, String description, String parentId, boolean isProject) {
		JSONObject body = jsonHelper.getRequirementSuiteBody(title, description, parentId, isProject);

		String responseBody = connectionManager.sendPostRequest(body.toString(), Constants.REQUIREMENT_SUITE_ENDPOINT);

		return GeneralHelper.getIdFromBody(responseBody);
	}

	/**
	 * Delete all suites from the project.
	 *
	 * @param type      - type of document - requirement, test case.
	 * @param projectId - id of the project.
	 */
	public void deleteAllFoldersFromProject(TestDocumentType type, String projectId) {
		// Requests a single page of up to 2000 library entries.
		String responseBody = connectionManager.sendGetRequest(Constants.PROJECT_ENDPOINT + "/" + projectId + "/" + (type == TestDocumentType.TestCase ? Constants.TEST_CASE_LIBRARY_ENDPOINT : Constants.REQUIREMENT_LIBRARY_ENDPOINT) + "/" + Constants.FOLDER_CONTENT_ENDPOINT + "?size=2000");

		JSONParser parser = new JSONParser();

		try {
			Object obj = parser.parse(responseBody);
			JSONObject jo = (JSONObject) obj;
			JSONObject folders = (JSONObject) jo.get("_embedded");
			// A response without "_embedded" means the library is empty, so nothing is deleted.
			if (folders == null) {
				GeneralHelper.writeOutput("Project does not contain any " + (type == TestDocumentType.TestCase ? "test cases" : "requirements"), ImportScene.instance != null ? ImportScene.instance.outputText : null, false);
				return;
			}

			JSONArray array = (JSONArray) folders.get(type == TestDocumentType.TestCase ? "test-case-library-content" : "requirement-library-content");
			// Each top-level library entry is deleted through the folder endpoint by its "id".
			for (Object o : array) {
				JSONObject folderObject = (JSONObject) o;
				String folderId = folderObject.get("id").toString();
				String folderName = folderObject.get("name").toString();
				GeneralHelper.writeOutput("Deleting " + (type == TestDocumentType.TestCase ? "test case " : "requirement ") + "folder '" + folderName + "'.", ImportScene.instance != null ? ImportScene.instance.outputText : null, false);

				connectionManager.sendDeleteRequest((type == TestDocumentType.TestCase ? Constants.TEST_SUITE_ENDPOINT : Constants.REQUIREMENT_SUITE_ENDPOINT) + "/" + folderId);
			}

		} catch (ParseException | NullPointerException e) {
			GeneralHelper.writeOutput(e.getMessage(), ImportScene.instance != null ? ImportScene.instance.outputText : null, true);
		}
	}

	/**
	 * The method add 1 rqm as a verifying requirement to the test case.
	 *
	 * @param verRqmObj - Object - verifying requirement.
	 */

	private void addVerifiedRequirementId(Object verRqmObj) {
		// Without an earlier requirement import on this instance, nothing is added, and verRqms
		// stays an empty list.
		if (allRequirements == null) {
			GeneralHelper.writeOutput("TC has verifying requirement, but requirements are not imported!", ImportScene.instance != null ? ImportScene.instance.outputText : null, true);
			return;
		}
		// Each entry must be a JSON object with an "id" field.
		String idR = getVerifyingRqm((JSONObject) verRqmObj).get("id").toString();
		String id = allRequirements.get(idR);
		if (id != null) {
			try {
				// Requirement ids must be numeric. A non-numeric id is reported and skipped, and
				// the test case is still created.
				verRqms.add(Integer.parseInt(id));
			} catch (NumberFormatException ex) {
				System.err.println("Cannot cast '" + id + "' to integer!");
			}
		} else {
			GeneralHelper.writeOutput("'" + idR + "' is not valid id of RQM.", ImportScene.instance != null ? ImportScene.instance.outputText : null, true);
		}
	}

}
