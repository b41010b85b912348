/*
 * Stand-in for the VoIP engine library's entry point (the engine itself cannot be had here).
 * TestFunction stands for the engine's audio self-test: it records each run.
 */
package JavaVoipCommonCodebaseItf;

public class CJavaVoipCommonCodebaseItf {
    private static final CJavaVoipCommonCodebaseItf instance = new CJavaVoipCommonCodebaseItf();
    private int testRuns;

    public static CJavaVoipCommonCodebaseItf getInstance() {
        return instance;
    }

    public void TestFunction() {
        testRuns++;
        System.out.println("CJavaVoipCommonCodebaseItf: audio self-test run " + testRuns);
    }

    public int GetTestRuns() {
        return testRuns;
    }
}
