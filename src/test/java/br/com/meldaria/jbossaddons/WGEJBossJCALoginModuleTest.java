/*
 * Tests the login module against a LICENSE.DAT written into a fresh temporary folder used as
 * user.home. A successful login should add a PasswordCredential with user app and the decoded
 * password. Initializing with the policy's options should fail with an IllegalArgumentException
 * whose cause first names the missing file and then the bad Base64.
 */
package br.com.meldaria.jbossaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WGEJBossJCALoginModuleTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Example.startServer();
        // The module is expected to read LICENSE.DAT from the home folder, as the canonical path
        // checked below shows.
        System.setProperty("user.home", home.getRoot().getPath());
    }

    private void license(String text) throws Exception {
        // ISO-8859-1 is the same charset PasswordFormat uses to turn the decoded bytes back into
        // text.
        Files.write(new File(home.getRoot(), "LICENSE.DAT").toPath(), text.getBytes("ISO-8859-1"));
    }

    @Test
    public void loginGivesTheDatasourceTheDecodedPassword() throws Exception {
        // The trailing newline is allowed because unformat trims the text before decoding.
        license("c2VjcmV0\n");
        Subject subject = new Subject();
        // JAAS hands the module an unmodifiable options map: one that took the password would fail.
        new LoginContext(Example.POLICY, subject).login();
        // next() throws if the module added no PasswordCredential.
        PasswordCredential credential = subject.getPrivateCredentials(PasswordCredential.class).iterator().next();
        assertEquals("app", credential.getUserName());
        assertEquals("secret", new String(credential.getPassword()));
    }

    @Test
    public void initializationNeedsAPasswordInLicenseForm() throws Exception {
        Map<String, ?> options = Configuration.getConfiguration().getAppConfigurationEntry(Example.POLICY)[0].getOptions();
        String missing = new File(home.getRoot(), "LICENSE.DAT").getCanonicalPath();
        // The first pass runs with no file, so the cause should mention its path. The second pass
        // runs after the invalid text is written, and its space and "!" are not Base64 characters.
        for (String cause : new String[] {missing, "Illegal base64 character"}) {
            try {
                // A fresh mutable map for shared state, and the module is given no callback
                // handler.
                new WGEJBossJCALoginModule().initialize(new Subject(), null, new HashMap<String, Object>(), options);
                fail("initialized");
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getCause().getMessage(), expected.getCause().getMessage().contains(cause));
            }
            license("not a password!");
        }
    }
}
