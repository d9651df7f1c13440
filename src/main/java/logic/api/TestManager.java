package logic.api;

import gui.scenes.ImportScene;

import java.util.HashMap;

import logic.helpers.Constants;
import logic.helpers.GeneralHelper;
import logic.helpers.JsonHelper;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Methods for writing test results to the Squash TM.
 */

public class TestManager {
	/**
	 * Static, so each new TestManager replaces the connection and helper used by all instances,
	 * including the static create methods.
	 */
	private static ConnectionManager connectionManager;
	private static JsonHelper jsonHelper;

	/**
	 * Set by createIteration or createIterationByName, which must run before writeResults.
	 */
	private static String iterationId;
	/**
	 * Written by createIterationTestPlanItem and read straight after by createExecution for the
	 * same result.
	 */
	private static String currentIterationTestPlanItem;
	private static HashMap<String, String> projectTestCases; //TC reference, id in URL
	private HashMap<String, String> projectCampaigns; //campaign name, campaign id
	private HashMap<String, String> campaignIterations; //iteration name, iteration id

	/**
	 * Both counters start at 1. Every campaign or iteration listed by the save methods adds one,
	 * and the counters are not reset when a list is reloaded.
	 */
	private int currentCampaignNumber;
	private int currentIterationNumber;

	public JSONArray testResultsList;

	/**
	 * Contructor of TestManager.
	 *
	 * @param connectionManager - instance of already declared ConnectionManager.
	 */
	public TestManager(ConnectionManager connectionManager) {
		TestManager.connectionManager = connectionManager;
		this.currentCampaignNumber = Constants.DEFAULT_CURRENT_CAMPAIGN_NUMBER;
		this.currentIterationNumber = Constants.DEFAULT_CURRENT_ITERATION_NUMBER;
		jsonHelper = new JsonHelper();
	}

	/**
	 * Create test plan items and executions for each test result.
	 */
	@SuppressWarnings("unchecked")
	public void writeResults() {
		// testResultsList must be set first. Each entry must be an object with "id" (a test case
		// reference) and "result".
		testResultsList.forEach(testResult -> writeResult((JSONObject) testResult));
	}

	/**
	 * create test plan item and execution for a test result
	 *
	 * @param testResult - testcase and result
	 */
	private void writeResult(JSONObject testResult) {
		String reference = (String) testResult.get("id");
		String result = (String) testResult.get("result");
		// Needs saveAllTestCasesInProject to have filled projectTestCases first.
		String tcId = projectTestCases.get(reference);

		if (tcId != null) {
			// The result must be present here. It is upper-cased, so "passed" is sent as "PASSED".
			GeneralHelper.writeOutput("Writing test result of '" + reference + "' with status: '" + result.toUpperCase() + "'.", ImportScene.instance != null ? ImportScene.instance.outputText : null, false);
			// The plan item must be created first because its id, kept in a static field, is where
			// the execution is created.
			createIterationTestPlanItem(tcId, iterationId);
			createExecution(currentIterationTestPlanItem, result.toUpperCase());
		} else {
			GeneralHelper.writeOutput("Cannot find TC for test: " + reference, ImportScene.instance != null ? ImportScene.instance.outputText : null, true);
		}
	}

