/*
 * Builds two kinds of JSON objects. The first kind are request bodies that tag the object, and the
 * parent it points to, with _type entries. The second kind are flatter export records without
 * _type, which carry a prefix beside the name. Values are stored as given, without mapping or
 * validation, except that step objects are rebuilt and folder names are split into a prefix and a
 * name. Every date field gets the current local day from GeneralHelper. Each call returns a fresh
 * object, and the class keeps no state.
 */
package logic.helpers;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JsonHelper {
    /**
     * GeneralHelper.createProject posts this body to the projects endpoint.
     */
    public JSONObject getProjectBody(String name,
                                     String label,
                                     String description) {
        JSONObject body = new JSONObject();

        body.put("_type", "project");
        body.put("name", name);
        body.put("label", label);
        body.put("description", description);

        return body;
    }

    /**
     * Nature and type are wrapped as {"code": ...} objects while importance stays a plain string.
     * The parent is always typed test-case-folder, so this body cannot place a test case directly
     * under a project. The steps and verified_requirements keys are added only for non-null
     * arguments; an empty list still adds an empty array.
     */
    public JSONObject getTestCaseBody(String reference,
                                      String title,
                                      String description,
                                      String prerequisite,
                                      String importance,
                                      String nature,
                                      String type,
                                      String parentId,
                                      JSONArray steps,
                                      ArrayList<Integer> verifyingId) {
        JSONObject body = new JSONObject();

        body.put("_type", "test-case");
        body.put("name", title);
        body.put("reference", reference);
        body.put("description", description);
        body.put("prerequisite", prerequisite);
        body.put("importance", importance);

        JSONObject natureObj = new JSONObject();
        natureObj.put("code", nature);
        body.put("nature", natureObj);

        JSONObject typeObj = new JSONObject();
        typeObj.put("code", type);
        body.put("type", typeObj);

        JSONObject testSuite = new JSONObject();
        testSuite.put("_type", "test-case-folder");
        testSuite.put("id", parentId);
        body.put("parent", testSuite);

        if (steps != null) {
            JSONArray tcSteps = new JSONArray();
            // Each input step is copied field by field into a new action-step object. Extra keys
            // in the input are dropped, and a missing action or expected_result is stored as null.
            for(Object jsonObject : steps) {
                JSONObject step = new JSONObject();
                String action = (String) ((JSONObject)jsonObject).get("action");
                String result = (String) ((JSONObject)jsonObject).get("expected_result");

                step.put("_type", "action-step");
                step.put("action", action);
                step.put("expected_result", result);

                tcSteps.add(step);
            }
            body.put("steps", tcSteps);
        }

        if(verifyingId != null) {
            JSONArray verifyingRequirements = new JSONArray();
            // Unboxing each Integer means the list must hold no null entries. Each id is
            // referenced as a requirement-version.
            for (int id : verifyingId) {
                JSONObject verRqm = new JSONObject();
                verRqm.put("_type", "requirement-version");
                verRqm.put("id", id);
                verifyingRequirements.add(verRqm);
            }
            body.put("verified_requirements", verifyingRequirements);
        }

        return body;
    }

    /**
     * The parent is typed project when isParentProject is true and test-case-folder otherwise. The
     * Boolean is unboxed, so it must not be null.
     */
    public JSONObject getTestSuiteBody(String name,
                                       String description,
                                       String parentId,
                                       Boolean isParentProject) {
        JSONObject body = new JSONObject();

        body.put("_type", "test-case-folder");
        body.put("name", name);
        body.put("description", description);

        JSONObject parent = new JSONObject();
        parent.put("_type", ((isParentProject)? "project" : "test-case-folder"));
        parent.put("id", parentId);
        body.put("parent", parent);

        return body;
    }

    /**
     * Name, reference, criticality and category go inside current_version, with category wrapped
     * as {"code": ...}. Description and a fixed status of UNDER_REVIEW sit on the requirement
     * itself. The parent is always a requirement-folder.
     */
    public JSONObject getRequirementBody(String reference,
                                       String title,
                                       String description,
                                       String criticality,
                                       String category,
                                       String parentId) {
        JSONObject body = new JSONObject();

        body.put("_type", "requirement");

        JSONObject version = new JSONObject();
        version.put("_type", "requirement-version");
        version.put("name", title);
        version.put("reference", reference);
        version.put("criticality", criticality);
        JSONObject categoryObj = new JSONObject();
        categoryObj.put("code", category);
        version.put("category", categoryObj);

        body.put("current_version", version);
        body.put("status", "UNDER_REVIEW");
        body.put("description", description);

        JSONObject rqmSuite = new JSONObject();
        rqmSuite.put("_type", "requirement-folder");
        rqmSuite.put("id", parentId);
        body.put("parent", rqmSuite);

        return body;
    }

    /**
     * Requirement-folder counterpart of getTestSuiteBody, with the same choice between a project
     * and a folder parent and the same non-null Boolean rule.
     */
    public JSONObject getRequirementSuiteBody(String name, String description, String parentId, Boolean isParentProject) {
        JSONObject body = new JSONObject();

        body.put("_type", "requirement-folder");
        body.put("name", name);
        body.put("description", description);

        JSONObject parent = new JSONObject();
        parent.put("_type", ((isParentProject)? "project" : "requirement-folder"));
        parent.put("id", parentId);
        body.put("parent", parent);

        return body;
    }

    /**
     * The prefix is the text before the first hyphen, trimmed, and every occurrence of that prefix
     * followed by space, hyphen, space is removed from the name. RQ1 - Login gives prefix RQ1 and
     * name Login. With no hyphen, the prefix is the whole trimmed name and the name is kept
     * unchanged. With a hyphen inside the prefix, as in RQ-1 - Login, the prefix is RQ and the
     * name stays RQ-1 - Login.
     */
    public JSONObject getExportRequirementSuiteBody(String name, String description) {
        JSONObject body = new JSONObject();

        String prefix = name.split("-")[0].trim();
        String nameWithoutPrefix = name.replace(prefix + " - ", "");
        body.put("name", nameWithoutPrefix);
        body.put("prefix", prefix);
        body.put("description", description);

        return body;
    }

    /**
     * Flat export record: unlike getRequirementBody, nothing is nested and no _type is set. The
     * prefix is taken as given rather than split from the name.
     */
    public JSONObject getExportRequirementBody(String name, String prefix, String description, String criticality, String category) {
        JSONObject body = new JSONObject();

        body.put("name", name);
        body.put("prefix", prefix);
        body.put("description", description);
        body.put("criticality", criticality);
        body.put("category", category);

        return body;
    }

    /**
     * Same prefix split as getExportRequirementSuiteBody, applied to a test-case folder name; TS2
     * - Payments gives prefix TS2 and name Payments.
     */
    public JSONObject getExportTestSuiteBody(String name, String description) {
        JSONObject body = new JSONObject();

        String prefix = name.split("-")[0].trim();
        String nameWithoutPrefix = name.replace(prefix + " - ", "");
        body.put("name", nameWithoutPrefix);
        body.put("prefix", prefix);
        body.put("description", description);

        return body;
    }

    /**
     * Both arrays must be non-null because size() is called on them. An empty array leaves its key
     * out, so a test case without steps has no steps key at all.
     */
    public JSONObject getExportTestCaseBody(String name,
                                            String prefix,
                                            String description,
                                            String prerequisite,
                                            String importance,
                                            String nature,
                                            String type,
                                            JSONArray steps,
                                            JSONArray verifiedRequirements) {
        JSONObject body = new JSONObject();

        body.put("name", name);
        body.put("prefix", prefix);
        body.put("description", description);
        body.put("prerequisite", prerequisite);
        body.put("importance", importance);
        body.put("nature", nature);
        body.put("type", type);
        if (steps.size() > 0) {
            body.put("steps", steps);
        }

        if (verifiedRequirements.size() > 0) {
            body.put("verified_requirements", verifiedRequirements);
        }

        return body;
    }

    /**
     * Holds only the two fields that getTestCaseBody reads back from each step.
     */
    public JSONObject getExportTestStepBody(String action, String expected_result){
        JSONObject body = new JSONObject();

        body.put("action", action);
        body.put("expected_result", expected_result);

        return body;
    }

    /**
     * Export reference holding only the id, kept as the string passed in.
     */
    public JSONObject getExportVerifiedRequirements(String id){
        JSONObject body = new JSONObject();

        body.put("id", id);

        return body;
    }

    /**
     * The campaign is created under the project with id projectId. Status is always FINISHED, and
     * all four dates are set to today.
     */
    public JSONObject getCampaignBody(String projectId, String name, String reference, String description) {
        JSONObject body = new JSONObject();
        // Read once so the four date fields share one value even if the call spans midnight.
        String today = GeneralHelper.getCurrentDay();

        body.put("_type", "campaign");
        body.put("name", name);
        body.put("reference", reference);
        body.put("status", "FINISHED");
        body.put("description", description);
        body.put("scheduled_start_date", today);
        body.put("scheduled_end_date", today);
        body.put("actual_start_date", today);
        body.put("actual_end_date", today);

        JSONObject parent = new JSONObject();
        parent.put("_type", "project");
        parent.put("id", projectId);
        body.put("parent", parent);

        return body;
    }

    /**
     * Iteration under the campaign with id campaignId. Like getCampaignBody it sets all four dates
     * to the current day, but it carries no status.
     */
    public JSONObject getIterationBody(String name, String reference, String description, String campaignId) {
        JSONObject body = new JSONObject();
        String today = GeneralHelper.getCurrentDay();

        body.put("_type", "iteration");
        body.put("name", name);
        body.put("reference", reference);
        body.put("description", description);

        JSONObject campaign = new JSONObject();
        campaign.put("_type", "campaign");
        campaign.put("id", campaignId);
        body.put("parent", campaign);

        body.put("scheduled_start_date", today);
        body.put("scheduled_end_date", today);
        body.put("actual_start_date", today);
        body.put("actual_end_date", today);

        return body;
    }

    /**
     * Test-plan item that points at one test case by id and stamps last_executed_on with today. No
     * execution status is set here.
     */
    public JSONObject getIterationTestPlanItemBody(String testCaseID) {
        JSONObject body = new JSONObject();
        String today = GeneralHelper.getCurrentDay();

        body.put("_type", "iteration-test-plan-item");

        body.put("last_executed_on", today);
        JSONObject tc = new JSONObject();
        tc.put("_type", "test-case");
        tc.put("id", testCaseID);
        body.put("test_case", tc);

        return body;
    }

    /**
     * The status string is stored as given, with no translation to a code, and last_executed_on is
     * set to today.
     */
    public JSONObject getExecutionBody(String status) {
        JSONObject body = new JSONObject();
        String today = GeneralHelper.getCurrentDay();

        body.put("_type", "execution");
        body.put("execution_status", status);
        body.put("last_executed_on", today);

        return body;
    }
}
