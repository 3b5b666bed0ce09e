// Stand-in for TeamCity's parameter processing result (the host program can't be had).
package jetbrains.buildServer.parameters;

public class ProcessingResult {
    private final String result;

    public ProcessingResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