	/**
	 * Loop through all existing test cases in a project, put them to the projectTestCases map as "TC reference", "TC id",
	 * to be written test results later.
	 *
	 * @param projectId - id of project
	 */
	protected void saveAllTestCasesInProject(String projectId) {
		JSONParser parser = new JSONParser();
		// The map is replaced before the request, so an empty or failed response leaves it empty
		// rather than stale.
		projectTestCases = new HashMap<>();
		try {
			// Reads a single page of up to 1000 test cases.
			Object obj = parser.parse(connectionManager.sendGetRequest(Constants.PROJECT_ENDPOINT + "/" + projectId + "/" + Constants.TEST_CASE_ENDPOINT + "?size=1000"));
			JSONObject jo = (JSONObject) obj;

			JSONObject testCases = (JSONObject) jo.get("_embedded");
			if (testCases == null) {
				GeneralHelper.writeOutput("No test case found in project!", ImportScene.instance != null ? ImportScene.instance.outputText : null, true);
				return;
			}

			JSONArray array = (JSONArray) testCases.get("test-cases");
			for (Object o : array) {
				JSONObject tc = (JSONObject) o;
				// If references repeat, the last id listed wins.
				projectTestCases.put(tc.get("reference").toString(), tc.get("id").toString());
			}

		} catch (ParseException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Save a map of all campaigns in the project as a class variable.
	 *
	 * @param projectId - id of project.
	 */
	protected void saveAllCampaignsInProject(String projectId) {
		JSONParser parser = new JSONParser();
		projectCampaigns = new HashMap<>();
		try {
			Object obj = parser.parse(connectionManager.sendGetRequest(Constants.PROJECT_ENDPOINT + "/" + projectId + "/" + Constants.CAMPAIGN_ENDPOINT + "?size=1000"));
			JSONObject jo = (JSONObject) obj;
			JSONObject campaigns = (JSONObject) jo.get("_embedded");
			if (campaigns == null) {
				return;
			}

			JSONArray array = (JSONArray) campaigns.get("campaigns");
			for (Object o : array) {
				JSONObject campaign = (JSONObject) o;
				// If campaign names repeat, the last id listed wins.
				projectCampaigns.put(campaign.get("name").toString(), campaign.get("id").toString());
				currentCampaignNumber++;
			}

		} catch (ParseException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Save a map of all iterations in a campaign as a class variable.
	 *
	 * @param campaignId - id of campaign.
	 */
	protected void saveAllIterationsInCampaign(String campaignId) {
		JSONParser parser = new JSONParser();
		campaignIterations = new HashMap<>();
		try {
			Object obj = parser.parse(connectionManager.sendGetRequest(Constants.CAMPAIGN_ENDPOINT + "/" + campaignId + "/" + Constants.ITERATION_ENDPOINT + "?size=1000"));
			JSONObject jo = (JSONObject) obj;
			JSONObject iterations = (JSONObject) jo.get("_embedded");
			if (iterations == null) {
				return;
			}

			JSONArray array = (JSONArray) iterations.get("iterations");
			for (Object o : array) {
				JSONObject iteration = (JSONObject) o;
				campaignIterations.put(iteration.get("name").toString(), iteration.get("id").toString());
				currentIterationNumber++;
			}

		} catch (ParseException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return the id of today's campaign. If there is no campaign for today in the project, a new one is created.
	 *
	 * @param projectId - id of project.
	 * @return String id of today's campaign.
	 */
	protected String getTodayCampaign(String projectId) {
		String today = GeneralHelper.getCurrentDay();
		// Matches only a campaign named exactly Constants.CAMPAIGN_PREFIX followed by
		// GeneralHelper.getCurrentDay().
		String campaignId = projectCampaigns.get(Constants.CAMPAIGN_PREFIX + today);
		if (campaignId == null) {
			GeneralHelper.writeOutput("There is no campaign for today (" + today + ").", ImportScene.instance != null ? ImportScene.instance.outputText : null, false);
			// The reference is taken before the count is incremented, so the first campaign gets "01".
			String reference = getCampaignReference();
			currentCampaignNumber++;
			return createCampaign(projectId, Constants.CAMPAIGN_PREFIX + today, reference, "");
		}
		GeneralHelper.writeOutput("There is campaign for today (" + today + ").", ImportScene.instance != null ? ImportScene.instance.outputText : null, false);
		return campaignId;
	}

	/**
	 * Return the id of the campaign with the given name. If there is no such campaign, a new one is created.
	 *
	 * @param projectId    - id of project.
	 * @param campaignName - name of campaign, get from user input.
	 * @return String id of the campaign.
	 */
	protected String getCampaignByName(String projectId, String campaignName) {
		String campaignId = projectCampaigns.get(campaignName);
		if (campaignId == null) {
			GeneralHelper.writeOutput("There is no campaign '" + campaignName + "'.", ImportScene.instance != null ? ImportScene.instance.outputText : null, false);
			currentCampaignNumber++;
			// Created with an empty reference, but the counter still advances.
			return createCampaign(projectId, campaignName, "", "");
		}
		return campaignId;
	}

	/**
	 * Return a String of campaign number by counting from 1. After another campaign is created, the number is incremented by 1.
	 *
	 * @return Number of current campaign in String format.
	 */
	private String getCampaignReference() {
		// Pads to two digits: 7 gives "07" and 12 gives "12".
		return currentCampaignNumber < 10 ? ("0" + currentCampaignNumber) : ("" + currentCampaignNumber);
	}

	/**
	 * Return a String of iteration number by counting from 1. After another iteration is created, the number is incremented by 1.
	 *
	 * @return Number of current iteration in String format.
	 */
	private String getIterationReference() {
		return currentIterationNumber < 10 ? ("0" + currentIterationNumber) : ("" + currentIterationNumber);
	}

	/**
	 * Create a campaign.
	 *
	 * @param projectId - id of the project, the campaign is created in.
	 * @param name      - campaign name
	 * @param reference - campaign reference
	 * @param desc      - campaign description
	 * @return id of new campaign.
	 */
	@SuppressWarnings("unchecked")
	protected String createCampaign(String projectId, String name, String reference, String desc) {
		GeneralHelper.writeOutput("Creating campaign: " + name, ImportScene.instance != null ? ImportScene.instance.outputText : null, false);
		JSONObject body = jsonHelper.getCampaignBody(projectId, name, reference, desc);
		String responseBody = connectionManager.sendPostRequest(body.toString(), Constants.CAMPAIGN_ENDPOINT);

		return GeneralHelper.getIdFromBody(responseBody);
	}

	/**
	 * Create an iteration in a campaign.
	 *
	 * @param campaignId - id of the campaign, the iteration is created in.
	 */
	@SuppressWarnings("unchecked")
	protected void createIteration(String campaignId) {
		String currentTime = GeneralHelper.getCurrentTime();
		String iterationName = Constants.ITERATION_PREFIX + currentTime;
		GeneralHelper.writeOutput("Creating test iteration: " + iterationName, ImportScene.instance != null ? ImportScene.instance.outputText : null, false);
		JSONObject body = jsonHelper.getIterationBody(iterationName, getIterationReference(), "", campaignId);
		String responseBody = connectionManager.sendPostRequest(body.toString(), Constants.CAMPAIGN_ENDPOINT + "/" + campaignId + "/" + Constants.ITERATION_ENDPOINT);

		/* Save id of created iteration in order to create items inside of it */
		iterationId = GeneralHelper.getIdFromBody(responseBody);
	}

	/**
	 * Create an iteration in a campaign.
	 *
	 * @param campaignId    - id of the campaign, the iteration is created in.
	 * @param iterationName - name of the iteration, get from user input.
	 */
	@SuppressWarnings("unchecked")
	protected void createIterationByName(String campaignId, String iterationName) {
		GeneralHelper.writeOutput("Creating test iteration: " + iterationName, ImportScene.instance != null ? ImportScene.instance.outputText : null, false);
		// Uses an empty reference and leaves currentIterationNumber unchanged.
		JSONObject body = jsonHelper.getIterationBody(iterationName, "", "", campaignId);
		String responseBody = connectionManager.sendPostRequest(body.toString(), Constants.CAMPAIGN_ENDPOINT + "/" + campaignId + "/" + Constants.ITERATION_ENDPOINT);

		/* Save id of created iteration in order to create items inside of it */
		iterationId = GeneralHelper.getIdFromBody(responseBody);
	}

	/**
	 * New test plan item is created
	 *
	 * @param testCaseId  - id of test case
	 * @param iterationId - id of iteration
	 */
	@SuppressWarnings("unchecked")
	private static void createIterationTestPlanItem(String testCaseId, String iterationId) {
		JSONObject body = jsonHelper.getIterationTestPlanItemBody(testCaseId);

		String responseBody = connectionManager.sendPostRequest(body.toString(), Constants.ITERATION_ENDPOINT + "/" + iterationId + "/" + Constants.ITERATION_ITEM_ENDPOINT);

		/* Save id of created test plan item in order to create execution */
		currentIterationTestPlanItem = GeneralHelper.getIdFromBody(responseBody);
	}

	/**
	 * create new execution for a test case
	 *
	 * @param currentIterationTestPlanItem - id of test plan item
	 * @param result                       - result of execution
	 */
	@SuppressWarnings("unchecked")
	private static void createExecution(String currentIterationTestPlanItem, String result) {
		// The execution is created with an empty body, and its status is set afterwards.
		String responseBody = connectionManager.sendPostRequest("", Constants.ITERATION_TEST_PLAN_ENDPOINT + "/" + currentIterationTestPlanItem + "/" + Constants.EXECUTION_ENDPOINT);

		String executionId = GeneralHelper.getIdFromBody(responseBody);

		JSONObject body = jsonHelper.getExecutionBody(result);

		// The PATCH targets the execution id returned by the POST just above.
		connectionManager.sendPatchRequest(body.toString(), Constants.EXECUTION_ENDPOINT + "/" + executionId);
	}
}
