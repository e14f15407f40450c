// Starts the REST service's stand-in (StubService) once in the test JVM: a JUnit RunListener that
// surefire registers, so the tests reach http://service.example and the Weibo / Weixin web APIs here.
package stubs.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServiceListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StubService.start();
    }

    @Override
    public void testStarted(Description description) throws Exception {
        StubService.start();
    }
}
