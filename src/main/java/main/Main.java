package main;

/**
 * Main entry point of the application.
 */
public class Main {
    /**
     * Starts the command line interface.
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // Passes the arguments through unchanged, so SquashManager does all parsing.
        cli.SquashManager.main(args);
    }
}
