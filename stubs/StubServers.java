/*
 * Starts every stand-in for a program run — the job sites (HTTPS), the licence server (always
 * refuses), the AI endpoint and the update server — on four ports from the one given (default
 * 18440), and prints the settings that point the program at them. Run from the project root:
 *   java stubs/StubServers.java [port]
 */
package stubs;

public final class StubServers {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18440;
        SiteStub sites = SiteStub.start(port);
        LicenseServerStub license = LicenseServerStub.start(port + 1);
        AiEndpointStub ai = AiEndpointStub.start(port + 2, "sk-stub");
        UpdateServerStub updates = UpdateServerStub.start(port + 3);
        System.out.println("job sites:  https://127.0.0.1:" + sites.port());
        System.out.println("  --browser.args=" + String.join(",", sites.browserArgs()));
        System.out.println("licence:    --license.api-base=http://127.0.0.1:" + license.port());
        System.out.println("AI:         base URL " + ai.baseUrl() + ", key sk-stub (AI 话术 tab, mode custom)");
        System.out.println("updates:    --updates.manifest-url=http://127.0.0.1:" + updates.port() + "/updates.json");
        Thread.currentThread().join();
    }
}
