package logic.api;

/**
 * Enum to distinguish operations for test case and test case suite from requirement and requirement suite.
 */
public enum TestDocumentType {
	/**
	 * Chooses the JSON keys, API endpoints and id map that ImportManager uses.
	 */
	TestCase,
	Requirement
}
