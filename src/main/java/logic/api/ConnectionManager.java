/*
 * Wraps one java.net.http client that reaches the test-management REST API through a fixed proxy
 * and answers authentication challenges with the stored user name and password. Both constructors
 * fill the connection fields and then build the client. initTestManager drives a result import: it
 * resolves or creates the project by name, has the TestManager cache the project's test cases and
 * campaigns, reads a UTF-8 JSON result file and picks a campaign and iteration from it. The send
 * methods prefix each address with the root API address and turn each response into a body string
 * or null.
 */
package logic.api;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import logic.helpers.Constants;
import logic.helpers.GeneralHelper;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ConnectionManager {

    private String userName;
    private String userPassword;
    private String hostName;
    private int portNumber;
    /**
     * Seconds; used only as the connect timeout of the client, not as a per-request timeout.
     */
    private int timeout;
    private HttpClient client;
    private final String PROJECT_NAME = "New project";

    /**
     * Null until initTestManager runs, and replaced by a new TestManager on each call.
     */
    public TestManager testManager;

    public ConnectionManager() {
        this.userName = Constants.USER_NAME;
        this.userPassword = Constants.USER_PASSWORD;
        this.hostName = Constants.HOST_NAME;
        this.portNumber = Constants.PORT_NUMBER;
        this.timeout = Constants.TIMEOUT;
        // Must stay last: setHttpClient reads hostName, portNumber and timeout at build time, and
        // the authenticator reads userName and userPassword when a challenge arrives.
        this.setHttpClient();
    }

    public ConnectionManager(String login, String password, String hostName, int portNumber) {
        this.userName = login;
        this.userPassword = password;
        this.hostName = hostName;
        this.portNumber = portNumber;
        this.timeout = Constants.TIMEOUT;
        this.setHttpClient();
    }

    /**
     * The result file must hold a JSON object with "campaign", "iteration" and "results" keys;
     * parse and I/O errors are only printed, and the method then returns with testManager already
     * set.
     */
    public void initTestManager(String projectName, String resultFile) {
        testManager = new TestManager(this);

        String projectId = GeneralHelper.getProjectIdByName(this, projectName);

        // if no project found with current name, create new one
        if (projectId == null) {
            System.err.println("Project '" + projectName + "' was not found!");
            projectId = GeneralHelper.createProject(this, projectName, "", "");
        }

        // Project-wide caches are filled before the result file is opened, so they are in place
        // even when the file cannot be read.
        testManager.saveAllTestCasesInProject(projectId);
        testManager.saveAllCampaignsInProject(projectId);

        JSONParser jsonParser = new JSONParser();
        BufferedReader bf = null;

        try {
            bf = new BufferedReader(new InputStreamReader(new FileInputStream(resultFile), StandardCharsets.UTF_8));

            JSONObject testResultObj = (JSONObject) jsonParser.parse(bf);

            String campaignName = testResultObj.get("campaign").toString();
            String iterationName = testResultObj.get("iteration").toString();
            JSONArray testResultsList = (JSONArray) testResultObj.get("results");
            // The raw results array is stored on the TestManager as shared state instead of being
            // passed to the iteration calls below.
            testManager.testResultsList = testResultsList;

            // An empty campaign name selects today's campaign, so {"campaign": ""} calls
            // getTodayCampaign while {"campaign": "Sprint"} looks up that name.
            String campaignId = (campaignName.equals("")) ? 
                testManager.getTodayCampaign(projectId) : testManager.getCampaignByName(projectId, campaignName);
            testManager.saveAllIterationsInCampaign(campaignId);

            // Same rule for iterations: an empty name calls createIteration, any other name goes
            // to createIterationByName.
            if (iterationName.equals("")) {
                testManager.createIteration(campaignId);
            } else {
                testManager.createIterationByName(campaignId, iterationName);
            }    
            
        } catch (ParseException | IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed here in every path; a failing close is printed and ignored.
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Requests the root address plus WRONG_PAGE and compares the final URI after redirects with
     * the requested one, so any redirect gives false; the status code is not checked and send
     * errors propagate.
     */
    public boolean isConnected() throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(Constants.ROOT_API_ADDRESS + Constants.WRONG_PAGE))
                .header("Content-Type", "application/json").GET().build();

        HttpResponse<String> response = this.client.send(request, HttpResponse.BodyHandlers.ofString());
        String url = response.uri().toString();

        return url.equals(Constants.ROOT_API_ADDRESS + Constants.WRONG_PAGE);
    }

    /**
     * HTTP/1.1 with Redirect.NORMAL, which follows redirects except HTTPS to HTTP; every request
     * goes through the proxy at hostName:portNumber.
     */
    private void setHttpClient() {
        this.client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(this.timeout))
                .proxy(ProxySelector.of(new InetSocketAddress(this.hostName, this.portNumber))).authenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(userName, userPassword.toCharArray());
                    }
                }).build();
    }

    /**
     * Only 201 returns the body; 200 is reported as an existing item and, like any other status or
     * a send error, yields null, so callers must check for null.
     */
    public String sendPostRequest(String body, String address) {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(Constants.ROOT_API_ADDRESS + address))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();

        try {
            HttpResponse<String> response = this.client.send(request, HttpResponse.BodyHandlers.ofString());

            int statusCode = response.statusCode();
            
            if (statusCode == 201) {
                return response.body();
            } else if (statusCode == 200) {
                System.err.println("Item is already existing!");
            } else {
                System.err.println(statusCode + " while sending POST request to '" + Constants.ROOT_API_ADDRESS + address + "'.");
            }
        } catch (IOException | InterruptedException e) {
            System.err.println(e.getMessage());
        }
        return null;
    }

    /**
     * Failures are only printed; nothing is returned, so callers cannot tell whether the patch was
     * applied.
     */
    public void sendPatchRequest(String body, String address) {

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(Constants.ROOT_API_ADDRESS + address))
                .header("Content-Type", "application/json")
                .method("PATCH", HttpRequest.BodyPublishers.ofString(body)).build();

        try {
            HttpResponse<String> response = this.client.send(request, HttpResponse.BodyHandlers.ofString());

            int statusCode = response.statusCode();
            
            if (statusCode != 200) {
                System.err.println(statusCode + " while sending PATCH request to '" + Constants.ROOT_API_ADDRESS + address + "'.");
            }            
        } catch (IOException | InterruptedException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Returns the body on 200 and null otherwise; a non-200 status is not printed, unlike a send
     * error.
     */
    public String sendGetRequest(String address) {
        String output = "";
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(Constants.ROOT_API_ADDRESS + address))
                .header("Content-Type", "application/json").GET().build();

        try {
            HttpResponse<String> response = this.client.send(request, HttpResponse.BodyHandlers.ofString());

            int statusCode = response.statusCode();
            
            if (statusCode == 200) {
                output = response.body();                
            } else {
                return null;
            }            
        } catch (IOException | InterruptedException e) {
            System.err.println(e.getMessage());            
            return null;
        }
        return output;
    }

    /**
     * Same contract as sendGetRequest: body on 200, null on any other status or send error.
     */
    public String sendDeleteRequest(String address) {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(Constants.ROOT_API_ADDRESS + address))
                .header("Content-Type", "application/json").DELETE().build();

        try {
            HttpResponse<String> response = this.client.send(request, HttpResponse.BodyHandlers.ofString());

            int statusCode = response.statusCode();
            
            if (statusCode == 200) {
                return response.body();
            } else {
                return null;
            }            
        } catch (IOException | InterruptedException e) {
            System.err.println(e.getMessage());
            return null;                                
        }        
    }
}
