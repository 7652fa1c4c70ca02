/*
 * Checks that a MidletBase subclass answers getAppProperty from its attributes: known keys give
 * their values, and an unknown key gives null.
 */
package javax.microedition.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.game.AppTestRunner;

@RunWith(AppTestRunner.class)
public class MidletBaseTest {

    /**
     * The lifecycle methods are empty; the test only constructs the midlet and queries its
     * properties.
     */
    static class TestMidlet extends MidletBase {
        protected void startApp() {
        }

        protected void pauseApp() {
        }
    }

    @Test
    public void readsJadAttributesFromTheAsset() {
        TestMidlet midlet = new TestMidlet();
        assertEquals("http://www.gamehub.example/", midlet.getAppProperty("Lannetra-Host-Url"));
        // Split at the first colon only.
        assertEquals("127.0.0.1:8765", midlet.getAppProperty("Enable-HttpProxy"));
        assertNull(midlet.getAppProperty("No-Such-Key"));
    }
}
