/*
 * Reads a database password from LICENSE.DAT in the user's home directory, transforms it with
 * PasswordFormat.unformat and supplies it as the "password" option to the parent
 * configured-identity login module. Any failure along the way is rethrown as an
 * IllegalArgumentException.
 */
package br.com.meldaria.jbossaddons;

import com.meldaria.util.PasswordFormat;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import org.jboss.resource.security.ConfiguredIdentityLoginModule;

public class WGEJBossJCALoginModule extends ConfiguredIdentityLoginModule {
    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public void initialize(Subject subject, CallbackHandler handler,
                           Map sharedState, Map options) {
        try {
            File file = new File(System.getProperty("user.home"), "LICENSE.DAT");
            // A missing file or a directory raises an exception, which the catch below wraps like
            // any other failure.
            if (!file.exists() || file.isDirectory()) {
                throw new Exception("Impossível ler arquivo de senha do banco de dados: " + file.getCanonicalPath());
            } else {
                FileInputStream fin = new FileInputStream(file);
                // The buffer is sized to the file length and filled with a single read call.
                byte[] buf = new byte[(int) file.length()];
                fin.read(buf);
                String pass = new String(buf, "ISO-8859-1");
                fin.close();

                // Copies the options so the caller's map is left unchanged; any existing
                // "password" entry is replaced.
                options = new HashMap(options);
                options.put("password", PasswordFormat.unformat(pass));
                super.initialize(subject, handler, sharedState, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
            IllegalArgumentException error = new IllegalArgumentException();
            error.initCause(e);
            throw error;
        }
    }

}
